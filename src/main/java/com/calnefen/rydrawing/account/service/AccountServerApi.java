/*
 * Declares the Retrofit endpoints the account network client calls, most taking a complete URL per
 * call through @Url rather than a path relative to the base URL. The
 * Observable<Response<ResponseBody>> methods emit the Response for any HTTP status, so callers
 * must check the code themselves; the Call methods are executed or enqueued by the caller.
 */
package com.calnefen.rydrawing.account.service;

import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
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
    @HTTP(method = "DELETE", hasBody = true)
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendDeleteRequest(@Url String full_url, @Body RequestBody bodyJson);

    @GET
    Observable<Response<ResponseBody>> sendGetRequest(@Url String full_url);

    @GET
    @Streaming
    Call<ResponseBody> sendGetStreamRequest(@Url String full_url);

    @POST
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendPostRequest(@Url String full_url, @Body RequestBody bodyJson);

    @PUT
    @Headers("Content-Type: application/json")
    Observable<Response<ResponseBody>> sendPutRequest(@Url String full_url, @Body RequestBody bodyJson);

    @Multipart
    @POST
    Call<ResponseBody> uploadFile(
            @Url String full_url,
            @Part MultipartBody.Part file,
            @PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * The fixed path is resolved against the Retrofit base URL, and the three values are sent as
     * query parameters.
     */
    @GET("/user/help")
    Observable<ResultData<String>> getUserHelpUrl(@Query("language") String language, @Query("region") String region, @Query("osType") String osType);
}
