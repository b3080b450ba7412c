/*
 * Declares one JSON POST that sends a DeviceInfo body to the user activation statistics endpoint
 * and returns a ResultData of String.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.model.DeviceInfo;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RoWriteActivationApi {

    @Headers({"Content-Type:application/json"})
    @POST("/auth/user/stat/activation")
    Observable<ResultData<String>> reportRoWriteDeviceInfo(@Body DeviceInfo deviceInfo);
}
