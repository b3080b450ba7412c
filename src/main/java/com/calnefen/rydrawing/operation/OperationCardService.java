/*
 * Retrofit endpoint for the banner-card query. It sends region and language as query parameters
 * and parses the reply into OperationCardInfo.
 */
package com.calnefen.rydrawing.operation;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

interface OperationCardService {

    @GET("/market/operation/card/query")
    Observable<OperationCardInfo> requestCards(@Query("region") String region,
                                               @Query("language") String language);
}
