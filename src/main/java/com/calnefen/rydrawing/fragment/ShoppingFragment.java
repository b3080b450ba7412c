/*
 * Shows the store web page inside a fragment, with a no-network placeholder that swaps in when the
 * device is offline, an SSL error occurs or the page reports a 404. A Sonic session is created off
 * the main thread from onCreate; once it arrives, page loading and resource requests go through
 * its client, otherwise the store URL is loaded directly. Loading progress is held at 90 until the
 * page and every intercepted .png or .jpg request have finished, tracked by counters shared
 * between WebView threads under the fragment's lock. Links clicked in the page are not followed
 * here but handed, debounced, to a WebService found through ARouter.
 */
package com.calnefen.rydrawing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.rydrawing.base.BaseDeviceFragment;
import com.calnefen.rydrawing.browser.ExtendWebView;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.sonic.SonicClient;
import com.calnefen.rydrawing.sonic.SonicJsBridge;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.web.WebService;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionClient;
import com.tencent.sonic.sdk.SonicSessionConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.Map;

public class ShoppingFragment extends BaseDeviceFragment {
    public static final String TAG = "ShoppingFragment";

    private ExtendWebView webView;

    private ImageView noNetworkImage;

    private TextView noNetworkText;

    private BroadcastReceiver netReceiver;

    private ExtendWebView.Error404Listener error404Listener;

    // fragment title
    private TextView titleView;
    private Handler handler = new Handler();
    private StoreUrlRunnable urlRunnable = new StoreUrlRunnable();
    /**
     * Image requests seen in shouldInterceptRequest minus image loads reported by onLoadResource;
     * when this is zero and pageFinished is set, all images are done.
     */
    private int pendingImageCount = 0;
    /**
     * Stays false for pages with no image requests, so onLoadResource never hides progress for
     * them and onPageFinished does it instead.
     */
    private boolean hasImageRequest = false;
    private boolean pageFinished = false;
    /**
     * Once true, onProgress stops clamping values above 90.
     */
    private boolean progressCapped = false;
    /**
     * Set while the placeholder is shown or the network drops; the receiver reloads the store only
     * while this is true.
     */
    private boolean pendingNetworkReload = false;
    private SonicSession sonicSession;
    private SonicClient sonicClient;

    public static ShoppingFragment newInstance() {
        return new ShoppingFragment();
    }

    private void clearCookies() {

        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeAllCookie();
    }

    private void createSonicSession() {
        // The session is built on the computation scheduler and delivered on the main thread, and
        // bindUntilEvent(DESTROY) drops delivery once the fragment is destroyed. An empty
        // completion leaves sonicSession and sonicClient null, which sends later loads down the
        // direct loadUrl path.
        createSonicSessionObservable()
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<SonicSession>() {
                    @Override
                    public void accept(SonicSession session) throws Exception {
                        sonicSession = session;
                        if (sonicSession != null) {
                            sonicClient = new SonicClient();
                            sonicSession.bindClient(sonicClient);
                        } else {
                            Logger.error(TAG, "create sonic session fail!");
                        }
                    }
                });
    }

    private void showWebView() {
        // Acts only when the placeholder is up, so calling it while the page is already visible
        // changes nothing.
        if (webView.getVisibility() == View.GONE) {
            webView.setVisibility(View.VISIBLE);
            noNetworkImage.setVisibility(View.GONE);
            noNetworkText.setVisibility(View.GONE);
            pendingNetworkReload = false;
        }
    }

    private void setupWebView() {
        // Remote debugging of page content is switched on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
                (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The cache mode is chosen once, here: offline at setup means cached pages are used when
        // present. The network receiver does not revisit it.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // remove the built-in JS interface
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        // sonic JS interface
        Intent intent = new Intent();
        // The intent carries the load start time to the bridge.
        intent.putExtra("loadUrlTime", System.currentTimeMillis());
        // sonicClient is set only after the asynchronous session arrives; if it has not arrived
        // yet, no "sonic" bridge is added to the page.
        if (sonicClient != null) {
            webView.addJavascriptInterface(new SonicJsBridge(sonicClient, intent), "sonic");
        }

        //hide webview background color
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initData() {

        webView.setError404Listener(error404Listener);
        webView.setProgressChangeListener(new ExtendWebView.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Example: a reported 97 is shown as 90 until onPageFinished or the last image
                // load sets progressCapped; after that, 97 passes through unchanged.
                if(progress > 90 && !progressCapped) {
                    progress = 90;
                }
                webView.updateProgress(progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.debug(TAG, "onLoadResource url"+url);
                super.onLoadResource(view, url);
                // Locked because shouldInterceptRequest runs on a background thread while this
                // callback and onPageFinished run on the UI thread, and all three touch the same
                // counters.
                synchronized (ShoppingFragment.this) {
                    // Each .png or .jpg load cancels one count from shouldInterceptRequest.
                    // Example: two images are requested and the page finishes; progress hides only
                    // when the second of them loads and the count returns to zero.
                    if(isImageUrl(url)) {
                        pendingImageCount--;
                    }
                    if(pageFinished && pendingImageCount == 0 && hasImageRequest) {
                        webView.hideProgress();
                        progressCapped = true;
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The Sonic client is told the page is done before the progress bookkeeping runs.
                if (sonicSession != null) {
                    SonicSessionClient sonicSessionClient = sonicSession.getSessionClient();
                    if (sonicSessionClient != null) {
                        sonicSessionClient.pageFinish(url);
                    }
                }
                synchronized (ShoppingFragment.this) {
                    pageFinished = true;
                    // This covers pages whose images have all loaded already or that requested
                    // none; otherwise the last image load in onLoadResource hides the progress.
                    if (pendingImageCount == 0) {
                        webView.hideProgress();
                        progressCapped = true;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.debug(TAG, "error");
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Logger.debug(TAG, "error2:  "+errorResponse.getStatusCode());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.debug(TAG, "ssl error");
                // An SSL failure is shown as the offline placeholder, which also arms
                // pendingNetworkReload.
                showNoNetwork();
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // Counted before any Sonic lookup, so images served by Sonic are counted too.
                if(isImageUrl(request.getUrl().toString())) {
                    synchronized (ShoppingFragment.this) {
                        pendingImageCount++;
                        hasImageRequest = true;
                    }
                }
                if (sonicSession != null) {
                    SonicSessionClient sonicSessionClient = sonicSession.getSessionClient();
                    if (sonicSessionClient != null) {
                        // Sonic's response replaces the WebView's own fetch; a null from it lets
                        // the WebView load the URL normally.
                        return (WebResourceResponse) sonicSessionClient.requestResource(request.getUrl().toString());
                    }
                }
                return super.shouldInterceptRequest(webView, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Logger.debug(TAG, "response url:" + url);
                // Returning true keeps the WebView on the store page, and the link goes to the
                // external store opener instead.
                openUrl(url);
                return true;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back steps through the page history first; only when there is no history left is
                // the key passed on to the activity.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        // The same choice the network receiver makes: the placeholder when offline, nothing when
        // buildStoreUrl is empty, and otherwise Sonic or a direct load.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showNoNetwork();
        } else if (!TextUtils.isEmpty(LanguageUtils.buildStoreUrl())) {
            if (sonicClient != null) {
                // On this branch loadUrl is not called; the Sonic client is bound to the view and
                // told it is ready.
                sonicClient.bindWebView(webView);
                sonicClient.clientReady();
            } else {
                webView.loadUrl(LanguageUtils.buildStoreUrl());
            }
        }
    }

    @Override
    protected void initView() {
        webView = (ExtendWebView) rootView.findViewById(R.id.web_view);
        noNetworkImage = (ImageView) rootView.findViewById(R.id.no_network_bg_img);
        noNetworkText = ( TextView ) rootView.findViewById(R.id.no_network_tv);
        titleView = (TextView) rootView.findViewById(R.id.title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_shopping;
    }

    Observable<SonicSession> createSonicSessionObservable() {
        // The blocking retry loop, including its 50 ms sleeps, runs on the computation scheduler
        // and never on the main thread.
        return Observable.create(new ObservableOnSubscribe<SonicSession>() {
            @Override
            public void subscribe(ObservableEmitter<SonicSession> emitter) throws Exception {
                int i = 0;
                SonicSessionConfig.Builder builder = new SonicSessionConfig.Builder();
                builder.setSupportLocalServer(true);
                SonicSession tSonicSession = null;
                String url = LanguageUtils.buildStoreUrl();
                // retry until the engine hands out a session, at most 20 more attempts
                while (true) {
                    tSonicSession = SonicEngine.getInstance().createSession(url, builder.build());
                    if (tSonicSession == null) {
                        Thread.sleep(50);
                    }
                    // Trace: success on the first try breaks with i still 0. If every try fails,
                    // the check passes for i from 0 to 19 and breaks at 20, giving 21 tries with
                    // about a second of sleeps and a logged i of 21.
                    if (tSonicSession != null || i++ >= 20) {
                        break;
                    }
                }
                Logger.logInfo(TAG, "getSonicEngineSession: i = " + i);
                // On failure only onComplete is sent, since RxJava 2 does not accept a null
                // onNext.
                if (tSonicSession != null) {
                    emitter.onNext(tSonicSession);
                }
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    /**
     * Called from the SSL and 404 paths and at start when offline; setting the flag lets the
     * receiver reload once connectivity returns.
     */
    public void showNoNetwork() {
        webView.setVisibility(View.GONE);
        noNetworkImage.setVisibility(View.VISIBLE);
        noNetworkText.setVisibility(View.VISIBLE);
        pendingNetworkReload = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Map<Integer, Integer> paramMap = new HashMap<>();
        // Keys 0 and 1 are passed to LayoutUtils.updateLayoutParams together with dimension ids,
        // and the meaning of each key is decided there.
        paramMap.put(0, R.dimen.x60);
        paramMap.put(1, R.dimen.fragment_title_margin_top);

        LayoutUtils.updateLayoutParams(getResources(),
                titleView,
                paramMap);

        // The text size is reread in pixels so that it follows the new configuration's dimension
        // resources.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));

    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting the session here gives it time to arrive before initData checks sonicClient; if
        // it is still null at that point, the page loads directly.
        createSonicSession();
    }

    @Override
    public void onDestroy() {
        // Cancels a store-open that is still waiting out its 100 ms delay.
        handler.removeCallbacks(urlRunnable);
        if (netReceiver != null) {
            // Releases the receiver registered in initArguments, before the Sonic objects are
            // destroyed.
            getActivity().unregisterReceiver(netReceiver);
        }
        if (sonicClient != null) {
            sonicClient.destroy();
        }
        if (sonicSession != null) {
            sonicSession.destroy();
        }
        super.onDestroy();
    }

    private void openUrl(String url) {
        // Debounce: a second link within 100 ms replaces the first, so only the last URL is
        // opened.
        handler.removeCallbacks(urlRunnable);
        urlRunnable.url = url;
        handler.postDelayed(urlRunnable, 100);
    }

    private boolean isImageUrl(String url) {
        // Matches against the end of the whole URL, so an image URL with a query string such as
        // a.png?v=2 is not counted.
        return url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpg");
    }

    @Override
    protected void initArguments(Bundle bundle) {
        // Cookies are wiped each time this runs; error404Listener stays null until this method
        // builds it, and initData passes whatever it holds to the view.
        clearCookies();
        setupWebView();
        netReceiver = new NetBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy.
        getActivity().registerReceiver(netReceiver, intentFilter);
        error404Listener = new ExtendWebView.Error404Listener() {
            @Override
            public void onError404() {
                showNoNetwork();
            }
        };
    }

    public class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            // A broadcast without a working network leaves a reload pending.
            if (activeNetwork != null && activeNetwork.isAvailable() && pendingNetworkReload) {
                // With an empty store URL nothing can load, so the flag is simply cleared and the
                // placeholder stays up.
                if (!TextUtils.isEmpty(LanguageUtils.buildStoreUrl())) {
                    showWebView();
                    // showWebView clears the flag only when the view was hidden, so it is cleared
                    // here as well.
                    pendingNetworkReload = false;
                    if (sonicClient != null) {
                        sonicClient.bindWebView(webView);
                        sonicClient.clientReady();
                    } else {
                        webView.loadUrl(LanguageUtils.buildStoreUrl());
                    }
                } else {
                    pendingNetworkReload = false;
                }
            } else if (activeNetwork == null || !activeNetwork.isAvailable()) {
                // Going offline arms a reload even when the placeholder is not shown, so the page
                // reloads when the network comes back.
                pendingNetworkReload = true;
            }
        }
    }

    private class StoreUrlRunnable implements Runnable {
        private String url;

        @Override
        public void run() {
            // The store opener is looked up by its route path when the runnable runs; if no
            // service is registered under that path, the click is dropped.
            WebService webService = (WebService) com.alibaba.android.arouter.launcher.ARouter.getInstance()
                    .build("/web/service").navigation();
            if(webService != null) {
                webService.openStore(url, getResources().getString(R.string.notelist_home_store_name));
            }
        }
    }
}
