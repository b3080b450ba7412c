package com.calnefen.rydrawing.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.web.R;

import java.util.Map;

public abstract class BaseWebViewFragment extends Fragment {
    private static final String TAG = "BaseWebViewFragment";
    protected ProgressDialog progressDialog;

    private WebView webView;
    private ProgressBar progressBar;

    private WebViewClient webViewClient = new WebViewClient() {

        /**
         * WebView开始加载页面时回调。
         * @param view webview
         * @param url url
         * @param favicon Bitmap
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            onPageStarted2(view, url, favicon);
        }

        /**
         * WebView完成加载页面时回调。
         * @param view webview
         * @param url url
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            onPageFinished2(view, url);
        }

        // 拦截 WebView的跳转请求（URL 字符串）
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrl(view, url);
        }

        // 拦截 WebView的跳转请求（WebResourceRequest）
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideRequest(view, request);
        }

        // WebView请求资源前时回调
        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        // 证书校验失败时取消加载
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        // 接收到错误时回调
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error(TAG, "WebView error: " + errorCode + " + " + description);
            onReceivedError2(view, errorCode, description, failingUrl);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        // WebView加载进度回调
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            onProgressChanged2(view, newProgress);
        }

        // WebViewtitle回调
        @Override
        public void onReceivedTitle(WebView view, String title) {
            onReceivedTitle2(view, title);
        }

        // webView文件的选择回调
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            return onShowFileChooser2(webView, filePathCallback, fileChooserParams);
        }
    };

    public abstract void onPageStarted2(WebView view, String url, Bitmap favicon);

    public abstract void onPageFinished2(WebView view, String url);

    /**
     * 一般的WebView的跳转请求
     *
     * @param view Webview
     * @param url Url
     * @return 是否拦截
     */
    public boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    @SuppressLint("NewApi")
    public boolean shouldOverrideRequest(WebView view, WebResourceRequest request) {
        return shouldOverrideUrl(view, request.getUrl().toString());
    }

    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {

    }

    public abstract boolean onShowFileChooser2(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    public void onReceivedTitle2(WebView view, String title) {

    }

    public WebView getWebView() {
        return webView;
    }

    public WebSettings getWebSettings() {
        return webView.getSettings();
    }

    public void setJavaScriptEnabled2(boolean enabled) {
        getWebView().getSettings().setJavaScriptEnabled(enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * 加载URL
     * @param url 链接
     * @param additionalHttpHeaders 附加的 header
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    protected void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void callJavaScript(String methodName, String args) {
        String url = "javascript:" + methodName + "(" + args + ")";
        Logger.logInfo(TAG, "通知 JavaScript: " + url);
        loadUrl(url);
    }

    public void onProgressChanged2(WebView view, int newProgress) {
        if (null != progressBar) {
            progressBar.setMax(100);
            progressBar.setProgress(newProgress);
            if (newProgress >= 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
