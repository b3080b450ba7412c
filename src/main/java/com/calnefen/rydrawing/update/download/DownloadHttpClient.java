/*
 * Builds a Retrofit client on an OkHttp stack whose interceptor reports response body progress to
 * a DownloadProgressListener, then streams one file to storage per download call. download runs
 * the request on the io scheduler and takes the raw byte stream. It writes that stream on the
 * computation scheduler to either a URI or a plain file path, then hands the result to the
 * observer on the main thread. Progress is reported as the writer reads the stream, not when the
 * response first arrives.
 */
package com.calnefen.rydrawing.update.download;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.net.RySslUtils;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.UriUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * @Description: download客户端
 */

public class DownloadHttpClient {
    private static final String TAG = "DownloadHttpClient";

    /**
     * Used in seconds for connect, read and write. The read timeout applies to each read, so a
     * long but steady download is not cut off at 15 seconds.
     */
    private static final int TIME_OUT = 15;

    Retrofit retrofit;

    OkHttpClient httpClient;

    public DownloadHttpClient(String baseUrl, DownloadProgressListener listener) {
        DownloadProgressInterceptor interceptor = new DownloadProgressInterceptor(listener);

        try {
            httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .hostnameVerifier(RySslUtils.getSafeHostnameVerifier())
                .build();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        // Retrofit requires a base URL even though DownloadService passes a full URL per call with
        // @Url. An absolute @Url replaces it, and a base URL with a path must end in '/' or
        // build() throws.
        retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();
    }

    /**
     * The observer's onNext receives the InputStream only after it has been fully written, so it
     * is already consumed. An IOException during writing reaches onError instead.
     */
    public void download(final Context context, @NonNull String url, final String filePath, Observer subscriber) {
        retrofit.create(DownloadService.class)
            .download(url)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .map(new Function<ResponseBody, InputStream>() {
                @Override
                public InputStream apply(@io.reactivex.annotations.NonNull ResponseBody responseBody) throws Exception {
                    // byteStream does not read anything yet. Because the endpoint is @Streaming,
                    // the bytes are pulled from the network only as the writer below consumes
                    // them.
                    return responseBody.byteStream();
                }
            })
            .observeOn(Schedulers.computation())
            .doOnNext(new Consumer<InputStream>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull InputStream inputStream) throws Exception {
                    try {
                        // A filePath carrying a URI scheme is parsed and written through
                        // writeStreamToUri; a bare path is written as a File.
                        if (UriUtils.hasScheme(filePath)) {
                            FileUtils.writeStreamToUri(context, inputStream, Uri.parse(filePath));
                        } else {
                            FileUtils.writeStreamToFile(inputStream, new File(filePath));
                        }
                    } catch (IOException e) {
                        Logger.error(TAG, "download: e = " + e.getMessage());
                        // Rethrown after logging so the stream ends in onError rather than
                        // emitting onNext as if the file were saved.
                        throw e;
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber);
    }
}
