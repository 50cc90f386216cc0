/*
 * Retrofit interface that fetches one page of discovery data as an RxJava Observable, with the
 * page index sent as query parameter p.
 */
package com.belvivia.ar.faXian.webservice;

import com.belvivia.ar.faXian.entity.FaXianEntity;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface FaXianService {

    @GET("arappstip.php?client=android&v=v1&ac=discovery")
    Observable<FaXianEntity> getFaXianInfo(@Query("p") int pageIndex);

}
