/*
 * Builds one OkHttpClient and one Retrofit instance per subclass. The client gets 15-second
 * connect, write and read timeouts, a hostname verifier, an optional interceptor from the
 * subclass, and a body-level logging interceptor in debug mode. Subclasses supply the base URL and
 * may override the converter, interceptor, token and uid sources. getBaseUrl and getInterceptor
 * are called from this constructor, so overrides run before any subclass constructor body and must
 * not depend on subclass instance fields. getService creates one Retrofit proxy per interface and
 * reuses it afterwards.
 */
package com.calnefen.rydrawing.net;

import com.google.gson.GsonBuilder;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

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
    protected OkHttpClient httpClient;
    /**
     * Maps each service interface class to the proxy Retrofit created for it; filled only by
     * getService.
     */
    protected HashMap<Class, Object> serviceCache;

    public BaseHttpClient() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS);

            // Delegates to OkHttp's default hostname check.
            builder.hostnameVerifier(RySslUtils.getSafeHostnameVerifier());

            // Added before the logging interceptor, so the logged request already carries any
            // headers this interceptor adds.
            Interceptor interceptor = getInterceptor();
            if (interceptor != null) {
                builder.addInterceptor(interceptor);
            }

            if (AppConfig.isDebugMode()) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(loggingInterceptor);
            }

            httpClient = builder.build();


        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        // Retrofit requires the base URL to end with "/", which every URL returned by the shown
        // subclasses does.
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
        // A lenient Gson accepts slightly malformed JSON, such as unquoted names, instead of
        // failing the parse.
        return GsonConverterFactory.create(new GsonBuilder().setLenient().create());
    }

    protected String getToken() {
        return LoginHelper.getToken();
    }

    protected String getUid(){
        return LoginHelper.getUid();
    }

    protected Interceptor getInterceptor() {
        return null;
    }

    protected abstract String getBaseUrl();

    /**
     * Synchronized so that two threads asking for the same interface at once end up sharing a
     * single cached proxy.
     */
    public synchronized <T> T getService(Class<T> clazz) {
        if (serviceCache.containsKey(clazz)) {
            return clazz.cast(serviceCache.get(clazz));
        } else {
            T service = retrofit.create(clazz);
            serviceCache.put(clazz, service);
            return service;
        }
    }


}
