/*
 * Declares the personal color endpoints on one path: POST uploads and GET fetches. All values are
 * sent as query parameters, and raw responses let every HTTP status reach the caller's success
 * callback.
 */
package com.calnefen.rydrawing.cloud.network;

import io.reactivex.Flowable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ColorServerApi {


    @POST("/user/personality/color")
    Flowable<Response<ResponseBody>> updatePersonalColors(@Query("colors") String colors, @Query("updateTime") long updateTime);

    @GET("/user/personality/color")
    Flowable<Response<ResponseBody>> getPersonalColors(@Query("updateTime") long updateTime);

}
