package com.calnefen.rydrawing;

import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.util.AppConfig;

import java.lang.reflect.Field;

import localserver.LocalServer;

/**
 * The local server (stubs/localserver) with the app pointed at it through AppConfig's host switch, set before the
 * app's first request. The clients and managers are process singletons that keep their base URL and context from
 * first use; the test JVM runs many app starts, so they are dropped here as a new process would start without them.
 */
public final class TestServer {
    private TestServer() {
    }

    public static String start() throws Exception {
        LocalServer.stop();
        String url = LocalServer.start(0);
        AppConfig.setUploadEnabled(true);
        AppConfig.setServerUrl(url);
        drop(RyHttpClient.class, "sInstance");
        drop(ConnectService.class, "sInstance");
        drop(AdManager.class, "instance");
        drop(AdManager.class, "adView");
        drop(UpdateManager.class, "sInstance");
        UpdateManager.initialize(AppHolder.getApplication());
        return url;
    }

    public static void stop() {
        LocalServer.stop();
    }

    private static void drop(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
