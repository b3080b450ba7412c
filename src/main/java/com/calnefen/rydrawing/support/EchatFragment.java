package com.calnefen.rydrawing.support;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.support.chat.EchatBridge;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.PermissionUtils;
import com.calnefen.rydrawing.util.UriUtils;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.web.R;

import java.util.ArrayList;
import java.util.List;

public class EchatFragment extends BaseWebViewFragment {
    public static final String LOG_TAG = "SupportBrowser";

    private static final int REQUEST_CODE_FILE_CHOOSER = 10000;
    private static final int REQUEST_CODE_PERMISSIONS = 2;

    private WebView webView;

    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private PathUri imageUri;

    private RelativeLayout parentView;
    private TextView noNetworkText;
    private ImageView noNetworkImage;
    private boolean noNetwork;

    private Intent createCameraIntent() {
        imageUri = UriUtils.createDefaultFileUri(getContext(),
                System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri.getUri());
        intent.putExtra("other", imageUri.getUri());
        return intent;
    }

    private Intent createChooserIntent() {
        Intent pickImageIntent = createPickImageIntent();
        Intent intent = createChooser(createCameraIntent(), pickImageIntent);
        intent.putExtra(Intent.EXTRA_INTENT, pickImageIntent);
        return intent;
    }

    private Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        return intent;
    }

    /**
     * 获取Echat帮助页面的链接
     *
     * @return 帮助页面的链接
     */
    private String getHelpUrl() {

        String url = "";
        if (AppConfig.isCrashReportEnabled()) {
            url = LocaleUtils.isChineseLocale() ? "https://support-test.example/user/help?osType=android&language=zh"
                    : "https://support-test.example/user/help?osType=android&language=en";
        } else {
            url = LocaleUtils.isChineseLocale() ? "https://support.example/user/help?osType=android&language=zh" :
                    "https://support.example/user/help?osType=android&language=en";
        }
        return url;
    }

    private void initWebView() {
        webView = getWebView();

        //检测网络是否正常
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showNoNetworkView();
        }
        WebSettings settings = getWebView().getSettings();
        //允许开启多窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持JAVA SCRIPT交互
        settings.setJavaScriptEnabled(true);
        // 开启DOM存储
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new EchatBridge(getActivity()), "EchatJsBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("tel:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(intent);
                } else if (isSameHostAsStartUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // 没有可处理该链接的应用
                    }
                }

                return true;
            }
        });
    }

    private boolean isSameHostAsStartUrl(String url) {
        Bundle bundle = getArguments();
        String startUrl = bundle == null ? null : bundle.getString("URL");
        if (TextUtils.isEmpty(startUrl)) {
            return false;
        }
        String host = Uri.parse(startUrl).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    private void cancelFileChooser() {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    private void requestFilePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            for (int i = 0; i < PermissionUtils.CAMERA_PERMISSIONS.length; ++i) {
                if (ContextCompat.checkSelfPermission(getActivity(), PermissionUtils.CAMERA_PERMISSIONS[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissions.add(PermissionUtils.CAMERA_PERMISSIONS[i]);
                }
            }
            if (permissions.isEmpty()) {
                startActivityForResult(createChooserIntent(), REQUEST_CODE_FILE_CHOOSER);
            } else {
                String[] permissionArray = new String[permissions.size()];
                requestPermissions(permissions.toArray(permissionArray),
                        REQUEST_CODE_PERMISSIONS);
            }
        } else {
            startActivityForResult(createChooserIntent(), REQUEST_CODE_FILE_CHOOSER);
        }
    }

    private void showNoNetworkView() {
        parentView.setBackgroundColor(getResources().getColor(R.color.status_text));
        webView.setVisibility(View.GONE);
        noNetworkImage.setVisibility(View.VISIBLE);
        noNetworkText.setVisibility(View.VISIBLE);
        noNetwork = true;
    }

    private void showPermissionDeniedToast(List<String> permissions) {
        if (permissions.size() == 3) {
            ToastUtils.makeToast(getActivity(), R.string
                    .system_msg_open_storage_camera_permission_android,
                    Toast.LENGTH_LONG).show();
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions.get(0))) {
            ToastUtils.makeToast(getActivity(), R.string
                    .system_msg_open_storage_permission_android, Toast.LENGTH_LONG)
                    .show();
        } else if (Manifest.permission.CAMERA.equals(permissions.get(0))) {
            ToastUtils.makeToast(getActivity(), R.string.system_msg_open_camera_permission_android,
                    Toast.LENGTH_LONG).show();
        }
    }

    public static EchatFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        EchatFragment fragment = new EchatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPageStarted2(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished2(WebView view, String url) {

    }

    @Override
    public boolean onShowFileChooser2(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.uploadMessageAboveL = filePathCallback;
        requestFilePermissions();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (uploadMessageAboveL == null) {
                return;
            }
        } else {
            if (uploadMessage == null) {
                return;
            }
        }

        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                : intent.getData();
        if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
            result = imageUri.getUri();
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }

            return;
        }

        if (uploadMessageAboveL != null) {
            handleFileResult(requestCode, resultCode, intent);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_fragment_echat_webview, container, false);
        parentView = view.findViewById(R.id.parent_view);
        noNetworkImage = view.findViewById(R.id.no_network_bg_img);
        noNetworkText = view.findViewById(R.id.no_network_tv);


        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                if (grantResults != null && grantResults.length != 0) {
                    List<String> permissionsDenied = new ArrayList();
                    for (int i = 0; i < grantResults.length; ++i) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsDenied.add(permissions[i]);
                        }
                    }
                    if (permissionsDenied.isEmpty()) {
                        startActivityForResult(createChooserIntent(),
                                REQUEST_CODE_FILE_CHOOSER);
                    } else {
                        showPermissionDeniedToast(permissionsDenied);
                        cancelFileChooser();
                    }
                } else {
                    cancelFileChooser();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        String url = bundle.getString("URL");
        initWebView();
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    private Intent createChooser(Intent... intents) {
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && uploadMessageAboveL != null) {
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                    if (results == null && intent.getData() != null) {
                        results = new Uri[]{intent.getData()};
                    }
                    if (results == null && imageUri != null) {
                        results = new Uri[]{imageUri.getUri()};
                    }
                }
            }
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }
    }
}
