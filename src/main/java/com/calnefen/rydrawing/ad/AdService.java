/*
 * Retrofit declaration of the ad query, sending the region and the ad type as advertiseFlag.
 */
package com.calnefen.rydrawing.ad;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

interface AdService {

  @GET("/market/ad/query")
  Observable<AdResponse> requestAdInfo(@Query("region") String region, @Query("advertiseFlag") int type);
}
