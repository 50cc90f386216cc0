/*
 * Wraps an AlertDialog whose window is replaced by a custom layout holding a message, an optional
 * scrollable hint, confirm and cancel buttons and a close view. Each call to show() first
 * dismisses any earlier dialog, then builds a new one and looks up its child views into the
 * fields. setSmallMsg and the three click-listener setters use those view fields without a null
 * check, so show() must run before them. Cancel and close dismiss the dialog until a caller
 * replaces their listeners, while confirm has no listener by default.
 */
package com.belvivia.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belvivia.ar.R;

public class AppDialog {
    private AlertDialog dialog;
    private Button btnCancel;
    private View btnClose;
    private Button btnConfirm;
    private View scrollView;
    private TextView txtMsg;
    private TextView txtSmaMsg;
    private int devWidth;
    private Context context;
    /**
     * The width is read once here in pixels and is only used for the pre-API-14 sizing in show(),
     * so a later rotation does not change it.
     */
    public AppDialog(Context context) {
        this.devWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.context = context;
    }
    /**
     * A null message keeps the layout's own text, a null button label hides that button, and an
     * empty label keeps the layout's default text; an invalid context returns without showing
     * anything.
     */
    public void show(String strMsg, String confirmText, String cancelText) {
        if(!isValidContext())
            return;
        // Each show builds a new AlertDialog, so dismiss, key, cancelable and touch-outside
        // settings applied to the previous one are lost and must be set again after this call.
        close();
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        // The content is set after show() because AlertDialog installs its own layout while it is
        // first shown, which would replace a view set any earlier.
        window.setContentView(R.layout.app_dialog);
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));
        // Below API 14 the width is set by hand: with devWidth 720, landscape gives 720*2/3 = 480
        // and portrait gives 720-36 = 684.
        if(CommonUtil.getAndroidSDKVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            WindowManager.LayoutParams lpd = dialog.getWindow().getAttributes();
            float tempWidth = devWidth * 2.0f / 3.0f;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                tempWidth = (devWidth - 36.0f);
            }
            lpd.width = (int)(tempWidth);
            dialog.getWindow().setAttributes(lpd);
        }
        btnClose = window.findViewById(R.id.dialog_btnClose);
        txtMsg = (TextView) window.findViewById(R.id.dialog_msg);
        txtSmaMsg = (TextView) window.findViewById(R.id.dialog_small_msg);
        scrollView = window.findViewById(R.id.dialog_small_msg_scrollview);
        if (strMsg != null) {
            txtMsg.setText(strMsg);
        }
        btnConfirm = (Button) window.findViewById(R.id.dialog_btn_confirm);
        btnCancel = (Button) window.findViewById(R.id.dialog_btn_cancel);
        if (confirmText == null) {
            btnConfirm.setVisibility(View.GONE);
        } else {
            if (confirmText.length() > 0) {
                btnConfirm.setText(confirmText);
            }
        }
        if (cancelText == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
            if (cancelText.length() > 0) {
                btnCancel.setText(cancelText);
            }
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * The context is cast to Activity, so it must be one; isDestroyed() exists only from API 17,
     * so older devices check only isFinishing().
     */
    private boolean isValidContext() {
        boolean valid = false;
        if (context != null) {
            Activity activity = ((Activity) context);
            if (!((CommonUtil.getAndroidSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed()) && !activity.isFinishing()) {
                valid = true;
            }
        }
        return valid;
    }


    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    /**
     * Null or empty text hides the whole scroll view; otherwise the hint is filled in and shown.
     */
    public void setSmallMsg(String strSmaMsg) {
        if (strSmaMsg != null && strSmaMsg.length() > 0) {
            txtSmaMsg.setText(strSmaMsg);
            scrollView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.GONE);
        }
    }
    public void setOnConfirmListener(View.OnClickListener listener) {
        btnConfirm.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }
    /**
     * This replaces the default listener that dismisses the dialog, so a replacement has to call
     * close() itself if the dialog should go away.
     */
    public void setOnBtnCloseClick(View.OnClickListener listener) {
        btnClose.setOnClickListener(listener);
    }
    /**
     * Before the first show() this does nothing; the field keeps the dismissed dialog until the
     * next show() replaces it.
     */
    public void close() {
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
     * These setters act only on the dialog built by the last show(); the next show() starts again
     * with touch-outside cancelling on.
     */
    public void setTouchOutCancelDialog(boolean canceledOnTouchOutside){
    	if (dialog != null) {
    		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}    	
    }

    public void setBackCancel(boolean cancelable){
        if(dialog != null){
            dialog.setCancelable(cancelable);
        }
    }

    public void setBackKeyClick(DialogInterface.OnKeyListener listener){
        if(dialog != null){
            dialog.setOnKeyListener(listener);
        }
    }
}
