package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent, which can't be had here: it prints each event and page
 * record instead of sending it.
 */
public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
        System.out.println("MobclickAgent event " + eventId);
    }

    public static void onPageStart(String page) {
        System.out.println("MobclickAgent page start " + page);
    }

    public static void onPageEnd(String page) {
        System.out.println("MobclickAgent page end " + page);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
