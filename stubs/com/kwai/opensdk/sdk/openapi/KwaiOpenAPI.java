// Stand-in for the Kwai open SDK KwaiOpenAPI: no Kwai app exists here, so every request answers false and the
// listener gets a "not installed" response.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;

import java.util.UUID;

public class KwaiOpenAPI implements IKwaiOpenAPI {
    public static final int ERR_KWAI_APP_NOT_INSTALLED = -1005;
    private final String sessionId = UUID.randomUUID().toString();
    private OpenSdkConfig config;
    private IKwaiAPIEventListener listener;

    public KwaiOpenAPI(Context context) {
    }

    @Override
    public void setOpenSdkConfig(OpenSdkConfig config) {
        // The config is kept but never read, so none of its options change what sendReq does in
        // this stub. The SDK applies them when it starts the Kwai app.
        this.config = config;
    }

    @Override
    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeKwaiAPIEventListerer() {
        this.listener = null;
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    @Override
    public boolean sendReq(BaseReq req, Activity activity) {
        final IKwaiAPIEventListener l = listener;
        if (l != null) {
            final BaseResp resp = new BaseResp(req.transaction, ERR_KWAI_APP_NOT_INSTALLED, "Kwai app is not installed");
            resp.transaction = req.transaction;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onRespResult(resp);
                }
            });
        }
        return false;
    }
}
