// Stand-in for Tencent VasSonic SonicEngine: hands out sessions for a URL (pre-created ones first). This stand-in
// keeps no page cache: a session simply has its client load the URL when the client is ready.
package com.tencent.sonic.sdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one instance for the whole process, and createInstance ignores later arguments; it always
 * reports Sonic available. Sessions pre-created per URL are handed out once, and a destroyed one
 * is replaced with a new session.
 */
public class SonicEngine {
    private static final String TAG = "SonicSdk_SonicEngine";
    private static SonicEngine sInstance;
    private final SonicRuntime runtime;
    private final SonicConfig config;
    private final ConcurrentHashMap<String, SonicSession> preloadSessionPool = new ConcurrentHashMap<>();

    private SonicEngine(SonicRuntime runtime, SonicConfig config) {
        this.runtime = runtime;
        this.config = config;
    }

    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (sInstance == null) {
            sInstance = new SonicEngine(runtime, config);
        }
        return sInstance;
    }

    public static synchronized boolean isGetInstanceAllowed() {
        return sInstance != null;
    }

    public static synchronized SonicEngine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()!");
        }
        return sInstance;
    }

    public SonicRuntime getRuntime() {
        return runtime;
    }

    public SonicConfig getConfig() {
        return config;
    }

    public boolean isSonicAvailable() {
        return true;
    }

    public synchronized boolean preCreateSession(String url, SonicSessionConfig sessionConfig) {
        if (url == null || !runtime.isSonicUrl(url) || preloadSessionPool.containsKey(url)) {
            return false;
        }
        preloadSessionPool.put(url, new SonicSession(url, sessionConfig));
        return true;
    }

    public synchronized SonicSession createSession(String url, SonicSessionConfig sessionConfig) {
        if (url == null || !runtime.isSonicUrl(url)) {
            Log.e(TAG, "createSession fail for url " + url);
            return null;
        }
        SonicSession session = preloadSessionPool.remove(url);
        if (session == null || session.isDestroyedOrWaitingForDestroy()) {
            session = new SonicSession(url, sessionConfig);
        }
        return session;
    }
}
