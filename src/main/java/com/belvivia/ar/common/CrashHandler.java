/*
 * A singleton crash logger. start installs it as the process-wide default handler and remembers
 * the handler it replaces. Each uncaught exception is first written to a timestamped log file and
 * then passed to that earlier handler. start must run before a crash, since the version line reads
 * through the Context it stores.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an uncaught exception in a file under Constant.CRASH_SAVE_PATH, then hands it on to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static CrashHandler crashHandler;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
        }
        return crashHandler;
    }

    public void start(Context context) {
        // Keeps the application context, so the singleton holds on to no Activity.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Guards against a second start call: without it the handler would record itself as the
        // earlier handler and call itself without end.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first because the earlier handler may end the process.
        saveCrashInfo(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        try {
            File dir = new File(Constant.CRASH_SAVE_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Milliseconds in the name keep two crashes in the same second in separate
            // crash-....log files.
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
            writer.println("time: " + time);
            writer.println("version: " + CommonUtil.getAppVersionName(context) + " (" + CommonUtil.getAppVersionCode(context) + ")");
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
