/*
 * Configures the shared HTTP client for cloud storage calls by supplying BaseHttpClient with a
 * base URL, a protobuf converter and an interceptor that adds headers. It is a lazily created
 * singleton guarded by double-checked locking.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.net.BaseHttpClient;
import com.calnefen.rydrawing.util.AppConfig;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

import retrofit2.Converter;
import retrofit2.converter.protobuf.ProtoConverterFactory;

public class CloudHttpClient extends BaseHttpClient {
    private static volatile CloudHttpClient sInstance;

    private CloudHttpClient() {

    }

    public static CloudHttpClient getInstance() {
        if (null == sInstance) {
            synchronized (CloudHttpClient.class) {
                if (null == sInstance) {
                    sInstance = new CloudHttpClient();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected String getBaseUrl() {
        // The server-URL setting (debug screen) overrides both hosts. Otherwise debug builds use the
        // dev host, and all other builds use the production host.
        if (AppConfig.isUploadEnabled()) {
            return AppConfig.getServerUrl();
        }
        return AppConfig.isDebugMode() ? "https://dev.cloud-notes.example/" : "https://api.cloud-notes.example/";
    }

    @Override
    protected Converter.Factory getConverterFactory() {
        // Request and response bodies are protobuf messages, matching the proto types declared in
        // CloudServerApi.
        return ProtoConverterFactory.create();
    }

    @Override
    protected Interceptor getInterceptor() {
        // Rebuilds each outgoing request with identity headers; header() replaces any existing
        // value of the same name. A null token or uid becomes an empty string because OkHttp
        // rejects null header values.
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                String method = request.method();
                String token = getToken();
                String uid = getUid();
                return chain.proceed(request.newBuilder()
                        .header("token", token == null ? "" : token)
                        .header("deviceType", "android")
                        .header("userId", uid == null ? "" : uid)
                        .header("versionCode", AppHolder.VERSION.getVersionCode() + "")
                        .method(method, request.body())
                        .build());
            }
        };
    }
}
