/*
 * Retrofit GET to app/checkVersion. versionName goes in the query string, while the version code,
 * device type, sn, region and language travel as headers. The reply is converted to DfuUpdateInfo.
 */
package com.calnefen.rydrawing.update;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface DfuUpdateService {

    @GET("app/checkVersion?")
    Observable<DfuUpdateInfo> dfuCheckUpdate(@Query("versionName")String versionName,
                                              @Header("versionCode")int versionCode,
                                              @Header("deviceType") int deviceType,
                                              @Header("sn") String sn,
                                              @Header("region") String region,
                                              @Header("language") String language);
}
