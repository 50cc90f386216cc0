/*
 * Static helpers with no shared state, so any of them can be called in any order. They read
 * package and device facts through a Context, check files and permissions, convert dp to pixels,
 * size a folder tree, hide the keyboard, read a file as Base64 and hand an APK to the installer.
 * The package lookups fall back to 0 or "" instead of throwing.
 */
package com.belvivia.ar.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 0 when the package can't be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            // Looks up the app's own package by its name, with flag 0 so no extra package details
            // are loaded.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * "" when the package can't be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Today as yyyy-MM-dd, e.g. "2017-06-01".
     */
    public static String getCurrentDay() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps ASCII digits whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The class name of the activity on top of the first running task, or the name of the process
     * in the foreground where no task is visible; "" when neither is known.
     */
    public static String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Limit 1 returns at most the most recent task, and its topActivity is read below.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
            return tasks.get(0).topActivity.getClassName();
        }
        // In the fallback, the first process marked IMPORTANCE_FOREGROUND in list order wins.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return process.processName;
                }
            }
        }
        return "";
    }

    public static boolean isFileExist(String path) {
        // A null path counts as missing instead of reaching the File constructor.
        return path != null && new File(path).exists();
    }

    public static boolean selfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the APK at apkPath to the system installer.
     */
    public static void installNewVersion(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int Dp2Px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5, and 1 dp at 2.75 gives 3.25, so 3.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Bytes of all files below dir, 0 for a missing folder.
     */
    public static long getTotalSizeOfFilesInDir(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // This is the base case: a plain file, passed in or reached by recursion, adds its own
        // length.
        if (dir.isFile()) {
            return dir.length();
        }
        long total = 0;
        // listFiles gives null when the folder can't be listed, and that adds nothing instead of
        // failing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // The recursion descends into every subfolder, so only file lengths are summed and
                // folder entries add nothing of their own.
                total += getTotalSizeOfFilesInDir(child);
            }
        }
        return total;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard with no conditions. The view only supplies the window token,
        // so a view not attached to a window gives no token.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        // The buffer is sized from the file length cast to int, then filled by the loop below.
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream inputStream = new FileInputStream(file);
        try {
            int read = 0;
            while (read < buffer.length) {
                // A read may return fewer bytes than asked, so the loop continues at the offset
                // until the buffer is full or the stream ends.
                int count = inputStream.read(buffer, read, buffer.length - read);
                // If the stream ends early, the unfilled tail stays zero and is encoded with the
                // rest.
                if (count < 0) {
                    break;
                }
                read += count;
            }
        } finally {
            // Closing in finally releases the stream even when a read throws.
            inputStream.close();
        }
        // Base64.DEFAULT breaks lines every 76 characters and adds a trailing newline.
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * True when the text holds at least one CJK ideograph.
     */
    public static boolean isContainChinese(String text) {
        // The class covers the characters from U+4E00 to U+9FA5. find succeeds on the first match
        // anywhere in the text, and a null text gives false. The pattern is compiled on each call.
        return text != null && Pattern.compile("[\u4e00-\u9fa5]").matcher(text).find();
    }

    /**
     * The device's ANDROID_ID, which needs no permission.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
