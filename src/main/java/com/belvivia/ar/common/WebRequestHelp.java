/*
 * getService builds a new Retrofit client on every call, with Gson conversion and RxJava call
 * adapters, so service methods return Observables. startRun subscribes such an Observable on the
 * io scheduler and observes it on the main thread. It sends each item to onLoadSuccess and an
 * error to onLoadFail. The returned Subscription is the caller's handle to stop delivery.
 */
package com.belvivia.ar.common;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Builds the Retrofit services and runs their calls off the main thread, delivering each result
 * on the main thread. The system property ar.api.base, when set, replaces every caller's base URL.
 */
public class WebRequestHelp {
    private static WebRequestHelp webRequestHelp;

    private WebRequestHelp() {
    }

    /**
     * The context is not used. The single instance is created under the class lock.
     */
    public static synchronized WebRequestHelp getInstant(Context context) {
        if (webRequestHelp == null) {
            webRequestHelp = new WebRequestHelp();
        }
        return webRequestHelp;
    }

    public <T> T getService(Class<T> service, String baseUrl) {
        String base = System.getProperty("ar.api.base");
        // An empty property counts as unset, so baseUrl is used.
        if (base == null || base.length() == 0) {
            base = baseUrl;
        }
        // Retrofit needs the base URL to end with a slash. No client is cached, so each call pays
        // the full build.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }

    public <T> Subscription startRun(Observable<T> observable, final OnLoadDataListener<T> listener) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onLoadFail(e);
                    }

                    @Override
                    public void onNext(T result) {
                        // Runs once per emitted item; a Retrofit call emits one body.
                        listener.onLoadSuccess(result);
                    }
                });
    }

    public interface OnLoadDataListener<T> {
        void onLoadSuccess(T result);

        void onLoadFail(Throwable t);
    }
}
