package com.mob;

import android.app.Application;

import cn.sharesdk.framework.ShareSDK;

/**
 * Stand-in for the sharing SDK's Application base class, which can't be had here: it hands the
 * application to ShareSDK, as the real one initialises the SDK with it.
 */
public class MobApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ShareSDK.init(this);
    }
}
