/*
 * Shows a dialog with a transparent background whose layout holds an image loaded from a URL;
 * tapping the image's parent view dismisses it. show() builds a fresh dialog each time after
 * dismissing the earlier one, so the setters act only on the dialog from the latest show(). The
 * context must be an Activity that is neither finishing nor destroyed, or show() does nothing.
 */
package com.belvivia.ar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.belvivia.ar.R;

public class ShareScanDialog {
    private Context context;
    private AlertDialog dialog;

    public ShareScanDialog(Context context) {
        this.context = context;
    }

    public void show(String shareUrl) {
        if (!isValidContext()) {
            return;
        }
        // Dismisses the dialog from an earlier show() so two never stack.
        close();
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);

        // 显示对话框
        dialog.show();
        Window window = dialog.getWindow();
        // 设置窗口的内容页面
        window.setContentView(R.layout.share_scan_dialog);

        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));

        final ImageView imageView = (ImageView) window.findViewById(R.id.share_scan_imageView);
        //点击关闭
        View parent = (View) imageView.getParent();
        // The listener sits on the image's parent view, so a tap anywhere in that container closes
        // the dialog.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // With a null URL the image view is left as the layout defines it.
        if (shareUrl != null) {
            ImageHelper.getInstant(context).showImage(shareUrl, imageView, 0);
        }

    }

    private boolean isValidContext() {
        if (context != null) {
            // The cast assumes an Activity; isDestroyed() only exists from API 17, so older
            // devices check isFinishing() alone.
            Activity activity = (Activity) context;
            if (CommonUtil.getAndroidSDKVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isFinishing()) {
                    return false;
                }
            } else {
                if (activity.isDestroyed()) {
                    return false;
                }

                if (activity.isFinishing()) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Applies only to the dialog created by the latest show(); called before show() it does
     * nothing.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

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
     * Needs show() to have run first, since show() creates the dialog this acts on.
     */
    public void setTouchOutCancelDialog(boolean canceledOnTouchOutside) {
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    //返回键是否可直接点击
    public void setBackCancel(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    //返回键响应
    public void setBackKeyClick(DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }
}
