/*
 * Retrofit endpoint that takes the full download URL per call. @Streaming returns the body
 * unbuffered, so large files are not held in memory.
 */
package com.calnefen.rydrawing.update.download;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * @Description: 下载接口
 */
public interface DownloadService {

    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);
}
