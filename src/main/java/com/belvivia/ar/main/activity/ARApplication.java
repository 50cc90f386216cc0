/*
 * Runs once per app process, before any activity starts: after MobApplication's own setup, it
 * installs LeakCanary leak monitoring, initializes FileDownloader with the application context,
 * then starts CrashHandler's exception capture.
 */
package com.belvivia.ar.main.activity;

import com.liulishuo.filedownloader.FileDownloader;
import com.belvivia.ar.common.CrashHandler;
import com.mob.MobApplication;
import com.squareup.leakcanary.LeakCanary;

public class ARApplication extends MobApplication {
	public static boolean isMainActivityRunning = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// 监控Activity内存泄漏
		LeakCanary.install(this);

		FileDownloader.init(getApplicationContext());

		CrashHandler crashHandler = CrashHandler.getInstance();
		// 启动异常捕获
		crashHandler.start(this);
	}
}
