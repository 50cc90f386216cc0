package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which can't be had here: a plain FrameLayout with
 * the members the app calls. It renders no scene; UnitySendMessage prints what it was sent. Of the
 * engine's calls into the app it makes one: a short moment after the player is first resumed, its
 * scene counts as loaded, and it calls hideLoading() of the activity that created it.
 */
public class UnityPlayer extends FrameLayout {

    /** How long the stand-in's scene takes to load. */
    private static final long SCENE_LOAD_MILLIS = 1000;

    private boolean resumed;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void pause() {
    }

    public void resume() {
        if (resumed) {
            return;
        }
        resumed = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Object activity = getContext();
                try {
                    activity.getClass().getMethod("hideLoading").invoke(activity);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("UnityPlayer: scene loaded, called " + activity.getClass().getSimpleName() + ".hideLoading()");
            }
        }, SCENE_LOAD_MILLIS);
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(KeyEvent event) {
        return false;
    }

    public boolean injectEvent(MotionEvent event) {
        return false;
    }
}
