/*
 * Shows a page in a WebView, with the URL and title taken from intent extras, and swaps in a
 * placeholder image and text when there is no network. onCreate binds the views and clears all
 * cookies. It then installs a client that passes two payment URL schemes to their apps when
 * installed, configures JavaScript, DOM storage and cache mode, and either loads the URL or shows
 * the placeholder. showNoNetwork sets waitingForNetwork, and while that flag is set the
 * connectivity receiver registered in onCreate restores the WebView and reloads the URL once a
 * network is available. onDestroy unregisters the receiver and destroys the WebView.
 */
package com.calnefen.rydrawing.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.browser.ExtendWebView;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;

public class BrowserActivity extends BaseActivity {

    /**
     * Intent extra keys: start writes them, and onCreate reads them.
     */
    public static final String TITLE_KEY = "title";

    public static final String URL_KEY = "url";

    private ImageView backButton;

    private RelativeLayout parentLayout;

    private BroadcastReceiver netReceiver;

    private ImageView noNetworkImage;

    private TextView noNetworkText;

    private ExtendWebView webView;


    /**
     * Set when the placeholder is shown or a broadcast finds the device offline. The receiver
     * reloads only while it is true, and clears it after a reload.
     */
    private boolean waitingForNetwork;


    /**
     * Installed on the WebView in onCreate. Its callback switches to the no-network placeholder.
     */
    private ExtendWebView.Error404Listener error404Listener;

    /**
     * Package-private. onCreate fills title and url from the intent only when they are still
     * empty, so any value already assigned takes priority.
     */
    String title;

    String url;

    /**
     * Reverses showNoNetwork. It only acts if the WebView is GONE, making it VISIBLE and hiding
     * the placeholder.
     */
    private void showWebView() {
        if (this.webView.getVisibility() == View.GONE) {
            this.webView.setVisibility(View.VISIBLE);
            this.noNetworkImage.setVisibility(View.GONE);
            this.noNetworkText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the WebView, shows the placeholder and sets the waiting flag. showWebView later
     * restores visibility but leaves the background colour changed.
     */
    private void showNoNetwork() {
        this.parentLayout.setBackgroundColor(getResources().getColor(R.color.status_text));
        this.webView.setVisibility(View.GONE);
        this.noNetworkImage.setVisibility(View.VISIBLE);
        this.noNetworkText.setVisibility(View.VISIBLE);
        this.waitingForNetwork = true;
    }

    /**
     * Returns true after starting an external VIEW activity for the URL, telling the caller that
     * the WebView should not load it. Returns false for any other URL, or when the matching
     * package is not installed, so the WebView loads it normally.
     */
    private boolean handleIntentScheme(String url) {
        Intent intent;
        // Matching is by string prefix only, so the query that follows is passed through unchanged
        // in the Intent data.
        if (url.startsWith("weixin://wap/pay?") && isAppInstalled("com.tencent.mm")) {
            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (!url.startsWith("alipays://platformapi/startApp?") || !isAppInstalled("com.eg.android.AlipayGphone")) {
            return false;
        } else {
            intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }

    private boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed. The
            // catch logs it and leaves packageInfo null, which yields false.
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfo("BrowserActivity", "isInstallApp: e = " + e.getMessage());
        }
        return packageInfo != null;
    }

    public void clearCookies() {
        // Removes every cookie from the app's shared cookie store, not just this site's. onCreate
        // calls it first, so each visit starts with no cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser_layout);
        clearCookies();
        this.parentLayout = (RelativeLayout) findViewById(R.id.parent_browser);
        this.backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.webView = (ExtendWebView) findViewById(R.id.web_view);
        this.noNetworkImage = (ImageView) findViewById(R.id.no_network_bg_img);
        this.noNetworkText = (TextView) findViewById(R.id.no_network_tv);
        // Falls back to the intent only if the field is still empty.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra(URL_KEY);
        }
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra(TITLE_KEY);
        }
        if (!TextUtils.isEmpty(title)) {
            TextView textView = (TextView) findViewById(R.id.title);
            textView.setText(title);
        }
        webView.setWebViewClient(new WebViewClient() {

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }


            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                super.onReceivedError(view, request, errorResponse);
            }


            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 24 and up the framework calls this request-based overload, and on lower
                // levels it calls the String one. The SDK checks in both overloads ensure
                // handleIntentScheme runs only once per URL.
                if (Build.VERSION.SDK_INT >= 24 && handleIntentScheme(request.getUrl().toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }


            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Build.VERSION.SDK_INT < 24 && handleIntentScheme(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        error404Listener = new ExtendWebView.Error404Listener() {
            @Override
            public void onError404() {
                showNoNetwork();
            }
        };
        webView.setError404Listener(error404Listener);
        webView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is handled. A back key first walks the WebView history, and
                // otherwise the event falls through so the activity can close.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                // For any other key-down, an offline check switches to the placeholder. The event
                // still returns false so normal handling continues.
                if (!NetworkUtils.isConnected(BrowserActivity.this)) {
                     showNoNetwork();
                }
                return false;
            }
        });
        // Remote debugging of web contents follows DEBUG in this package's BuildConfig.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        WebSettings webSettings = webView.getSettings();
        //support  popup window
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //support javascript
        webSettings.setJavaScriptEnabled(true);
        //support Local storage
        webSettings.setDomStorageEnabled(true);
        // allow mixed content in compatibility mode
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Offline loads use the cache first. Online loads use the default policy.
        if (!NetworkUtils.isConnected(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // Offline at start: show the placeholder and wait, so the receiver does the first load.
        // With an empty url nothing is loaded.
        if (!NetworkUtils.isConnected(this)) {
             showNoNetwork();
        } else if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        // Registered here and unregistered in onDestroy. Each connectivity change runs onReceive
        // on this activity's fields.
        netReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netReceiver, filter);
    }

    public class NetBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Returns early when there is no network, the network is unavailable, or nothing is
            // waiting. When offline, it also sets waitingForNetwork, so the next reconnection
            // reloads the page even if the placeholder was never shown.
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !waitingForNetwork) {
                if (!NetworkUtils.isConnected(BrowserActivity.this)) {
                    waitingForNetwork = true;
                }
                return;
            }
            Logger.debug("BrowserActivity", "mUrl" + url);
            // Reload the page once the network is back
            if (!TextUtils.isEmpty(url)) {
                showWebView();
                webView.loadUrl(url);
                waitingForNetwork = false;
            }
        }
    }


    protected void onDestroy() {
        // The receiver is unregistered before the WebView is destroyed, so no broadcast can reach
        // a destroyed view.
        unregisterReceiver(netReceiver);
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected boolean shouldInitTaskManager() {
        return false;
    }

    public static void launch(Context context, String url, String title) {
        // Alias of start with the same arguments.
        start(context, url, title);
    }

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a non-activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        context.startActivity(intent);
    }
}
