/*
 * Lazily created singleton client for the connect backend. It chooses its base URL from AppConfig
 * flags in a fixed order. Its interceptor stamps every outgoing request with token, device type,
 * user id, device identity and version code headers. When the crash-report flag is on, loading the
 * class posts a long toast on the main thread that warns the user the test server is in use.
 */
package com.calnefen.rydrawing.net;

import android.os.Build;
import android.widget.Toast;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.DeviceUtils;
import com.calnefen.rydrawing.widget.ToastUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class ConnectService extends BaseHttpClient {
    private static final String TAG = "ConnectService";

    /**
     * Volatile so that the double-checked read in getInstance never sees a partly constructed
     * instance.
     */
    private static volatile ConnectService sInstance;

    static {
        // Runs once, when the class is loaded; the toast goes through the main handler because it
        // must be shown on the UI thread.
        if (AppConfig.isCrashReportEnabled()) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = "请注意！现在连接的是测试服务器！！！";
                    ToastUtils.makeToast(AppHolder.getApplication(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Produces "Android " + OS release + ";" + device model, for example "Android 12;SomeModel".
     */
    private String getDevId() {
        return "Android " + Build.VERSION.RELEASE + ";" + DeviceUtils.getModel();
    }

    public static ConnectService getInstance() {
        if (sInstance == null) {
            synchronized (ConnectService.class) {
                if (sInstance == null) {
                    sInstance = new ConnectService();
                }
            }
        }

        return sInstance;
    }

    /**
     * Order of checks: the upload flag wins and returns the configured server URL; otherwise the
     * crash-report flag selects the test host; otherwise the production host is used.
     */
    @Override
    protected String getBaseUrl() {
        // The host override (pref u_t_o_p with u_t_o_p_u) takes precedence when it is switched on.
        if (AppConfig.isUploadEnabled()) {
            return AppConfig.getServerUrl();
        }
        if (AppConfig.isCrashReportEnabled()) {
            return "https://test-server.example/";
        } else {
            return "https://connect.example/";
        }
    }

    @Override
    protected Interceptor getInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder;

                // Token and uid are read on every request, so a login or logout takes effect on
                // the next call without rebuilding the client.
                String token = getToken();

                String uid = getUid();

                // header() replaces any existing value of the same name. Null token or uid becomes
                // "" because OkHttp rejects null header values.
                requestBuilder = original.newBuilder()
                        .header("token", token == null ? "" : token)
                        .header("deviceType", "android")
                        .header("userId", uid == null ? "" : uid)
                        .header("devIdentity", getDevId())
                        .header("versionCode", AppHolder.VersionInfo.getVersionCode() + "");

                // Keeps the original method and body, so only the headers change.
                Request request = requestBuilder.method(original.method(), original.body()).build();
                return chain.proceed(request);
            }
        };
    }
}
