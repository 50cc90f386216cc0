/*
 * Declares a Retrofit GET endpoint that delivers the main screen data as an RxJava Observable.
 */
package com.belvivia.ar.main.webservice;

import com.belvivia.ar.main.entity.MainEntity;

import retrofit2.http.GET;

import rx.Observable;

public interface MainService {
	@GET("arappstip.php?client=android&v=v1&ac=index")
	Observable<MainEntity> getMainInfo();
}
