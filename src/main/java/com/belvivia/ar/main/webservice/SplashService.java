/*
 * Declares a Retrofit GET endpoint that delivers the start screen advertisement as an RxJava
 * Observable.
 */
package com.belvivia.ar.main.webservice;

import com.belvivia.ar.main.entity.SplashEntity;

import retrofit2.http.GET;

import rx.Observable;

public interface SplashService {
	@GET("arappstip.php?client=android&v=v1&ac=start_ad")
	Observable<SplashEntity> getAdvetInfo();
}
