/*
 * Shows a modal loading dialog whose image view plays a looping frame animation built in the
 * background. show closes any earlier dialog, inflates the layout and calls initAnimationView,
 * which starts a worker thread that decodes the frames and posts each one to the handler on the
 * thread that created this object. The handler appends each frame to the AnimationDrawable and,
 * after the last one, starts playback. close frees the frame bitmaps, drops queued frame messages
 * and dismisses the dialog. The bitmap list is both the lock and the stop signal shared by the
 * worker and close: replacing it tells the worker to stop.
 */
package com.belvivia.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.belvivia.ar.R;

import java.util.ArrayList;
import java.util.List;

public class LoadingDialog {

	private AlertDialog	dialog;
	private Context context;
	private View dialogContainer;
	/**
	 * Frame bitmaps decoded for the current showing, and the lock the worker thread and
	 * recycleBimap synchronize on. recycleBimap swaps in a new list, which is how the worker
	 * learns that its dialog was closed.
	 */
	private List<Bitmap> listBmp;
	private static final int MSG_ADD_FRAME = 1, MSG_START_ANIME = 2;
	
	/**
	 * Fifteen frames, each added with a 100 ms duration, so one loop of the animation lasts 15 ×
	 * 100 = 1500 ms.
	 */
	private int[] animeRes = {
			R.drawable.loading_01,
			R.drawable.loading_02,
			R.drawable.loading_03,
			R.drawable.loading_04,
			R.drawable.loading_05,
			R.drawable.loading_06,
			R.drawable.loading_07,
			R.drawable.loading_08,
			R.drawable.loading_09,
			R.drawable.loading_10,
			R.drawable.loading_11,
			R.drawable.loading_12,
			R.drawable.loading_13,
			R.drawable.loading_14,
			R.drawable.loading_15,
	};
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created this object, and the AnimationDrawable is changed there rather than on the worker
	 * thread.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if(msg.what==MSG_ADD_FRAME)
			{
				Drawable drawable = (Drawable) msg.obj;
				if (drawable == null) {
					return;
				}
				animationDrawable.addFrame(drawable, 100);
			}
			else if(msg.what==MSG_START_ANIME)
			{
				animationDrawable.start();
			}
		};
	};
	private AnimationDrawable animationDrawable;
	public LoadingDialog(Context context) 
	{
		this.context = context;
	}
	
	public void show() 
	{
		// Nothing is shown while the host is finishing or destroyed. The context must be an
		// Activity, because isValidContext casts it.
		if (!isValidContext()) {
			return;
		}
		// An earlier showing is torn down first, so repeated show calls keep one dialog and one
		// frame set.
		close();
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	    
	    Window window = dialog.getWindow();
	    View view = View.inflate(context, R.layout.loading_dialog, null);
	    dialogContainer = view.findViewById(R.id.loading_dialog_imagView);
	    // Must run after dialogContainer is found, because it sets the animation as that view's
	    // background.
	    initAnimationView();
	    window.setContentView(view);
	    window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));
	    // These override the touch-outside setting made above, so the dialog stays up through
	    // outside touches and the back key until close is called.
	    setTouchOutCancelDialog(false);
	    setBackCancel(false);
	}

	private boolean isValidContext() {
		if (context == null) {
			return false;
		}
		// isDestroyed exists only from API 17, so older versions check only isFinishing.
		Activity activity = (Activity)context;
		boolean isDestroyed = false;
		if (CommonUtil.getAndroidSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isDestroyed = activity.isDestroyed();
		}
		return !isDestroyed && !activity.isFinishing();
	}
	
	/**
	 * Has effect only after show has created the dialog. Each show builds a new dialog, so the
	 * listener must be set again after every show.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}
	
	private void startAnimation()
	{
		// Captured so the thread keeps comparing against the list it started with, even after
		// close replaces the field.
		final List<Bitmap> frames = listBmp;
		new Thread()
		{
			public void run()
			{
				for (int i = 0; i < animeRes.length; i++) 
				{
					Bitmap bmp = ImageHelper.getInstant(context).getBitmap(animeRes[i]);
					Drawable drawable = new BitmapDrawable(bmp);
					// Kept so recycleBimap can free every frame bitmap on close. Once it has, the
					// list is replaced: a frame decoded after that is freed here and none is sent.
					synchronized (frames) {
						if (frames != listBmp) {
							if (bmp != null) bmp.recycle();
							return;
						}
						frames.add(bmp);
						Message msg = handler.obtainMessage();
						msg.what = MSG_ADD_FRAME;
						msg.obj = drawable;
						msg.sendToTarget();
					}
				}
				synchronized (frames) {
					// Playback starts only if no close happened while the frames were loading.
					if (frames == listBmp) handler.sendEmptyMessage(MSG_START_ANIME);
				}
			};
		}.start();
	}
	
	private void initAnimationView() {
		listBmp = new ArrayList<Bitmap>();
    	animationDrawable = new AnimationDrawable();
		dialogContainer.setBackgroundDrawable( animationDrawable );
		// Loops until the drawable is detached in recycleBimap.
		animationDrawable.setOneShot(false);
		animationDrawable.stop();
		startAnimation();
	}
	
	private void recycleBimap()
	{
		try {
			// Runs only once show has inflated the view; before that there are no frames to free.
			if(dialogContainer!=null)
			{
				dialogContainer.setBackgroundDrawable(null);
				if (animationDrawable != null) {
					// Detaching the callback stops the running animation from invalidating the
					// view it was removed from.
					animationDrawable.setCallback(null);
				}
				// This is the same lock the worker holds while adding a frame. A frame is
				// therefore either in this list and freed here, or seen by the worker as orphaned
				// and freed there.
				synchronized (listBmp) {
					for (Bitmap bitmap : listBmp) 
					{
						if(bitmap != null && !bitmap.isRecycled())
						{
							bitmap.recycle();
						}
					}
					listBmp.clear();
					listBmp = new ArrayList<Bitmap>();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() 
	{
		// The frames are freed first, which stops the loader thread from sending more. Then its
		// pending frame messages are dropped, so no frame is added after close.
		recycleBimap();
		handler.removeMessages(MSG_ADD_FRAME);
		handler.removeMessages(MSG_START_ANIME);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public boolean isDialogShowing() {
		if (dialog != null && dialog.isShowing()) {
			return true;
		}
		
		return false;
	}

	/**
	 * 点击弹框外部是否关闭
	 * 
	 * @param canceledOnTouchOutside
	 */
	public void setTouchOutCancelDialog(boolean canceledOnTouchOutside) {
		// Only valid after show has created the dialog.
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
	}

	/**
	 * 是否支持返回键关闭弹框
	 * 
	 * @param cancelable
	 */
	public void setBackCancel(boolean cancelable) {
		if (dialog != null) {
			dialog.setCancelable(cancelable);
		}
	}

	/**
	 * 返回按键时的监听
	 * 
	 * @param listener
	 */
	public void setBackKeyClick(DialogInterface.OnKeyListener listener) {
		// Only valid after show has created the dialog.
		dialog.setOnKeyListener(listener);
	}
}
