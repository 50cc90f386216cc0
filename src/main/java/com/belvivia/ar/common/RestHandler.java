/*
 * Runs an anti-addiction timer and routes on-screen prompts to the current activity, all through
 * one static Handler. initRestHandler creates the handler on the calling thread's looper.
 * Activities report themselves with sendUpdatePageMsg, and the handler keeps the latest one in its
 * own field. timeToRest schedules a rest message after the minutes stored in SharePreHelper. When
 * it fires, the handler shows a rest prompt suited to the activity, or asks Unity to handle it
 * while MainActivity shows AR. reset reschedules the timer, and remove drops everything until the
 * next init.
 */
package com.belvivia.ar.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belvivia.ar.dongHuaCheng.activity.FullScreenActivity;
import com.belvivia.ar.main.activity.MainActivity;
import com.unity3d.player.UnityPlayer;

/**
 * 防沉迷处理
 */
public class RestHandler {

	private static final int HANDLE_MSG_TIME_TO_REST = 1, HANDLE_MSG_UPDATE_CURRENT_PAGE = 2, HANDLE_MSG_SHOW_SCREEN_SHOT_DIALOG = 3;
	/**
	 * Null until initRestHandler runs and again after remove. Every static entry point checks it
	 * and does nothing while it is null.
	 */
	private static Handler handler;
	private static Context appContext;

	public static void initRestHandler(Context context)
	{
		// Only the application context is kept; timeToRest uses it to read the rest time.
		appContext = context.getApplicationContext();

		handler = new Handler() {
			// The activity named by the last page-update message. It lives inside this handler, so
			// calling initRestHandler again starts with none.
			private Object currentActivity;

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HANDLE_MSG_TIME_TO_REST) // 防沉迷弹窗
				{
					if (currentActivity != null) // 需要根据是否是横屏显示不同的页面形式
					{
						if (currentActivity instanceof BaseLandscapeActivity) {
							final BaseLandscapeActivity activity = (BaseLandscapeActivity) currentActivity;
							if (!activity.isFinishing()) {
								MainActivity mainActivity = null;
								boolean isMainActivity = currentActivity.getClass().getName().contains("MainActivity");
								if(isMainActivity) {
									mainActivity = (MainActivity) currentActivity;
								}
								
								// While MainActivity shows AR, the prompt goes to the Unity scene
								// as the AntiAddiction message on the Main object instead of a
								// native dialog.
								if(mainActivity != null && mainActivity.isARShowing())
								{
									UnityPlayer.UnitySendMessage("Main", "AntiAddiction","");
								}
								else
								{
									// The listener given with the prompt closes it and opens the
									// sleep dialog, and on FullScreenActivity it also pauses the
									// video.
									activity.showDialog("小朋友，休息时间到了哦~", "知道了", "继续使用", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											activity.closeDialog();
											activity.showSleepDialog();
											
											if (currentActivity instanceof FullScreenActivity) {
												FullScreenActivity fullScreenActivity = (FullScreenActivity)currentActivity;
												fullScreenActivity.pauseVideo();
											}
										}
									});
									
									activity.setOnDialogCancleListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											activity.closeDialog();
										}
									});
									activity.setOnBtnCloseClick(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											activity.closeDialog();
										}
									});
									// The prompt is set not to close on outside touches or the
									// back key, so it closes through the listeners set here.
									activity.setTouchOutCancelDialog(false);
									activity.setBackCancelDialog(false);
								}
							}
						} else if (currentActivity instanceof BasePortraitActivity) {
							final BasePortraitActivity activity = (BasePortraitActivity) currentActivity;
							if (!activity.isFinishing()) {
								activity.showDialog("小朋友，休息时间到了哦~", "知道了", "继续使用", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.closeDialog();
										activity.showSleepDialog();
									}
								});
								
								activity.setOnDialogCancleListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.closeDialog();
									}
								});
								activity.setOnBtnCloseClick(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										activity.closeDialog();
									}
								});
								activity.setTouchOutCancelDialog(false);
								activity.setBackCancelDialog(false);
							}
						} else {
							// An activity of neither base class cannot show the prompt, so the
							// timer is rescheduled for another full interval instead.
							timeToRest();
						}
					} else {
						System.out.println("-----------handleMessage 找不到当前页面");
					}
				} else if (msg.what == HANDLE_MSG_UPDATE_CURRENT_PAGE)// 页面更新
				{
					// A null activity is ignored and the previous current page is kept.
					if (msg.obj != null) {
						currentActivity = msg.obj;
						System.out.println("-----------handleMessage " + currentActivity.getClass().toString());
					} else {
						System.out.println("-----------handleMessage 页面更新 页面参数不能为空");
					}
				}
				else if(msg.what == HANDLE_MSG_SHOW_SCREEN_SHOT_DIALOG && currentActivity != null)
				{
					// String.valueOf turns a null path into the text "null", which the next check
					// rejects along with an empty path.
					String imagePath = String.valueOf(msg.obj);
					if (imagePath != null && !imagePath.equals("") && !imagePath.equals("null")) {
						if (currentActivity instanceof BaseLandscapeActivity) {
							// Only MainActivity passes its AR state; the other activities pass
							// false.
							if (currentActivity instanceof MainActivity) {
								MainActivity activity = (MainActivity) currentActivity;
								activity.showScreenShotDialog(imagePath, activity.isARShowing());
							} else {
								BaseLandscapeActivity activity = (BaseLandscapeActivity) currentActivity;
								activity.showScreenShotDialog(imagePath, false);
							}
						} else if (currentActivity instanceof BasePortraitActivity) {
							BasePortraitActivity activity = (BasePortraitActivity) currentActivity;
							activity.showScreenShotDialog(imagePath, false);
						}
					}
				}
			}
		};
	}

	public static void sendUpdatePageMsg(Activity current) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = HANDLE_MSG_UPDATE_CURRENT_PAGE;
			msg.obj = current;
			msg.sendToTarget();
		}
	}

	public static void showScreenShotDialog(String screenShotImagePath) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = HANDLE_MSG_SHOW_SCREEN_SHOT_DIALOG;
			msg.obj = screenShotImagePath;
			msg.sendToTarget();
		}
	}
	/**
	 * After this, every static method does nothing until initRestHandler runs again.
	 */
	public static void remove() {
		if (handler != null) {
			handler.removeMessages(HANDLE_MSG_TIME_TO_REST);
			handler.removeMessages(HANDLE_MSG_UPDATE_CURRENT_PAGE);
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * Nothing is scheduled before init or when the stored rest time is 0. For example, 30 minutes
	 * becomes 30 × 60 × 1000 = 1,800,000 ms. A pending rest message is not cancelled here; reset
	 * does that before calling in.
	 */
	public static void timeToRest() {
		if (appContext != null && handler != null) {
			int restTime = SharePreHelper.getInstance(appContext).getRestTime();
			if (restTime != 0) {
				restTime = restTime * 60 * 1000; // 时间转化为毫秒
				handler.sendEmptyMessageDelayed(HANDLE_MSG_TIME_TO_REST, restTime);
			}
		}
	}

	/**
	 * 重置防沉迷计时器
	 */
	public static void reset() {
		if (handler != null) {
			// This also drops a queued page update that has not been handled yet.
			handler.removeMessages(HANDLE_MSG_TIME_TO_REST);
			handler.removeMessages(HANDLE_MSG_UPDATE_CURRENT_PAGE);
		}
		timeToRest();
	}
}
