/*
 * Application-level interceptor that swaps each response body for a progress-reporting wrapper,
 * leaving the status, headers and request unchanged.
 */
package com.calnefen.rydrawing.update.download;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

/**
 * @Description: 下载拦截器
 */
public class DownloadProgressInterceptor implements Interceptor {
    private DownloadProgressListener listener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Proceeds first, so the wrapper wraps the final body returned by the rest of the chain.
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder().body(
                new DownloadProgressResponseBody(originalResponse.body(), listener))
                .build();
    }
}
