/*
 * Supplies what the Sonic engine asks of its host on Android. Engine messages go to Logcat or a
 * toast, cookies go to the shared WebView CookieManager, and cached data is wrapped as a
 * WebResourceResponse. Files are kept in a "sonic" folder under the app cache, and any non-empty
 * URL is treated as a Sonic URL. Tasks the engine posts all run on one HandlerThread that this
 * instance starts on the first post and reuses for every later one.
 */
package com.calnefen.rydrawing.sonic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.calnefen.rydrawing.util.NetworkUtils;
import com.tencent.sonic.sdk.SonicRuntime;
import com.tencent.sonic.sdk.SonicSessionClient;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The app's side of the Sonic engine: logging, cookies, user agent, cache folder, network state
 * and the worker thread it runs its tasks on.
 */
public class SonicRuntimeImpl extends SonicRuntime {
    private static final String TAG = "SonicRuntimeImpl";

    private final Context appContext;
    /**
     * Stays null until the first postTaskToThread call, which creates it; every later post reuses
     * it.
     */
    private Handler taskHandler;

    public SonicRuntimeImpl(Context context) {
        super(context);
        appContext = context;
    }

    @Override
    public void log(String tag, int level, String message) {
        // The level goes to Log.println unchanged, so it has to be one of the android.util.Log
        // priority constants.
        Log.println(level, tag, message);
    }

    @Override
    public Object createWebResourceResponse(String mimeType, String encoding, InputStream data,
                                            Map<String, String> headers) {
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, data);
        response.setResponseHeaders(headers);
        return response;
    }

    @Override
    public void showToast(CharSequence text, int duration) {
        Toast.makeText(appContext, text, duration).show();
    }

    @Override
    public void notifyError(SonicSessionClient client, String url, int errorCode) {
        Log.e(TAG, "sonic error " + errorCode + " on " + url);
    }

    @Override
    public boolean isSonicUrl(String url) {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    @Override
    public boolean setCookie(String url, List<String> cookies) {
        // A missing URL or a null list stores nothing and returns false. Otherwise each string is
        // set in list order against the same URL, and the result is true.
        if (TextUtils.isEmpty(url) || cookies == null) {
            return false;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        return true;
    }

    @Override
    public String getUserAgent() {
        return WebSettings.getDefaultUserAgent(appContext);
    }

    @Override
    public String getCurrentUserAccount() {
        // An empty string is returned: no user account is given to the engine.
        return "";
    }

    @Override
    public File getSonicCacheDir() {
        // An existing folder is returned as it is; otherwise the folder and any missing parents
        // are created first.
        File dir = new File(appContext.getCacheDir(), "sonic");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    public String getHostDirectAddress(String url) {
        // Returns null, so no direct address is given for any host.
        return null;
    }

    @Override
    public boolean isNetworkValid() {
        return NetworkUtils.isNetworkAvailable(appContext);
    }

    @Override
    public void postTaskToThread(Runnable task, long delayMillis) {
        // The lock lets only one caller create the thread when two threads post at the same time;
        // the post itself happens after the lock is released.
        synchronized (this) {
            if (taskHandler == null) {
                HandlerThread thread = new HandlerThread("SonicRuntimeTask");
                thread.start();
                taskHandler = new Handler(thread.getLooper());
            }
        }
        // Tasks run one at a time on the single worker thread, in the order they fall due; a delay
        // of 0 queues the task at once.
        taskHandler.postDelayed(task, delayMillis);
    }
}
