/*
 * Shows a bottom sheet with four share targets and a close button for the ShareInfo set
 * beforehand. show needs setShareInfo to have been called and the host Activity to be alive. It
 * then rebuilds the dialog and binds each button to a type number. Tapping a target closes the
 * sheet first, then either shows a no-network toast or passes the stored ShareInfo to ShareUtil.
 */
package com.belvivia.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belvivia.ar.R;

public class ShareDialog {

	private Context context;
	private AlertDialog	dialog;
	/**
	 * Screen width in pixels, read once in the constructor; show uses it as the dialog width.
	 */
	private int devWidth;
	
	private ShareUtil.ShareInfo shareInfo;

	private View btnClose, btnQQ, btnQQZoon, btnWX, btnWXPYQ;

	public ShareDialog(Context context) 
	{
		this.context = context;
		devWidth = context.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Must be called before show, which does nothing while this is null.
	 */
	public void setShareInfo(ShareUtil.ShareInfo info)
	{
		shareInfo = info;
	}
	
	public void show() 
	{
		if(shareInfo==null)
		{
			return;
		}
		if (!isValidContext()) {
			return;
		}
		close();
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
		
	    Window window = dialog.getWindow();
	    window.setContentView(R.layout.share_dialog);
	    window.setGravity(Gravity.BOTTOM);
	    window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));
	    WindowManager.LayoutParams lp = window.getAttributes();
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    window.setAttributes(lp);
	    
	    // This replaces the MATCH_PARENT width set above with devWidth, so the sheet spans the
	    // width measured when this object was built.
	    WindowManager.LayoutParams lpd = dialog.getWindow().getAttributes();
	    lpd.width = devWidth;
	    dialog.getWindow().setAttributes(lpd);
	    
	    btnClose = window.findViewById(R.id.share_dialog_close);
	    btnQQ = window.findViewById(R.id.share_dialog_qq);
	    btnQQZoon = window.findViewById(R.id.share_dialog_qqzong);
	    btnWX = window.findViewById(R.id.share_dialog_wx);
	    btnWXPYQ = window.findViewById(R.id.share_dialog_wxpyq);
	    
	    btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	    // Types 1 and 2 go to shareQQ with 1 and 2; types 3 and 4 go to shareWX with 1 and 2.
	    setClickListener(btnQQ, 1);
	    setClickListener(btnQQZoon, 2);
	    setClickListener(btnWX, 3);
	    setClickListener(btnWXPYQ, 4);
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
	
	private void setClickListener(View view, final int type) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet closes before the network check, so it goes away whether or not
				// sharing proceeds.
				close();
				if (!NetUtil.isConnected(context)) {
					ToastUtil.show(context, "咦，好像没有网络啊~");
				}
				else
				{
					if (type == 1) {
						ShareUtil.getInstant(context).shareQQ(1, shareInfo);
					}
					else if (type == 2) {
						ShareUtil.getInstant(context).shareQQ(2, shareInfo);
					}
					else if (type == 3) {
						ShareUtil.getInstant(context).shareWX(1, shareInfo);
					}
					else if (type == 4) {
						ShareUtil.getInstant(context).shareWX(2, shareInfo);
					}
				}
			}
		});
	}
	
	public void close() 
	{
		// Does nothing before the first show.
		if (dialog != null) 
		{
			dialog.dismiss();
		}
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
