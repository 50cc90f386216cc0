/*
 * startListen registers two observers, one for the internal and one for the external image table,
 * and both deliver on the main looper. Each change makes handleMediaChange query that table's
 * newest row. It reports the row's path when the image was added at or after the start time, the
 * path contains a keyword, and the path has not been reported before. stopListen unregisters both
 * observers. startListen calls it first, so repeated starts do not stack observers.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the media store's images and reports the path of each screenshot added after
 * startListen, once.
 */
public class ScreenShotListenManager {
    /**
     * Each entry is matched as a substring of the lower-cased path.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screencapture",
            "screen_capture", "截屏"};
    /**
     * Only the file path and the add time are read from each row.
     */
    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED};

    private static ScreenShotListenManager manager;

    private Context context;
    private OnScreenShotListener listener;
    /**
     * Rows added before this moment are ignored, so images already present at start are not
     * reported.
     */
    private long startTime;
    /**
     * Holds paths already reported. Both observers, or repeated change events, may fire for one
     * image, and this list keeps each path to one report. Nothing removes entries, so it grows for
     * the singleton's life.
     */
    private List<String> reportedPaths = new ArrayList<>();
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;

    private ScreenShotListenManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenShotListenManager getInstance(Context context) {
        if (manager == null) {
            manager = new ScreenShotListenManager(context);
        }
        return manager;
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        stopListen();
        // DATE_ADDED is in seconds.
        startTime = System.currentTimeMillis() / 1000;
        // The main-looper handler makes onChange, and so the listener, run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        // The value true also notifies for descendant URIs, such as a single inserted image's row.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    public void stopListen() {
        if (internalObserver != null) {
            context.getContentResolver().unregisterContentObserver(internalObserver);
            internalObserver = null;
        }
        if (externalObserver != null) {
            context.getContentResolver().unregisterContentObserver(externalObserver);
            externalObserver = null;
        }
    }

    /**
     * Reads the newest image of the changed table and reports it when it is a new screenshot.
     */
    private void handleMediaChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
            // Example: with a start time of 1000, a row added at 999 is skipped even when its path
            // matches.
            if (path != null && dateAdded >= startTime && isScreenShot(path) && !reportedPaths.contains(path)) {
                reportedPaths.add(path);
                if (listener != null) {
                    listener.onShot(path);
                }
            }
        } catch (Exception e) {
            // A query or column error is printed and dropped, so it neither reaches the listener
            // nor escapes onChange.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isScreenShot(String path) {
        // Lower-casing lets Screenshot and SCREENSHOT match the lower-case keywords.
        String lower = path.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private Uri contentUri;

        MediaObserver(Uri contentUri, Handler handler) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Passes the table URI this observer watches, so the query reads that whole table, not
            // only the changed row.
            handleMediaChange(contentUri);
        }
    }

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }
}
