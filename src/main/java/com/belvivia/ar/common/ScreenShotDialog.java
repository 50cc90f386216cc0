/*
 * Shows a small screenshot preview in the bottom-right corner; tapping it opens SettingActivity
 * with the image path, and it closes itself after a while. show closes any earlier preview and
 * shows an empty dialog. setImageView then posts the content setup with a delay on a Handler bound
 * to the creating thread. That runnable decodes a scaled-down copy of the file, sizes the image
 * and window to its orientation, rounds its corners and schedules the automatic close. close
 * cancels every pending runnable and releases the shown bitmap.
 */
package com.belvivia.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvivia.ar.R;
import com.belvivia.ar.main.activity.SettingActivity;

import java.io.File;
import java.io.FileInputStream;

public class ScreenShotDialog {

	private AlertDialog	dialog;
	private Context context;
	private Bitmap roundBit;
	private ImageView imageView;

	/**
	 * Carries both the delayed setup and the automatic close, so close can cancel both with one
	 * call.
	 */
	private Handler handler = new Handler();
	
	public ScreenShotDialog(Context context) 
	{
		this.context = context;
	}
	
	/**
	 * Decodes at a quarter of the width and height in RGB_565, which uses two bytes per pixel; a
	 * 1920×1080 file becomes 480×270. Returns null if the file is missing or decoding throws.
	 */
	private Bitmap getBitmap(String filePath) {
		Bitmap bitmap = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(fis, null, options);
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Each tappable part opens the settings screen with the path in the screenShotImagePath extra,
	 * then closes the preview.
	 */
	private void setClickListener(View view, final String imgPath) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, SettingActivity.class);
				intent.putExtra("screenShotImagePath", imgPath);
				context.startActivity(intent);
				close();
			}
		});
	}
	
	public void show(final String imgPath, final boolean isFromAR) 
	{
		// The context must be an Activity; nothing happens while it is finishing or destroyed.
		if (!isValidContext()) {
			return;
		}
		close();
		
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	    setImageView(imgPath, isFromAR);
	}

	private void setImageView(final String imgPath, final boolean isFromAR) {
		// The content appears 1000 ms after show, or 3000 ms when the shot comes from AR.
		int delayTime = 1000;
		if (isFromAR) {
			delayTime = 3000;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs later and reads the dialog field as it is at that time. close removes
				// this runnable, so a closed preview is never filled.
				Window window = dialog.getWindow();
			    WindowManager.LayoutParams lp = window.getAttributes();

				window.setContentView(R.layout.screen_shot_dialog);
				window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));
				window.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
				
				final View text = window.findViewById(R.id.screen_shot_txtView);
				imageView = (ImageView) window.findViewById(R.id.screen_shot_imageView);
				Bitmap bitmap = getBitmap(imgPath);
				// If decoding fails, the layout stays without sizing, click handlers or the
				// automatic close.
				if (bitmap != null) {
					// An image wider than it is tall gets a 150×90 dp box; square or taller images
					// get 90×150 dp.
					if (bitmap.getWidth() > bitmap.getHeight()) {
						imageView.getLayoutParams().width = CommonUtil.Dp2Px(context,150);
						imageView.getLayoutParams().height = CommonUtil.Dp2Px(context,90);
					}
					else {
						imageView.getLayoutParams().width = CommonUtil.Dp2Px(context,90);
						imageView.getLayoutParams().height = CommonUtil.Dp2Px(context,150);
					}
					
					// The window is 10 dp wider than the image box, e.g. 160 dp for a landscape
					// shot, and its height follows the content.
					lp.width = imageView.getLayoutParams().width + CommonUtil.Dp2Px(context,10);
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(lp);
					
					final View parent = (View) imageView.getParent();
					setClickListener(parent, imgPath);
					setClickListener(imageView, imgPath);
					setClickListener(text, imgPath);
					
					// Corners are rounded with a 10 dp radius. The rounded bitmap is kept in
					// roundBit for close to recycle, and the decoded one is recycled here.
					roundBit = ImageHelper.getInstant(context).getRoundCornerImage(bitmap, CommonUtil.Dp2Px(context, 10));
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					imageView.setImageBitmap(roundBit);
					// The preview closes 5000 ms after its content appears.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							close();
						}
					}, 5000);
				}
			}
		}, delayTime);
	}

	private boolean isValidContext() {
		if (context == null) {
			return false;
		}
		Activity activity = (Activity)context;
		boolean isDestroyed = false;
		if (CommonUtil.getAndroidSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isDestroyed = activity.isDestroyed();
		}
		return !isDestroyed && !activity.isFinishing();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}
	
	public void close() 
	{
		// An earlier preview's pending load and auto-close go with it.
		handler.removeCallbacksAndMessages(null);
		if (dialog != null) 
		{
			if (imageView != null) 
			{
				imageView.setImageBitmap(null);
				imageView.setImageDrawable(null);
				imageView = null;
			}
			// The isRecycled check stops a second close from recycling the same bitmap again.
			// roundBit is only released when a dialog exists.
			if (roundBit != null && !roundBit.isRecycled()) {
				roundBit.recycle();
			}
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
		dialog.setCancelable(cancelable);
	}

	/**
	 * 返回按键时的监听
	 * 
	 * @param listener
	 */
	public void setBackKeyClick(DialogInterface.OnKeyListener listener) {
		dialog.setOnKeyListener(listener);
	}
}
