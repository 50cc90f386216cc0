/*
 * Declares Retrofit endpoints for sending user feedback and for checking for a newer version, each
 * returning an RxJava Observable. Feedback can go out two ways: as query parameters on a GET, or
 * as a form-encoded POST that also carries an image field.
 */
package com.belvivia.ar.main.webservice;

import com.belvivia.ar.main.entity.FeedbackEntity;
import com.belvivia.ar.main.entity.VersionEntity;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface SettingService {

	@GET("arappstip.php?client=android&v=v1&ac=feedback")
	Observable<FeedbackEntity> feedback2(@Query("content") String content, @Query("contact") String contact,
			@Query("phoneid") String phoneid, @Query("os") String os, @Query("version") String version);

	/**
	 * Retrofit needs FormUrlEncoded for the Field parameters, which travel in the request body.
	 * The ac action value still stays in the query string of the path.
	 */
	@FormUrlEncoded
	@POST("arappstip.php?client=android&v=v1&ac=feedback")
	Observable<FeedbackEntity> feedback(@Field("content") String content, @Field("contact") String contact,
			@Field("phoneid") String phoneid, @Field("image") String image, @Field("os") String os,
			@Field("version") String version);

	/**
	 * @Title: checkNewVer
	 * @Description: 检测是否需要更新
	 */
	@GET("arappstip.php?client=android&v=v1&ac=softupdate")
	Observable<VersionEntity> checkNewVer();
}
