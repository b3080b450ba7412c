/*
 * Retrofit declarations: queryResources lists every language resource, and queryResourceInfo
 * fetches one, passing version and lang as query parameters.
 */
package com.calnefen.rydrawing.update;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LangUpdateService {

    @GET("market/resource/queryResources?")
    Observable<LangUpdateInfo> queryResources();

    @GET("market/resource/queryResourceInfo?")
    Observable<LangResourceInfo> queryResourceInfo(@Query("version")String version,
                                                   @Query("lang") String lang);

}
