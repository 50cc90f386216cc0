/*
 * Holds app-wide constants: server base urls, a beta flag, the share url and the external-storage
 * folders where updates, downloads and crash logs are saved.
 */
package com.belvivia.ar.common;

import android.os.Environment;

public class Constant {
    public static final String BASE_URL = "https://api.example/erar/arapp/v1/";
    public static final String BASE_URL_TEST = "http://test.example/";

    public static final boolean isBeta = false;

    public static final String SHARE_URL = "http://share.example/mfh/";

    /**
     * Read once when the class loads; every save path and the feedback image path are built from
     * it.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String NEW_APP_SAVE_PATH = SDCARD_ROOT + "lzjAR/" + "version/";
    public static final String DOWNLOAD_SAVE_PATH = SDCARD_ROOT + "lzjAR/" + "download/";
    public static final String CRASH_SAVE_PATH = SDCARD_ROOT + "lzjAR/" + "crash/";


    public static final String FEEDBACK_TEMP_IMAGE_PATH = DOWNLOAD_SAVE_PATH + "temp.jpg";

}
