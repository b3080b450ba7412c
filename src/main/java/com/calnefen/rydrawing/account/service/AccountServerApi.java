package com.calnefen.rydrawing.account.service;

import com.calnefen.rydrawing.servlet.ResultData;

import d.a.b0;

import g.d0;
import g.f0;
import g.y;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface AccountServerApi {
    @DELETE
    @Headers("Content-Type: application/json")
    b0<Response<f0>> sendDeleteRequest(@Url String full_url, @Body d0 bodyJson);

    @GET
    b0<Response<f0>> sendGetRequest(@Url String full_url);

    @GET
    @Streaming
    Call<f0> sendGetStreamRequest(@Url String full_url);

    @POST
    @Headers("Content-Type: application/json")
    b0<Response<f0>> sendPostRequest(@Url String full_url, @Body d0 bodyJson);

    @PUT
    @Headers("Content-Type: application/json")
    b0<Response<f0>> sendPutRequest(@Url String full_url, @Body d0 bodyJson);

    /**
     * The file part and the named parts go out in one multipart POST.
     */
    @Multipart
    @POST
    Call<f0> uploadFile(
            @Url String full_url,
            @Part y.b_2 file,
            @PartMap Map<String, d0> requestBodyMap);

    /**
     * A fixed path, resolved against the base URL configured in ConnectService.
     */
    @GET("/user/help")
    b0<ResultData<String>> getUserHelpUrl(@Query("language") String language, @Query("region") String region, @Query("osType") String osType);
}
