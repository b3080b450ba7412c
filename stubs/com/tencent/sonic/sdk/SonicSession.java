// Stand-in for Tencent VasSonic SonicSession: one page load; when its client is ready it loads the URL
// (no cached data is ever served, so resource requests are left to the WebView).
package com.tencent.sonic.sdk;

public class SonicSession {
    public final String srcUrl;
    public final SonicSessionConfig config;
    private SonicSessionClient sessionClient;
    private volatile boolean destroyed;

    SonicSession(String url, SonicSessionConfig config) {
        this.srcUrl = url;
        this.config = config;
    }

    public boolean bindClient(SonicSessionClient client) {
        if (sessionClient == null) {
            sessionClient = client;
            client.bindSession(this);
            return true;
        }
        return false;
    }

    public SonicSessionClient getSessionClient() {
        return sessionClient;
    }

    public boolean onClientReady() {
        if (destroyed || sessionClient == null) {
            return false;
        }
        sessionClient.loadUrl(srcUrl, null);
        return true;
    }

    public void onClientPageFinished(String url) {
    }

    public Object onClientRequestResource(String url) {
        return null;
    }

    public boolean isDestroyedOrWaitingForDestroy() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        sessionClient = null;
    }
}
