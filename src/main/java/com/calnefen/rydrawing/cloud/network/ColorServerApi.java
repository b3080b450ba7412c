package com.calnefen.rydrawing.cloud.network;

import d.a.l;

import g.f0;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Colours and their updateTime go out as query parameters. Both calls return the raw Response for
 * the caller to read.
 */
public interface ColorServerApi {


    @POST("/user/personality/color")
    l<Response<f0>> updatePersonalColors(@Query("colors") String colors, @Query("updateTime") long updateTime);

    @GET("/user/personality/color")
    l<Response<f0>> getPersonalColors(@Query("updateTime") long updateTime);

}
