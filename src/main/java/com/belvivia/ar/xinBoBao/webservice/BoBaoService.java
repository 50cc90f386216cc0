/*
 * Retrofit endpoints on one script, told apart by the fixed ac query: getBoBaoInfo fetches one
 * page of entries and clickCount reports a tap, both as RxJava Observables.
 */
package com.belvivia.ar.xinBoBao.webservice;

import com.belvivia.ar.xinBoBao.entity.BoBaoEntity;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface BoBaoService {

    @GET("arappstip.php?client=android&v=v1&ac=news")
    Observable<BoBaoEntity> getBoBaoInfo(@Query("p") int page);

    @GET("arappstip.php?client=android&v=v1&ac=click_count")
    Observable<Object> clickCount(@Query("type") String type,
                                  @Query("title") String title,
                                  @Query("id") String id);
}
