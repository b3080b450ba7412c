/*
 * Declares the request that asks the server to share several notes at once. Identity goes as
 * explicit headers, and the note ids and a save permission go as form fields.
 */
package com.calnefen.rydrawing.cloud.network;

import com.calnefen.rydrawing.cloud.model.ShareUrlData;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface H5ShareService {

    int NOTE_CAN_SAVE = 1; // 可保存
    /**
     * The other saveFlag value, paired with NOTE_CAN_SAVE.
     */
    int NOTE_NOT_SAVE = 0;

    /**
     * The caller supplies userId and token on each request, and the reply is decoded straight into
     * a ResultData of ShareUrlData.
     */
    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @FormUrlEncoded
    @POST("/storage/share/apply/multi")
    Observable<ResultData<ShareUrlData>> requestShare(@Header("userId") String userId,
                                              @Header("token") String token,
                                              @Field("ids") String ids,
                                              @Field("saveFlag") int saveFlag);
}
