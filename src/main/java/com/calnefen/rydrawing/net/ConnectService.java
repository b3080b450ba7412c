package com.calnefen.rydrawing.net;

import android.os.Build;
import android.widget.Toast;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.DeviceUtils;
import com.calnefen.rydrawing.widget.ToastUtils;

import g.c0;
import g.e0;
import g.w;

import java.io.IOException;

public class ConnectService extends BaseHttpClient {
    private static final String TAG = "ConnectService";

    private static volatile ConnectService sInstance;

    static {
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

    @Override
    protected String getBaseUrl() {
        if (AppConfig.isCrashReportEnabled()) {
            return "https://test-server.example/";
        } else {
            return "https://connect.example/";
        }
    }

    @Override
    protected w getInterceptor() {
        return new w() {
            @Override
            public e0 intercept(w.a chain) throws IOException {
                c0 original = chain.request();
                c0.a requestBuilder;

                String token = getToken();

                String uid = getUid();

                requestBuilder = original.f()
                        .b("token", token == null ? "" : token)
                        .b("deviceType", "android")
                        .b("userId", uid == null ? "" : uid)
                        .b("devIdentity", getDevId())
                        .b("versionCode", AppHolder.VersionInfo.getVersionCode() + "");

                c0 request = requestBuilder.a(original.e(), original.a()).a();
                return chain.a(request);
            }
        };
    }
}
