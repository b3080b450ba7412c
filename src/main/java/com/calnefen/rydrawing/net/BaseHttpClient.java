package com.calnefen.rydrawing.net;

import c.d.c.g_2;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.Logger;

import g.l0.a;
import g.w;
import g.z;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseHttpClient {
    private static final String TAG = "BaseHttpClient";

    private static final int TIME_OUT = 15;

    protected Retrofit retrofit;
    protected z httpClient;
    protected HashMap<Class, Object> serviceCache;

    public BaseHttpClient() {
        try {
            z.b_2 builder = new z.b_2();

            builder.a(TIME_OUT, TimeUnit.SECONDS)
                    .d(TIME_OUT, TimeUnit.SECONDS)
                    .c(TIME_OUT, TimeUnit.SECONDS);

            builder.a(RySslUtils.getSafeHostnameVerifier());

            w interceptor = getInterceptor();
            if (interceptor != null) {
                builder.a(interceptor);
            }

            if (AppConfig.isDebugMode()) {
                a loggingInterceptor = new a();
                loggingInterceptor.a(a.a_2.BODY);
                builder.a(loggingInterceptor);
            }

            httpClient = builder.a();


        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(httpClient)
                .addConverterFactory(getConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        retrofit.baseUrl();
        // 初始化Retrofit接口的map
        serviceCache = new HashMap<>(2);
    }

    protected Converter.Factory getConverterFactory() {
        return GsonConverterFactory.create(new g_2().i().a());
    }

    protected String getToken() {
        return LoginHelper.getToken();
    }

    protected String getUid(){
        return LoginHelper.getUid();
    }

    protected w getInterceptor() {
        return null;
    }

    protected abstract String getBaseUrl();

    public synchronized Object getService(Class clazz) {
        if (serviceCache.containsKey(clazz)) {
            return serviceCache.get(clazz);
        } else {
            Object service = retrofit.create(clazz);
            serviceCache.put(clazz, service);
            return service;
        }
    }


}
