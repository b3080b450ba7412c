/*
 * Lazily created singleton Retrofit client for the main API. Its base URL follows the same flag
 * order as the other clients: upload override, then test host, then production.
 */
package com.calnefen.rydrawing.net;

import com.calnefen.rydrawing.util.AppConfig;

public final class RyHttpClient extends BaseHttpClient {

    private static final String TAG = "RyHttpClient";
    private static final String BASE_URL = "https://api.example/";

    private static volatile RyHttpClient sInstance;

    private RyHttpClient() {
    }

    /**
     * Double-checked locking on the class; the volatile field makes the unlocked first read safe
     * to publish.
     */
    public static RyHttpClient getInstance() {
        if (sInstance == null) {
            synchronized (RyHttpClient.class) {
                if (sInstance == null) {
                    sInstance = new RyHttpClient();
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getBaseUrl() {
        // The host override (pref u_t_o_p with u_t_o_p_u) takes precedence when it is switched on.
        if (AppConfig.isUploadEnabled()) {
            return AppConfig.getServerUrl();
        }
        // Reached only when the upload override is off.
        if (AppConfig.isCrashReportEnabled()){
            return "https://test-server.example/";
        }else {
            return BASE_URL;
        }
    }

}
