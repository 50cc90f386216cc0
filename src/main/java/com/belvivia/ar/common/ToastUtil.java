/*
 * Shows messages through one shared Toast built from the application context. The first call
 * creates and shows it, and later calls set the new text and show it again, until toastRelease
 * drops it so the next call creates a fresh one.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * The duration is fixed when this shared toast is created, so a later showLong on a toast
	 * first made by show keeps the short duration.
	 */
	private static Toast toast = null;

	/**
	 * 显示短提示
	 *
	 * @param context 上下文
	 * @param strMsg  内容
	 */
	public static void show(Context context, String strMsg) {
		String oldMsg = "";
		long oneTime = 0;
		if (context != null) {
			if (toast == null) {
				//      首次创建Toast
				toast = Toast.makeText(context.getApplicationContext(), strMsg, Toast.LENGTH_SHORT);
				toast.show();
				oneTime = System.currentTimeMillis();
			} else {
				//      出现时间
				long twoTime = System.currentTimeMillis();
				if (strMsg != null && strMsg.equals(oldMsg)) {
					if (twoTime - oneTime > 0) {
						toast.show();
					}
				} else {
					//          如果新的Toast和就的不同，那重设文字并且显示
					toast.setText(strMsg);
					toast.show();
				}
			}
		}
	}

	/**
	 * 显示长提示
	 *
	 * @param context 上下文
	 * @param strMsg  提示内容
	 */
	public static void showLong(Context context, String strMsg) {
		String oldMsg = "";
		long oneTime = 0;
		if (context != null) {
			if (toast == null) {
				//      首次创建Toast
				toast = Toast.makeText(context.getApplicationContext(), strMsg, Toast.LENGTH_LONG);
				toast.show();
				oneTime = System.currentTimeMillis();
			} else {
				//      出现时间
				long twoTime = System.currentTimeMillis();
				if (strMsg != null && strMsg.equals(oldMsg)) {
					if (twoTime - oneTime > Toast.LENGTH_LONG) {
						toast.show();
					}
				} else {
					//          如果新的Toast和就的不同，那重设文字并且显示
					toast.setText(strMsg);
					toast.show();
				}
			}
		}
	}

	/*
     * 释放缓存的Toast
     */
	public static void toastRelease() {
		// Clearing the reference lets the next show or showLong build a new Toast with its own
		// duration.
		toast = null;
	}

}
