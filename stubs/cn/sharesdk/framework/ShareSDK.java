package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the sharing SDK's entry point, which can't be had here: it knows the four
 * platforms the app uses and the client app each one hands its shares to.
 */
public class ShareSDK {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Platform getPlatform(String name) {
        String clientPackage = name.startsWith("Wechat") ? "com.tencent.mm" : "com.tencent.mobileqq";
        return new Platform(context, name, clientPackage);
    }
}
