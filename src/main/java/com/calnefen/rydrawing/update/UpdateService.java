/*
 * Retrofit version-check request, sending the package name and current version code as query
 * parameters.
 */
package com.calnefen.rydrawing.update;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UpdateService {

    @GET("market/client/version/check?")
    Observable<UpdateInfo> checkUpdate(
            @Query("packageName") String packageName,
            @Query("versionCode") int currentVersion
    );

}
