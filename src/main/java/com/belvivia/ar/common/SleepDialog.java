/*
 * Shows a dialog that counts down five minutes over a looping four-frame animation, then calls
 * RestHandler.timeToRest() and closes itself. show() inflates the layout and starts a background
 * thread that decodes the frames and posts each one to the handler. It also sends the first
 * countdown tick, and each tick reschedules itself one second later. close() recycles the frame
 * bitmaps, drops pending messages and dismisses the dialog. The back key and outside taps cannot
 * dismiss it, so it ends by the countdown, by close() or through a key listener.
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
import android.widget.TextView;

import com.belvivia.ar.R;

import java.util.ArrayList;
import java.util.List;

public class SleepDialog {
    private Context context;
    private AlertDialog dialog;
    private View dialogContainer;
    private AnimationDrawable animationDrawable;
    private TextView txtTime;
    /**
     * Seconds elapsed in the countdown. Only the rest branch resets it, so a dialog closed early
     * and shown again resumes from the old count.
     */
    private int countTime = 0;
    /**
     * Countdown length in seconds: 5 * 60 = 300.
     */
    private static final int REST_TIME = 5 * 60;

    private static final int MSG_ADD_FRAME = 1;
    private static final int MSG_START_ANIME = 2;
    private static final int MSG_COUNT_TIME = 3;
    /**
     * Bitmaps decoded for the current animation. The list is also the lock shared with the loader
     * thread, and it is replaced by a new list when the frames are freed.
     */
    private List<Bitmap> listBmp;

    /**
     * Runs on the looper of the thread that creates the dialog, so frame adds, the animation start
     * and text updates all happen there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ADD_FRAME) {
                Drawable drawable = (Drawable) msg.obj;
                if (drawable != null) {
                    // Each frame shows for 350 ms, so four frames give a 1400 ms loop.
                    animationDrawable.addFrame(drawable, 350);
                }
            } else if (msg.what == MSG_START_ANIME) {
                // Posted only after the frames were queued, and messages are handled in order, so
                // the animation starts with its frames in place.
                animationDrawable.start();
            } else if (msg.what == MSG_COUNT_TIME) {
                if (countTime < REST_TIME) {
                    countTime++;

                    // For example, countTime 1 gives 299000 ms, shown as "04:59". countTime 300
                    // shows "00:00", and the next tick reaches the rest branch.
                    // Minutes and seconds come from the span itself, whatever the time zone.
                    long remainingMillis = (REST_TIME - countTime) * 1000;
                    String strTime = "";
                    strTime += String.format("%02d", remainingMillis / 60000);
                    strTime += ":";
                    strTime += String.format("%02d", remainingMillis / 1000 % 60);

                    txtTime.setText(strTime);
                    // The countdown chains itself: each tick posts the next one a second later
                    // until close() removes it.
                    handler.sendEmptyMessageDelayed(MSG_COUNT_TIME, 1000);
                } else {
                    countTime = 0;

                    RestHandler.timeToRest();
                    close();
                }
            }
        }
    };

    private int[] animeRes = new int[]{
            R.drawable.sleep1,
            R.drawable.sleep2,
            R.drawable.sleep3,
            R.drawable.sleep4
    };

    public SleepDialog(Context context) {
        this.context = context;
    }

    public void show() {
        if (!isValidContext()) {
            return;
        }
        close();
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);

        // 显示对话框
        dialog.show();
        Window window = dialog.getWindow();

        // 设置窗口的内容页面
        View view = View.inflate(context, R.layout.sleep_dialog, null);
        dialogContainer = view.findViewById(R.id.sleep_dialog_container);
        txtTime = (TextView) view.findViewById(R.id.sleep_dialog_txtTime);

        // Must run after dialogContainer is found, since it installs the animation as that view's
        // background.
        initAnimationView();

        // The content is set after show(), since showing an AlertDialog installs its own layout,
        // which would replace a view set earlier.
        window.setContentView(view);

        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparency_bg));

        // Overrides the outside-tap setting made above; with back also disabled, the user cannot
        // dismiss the dialog directly.
        setTouchOutCancelDialog(false);
        //返回键不可直接关闭
        setBackCancel(false);

        //发送消息计时
        handler.sendEmptyMessage(MSG_COUNT_TIME);
    }

    private boolean isValidContext() {
        if (context != null) {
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

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    private void startAnimation() {
        // Captures the list created for this show(); comparing it with listBmp later tells whether
        // the frames were freed in the meantime.
        final List<Bitmap> frames = listBmp;
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < animeRes.length; i++) {
                    Bitmap bmp = ImageHelper.getInstant(context).getBitmap(animeRes[i]);
                    Drawable drawable = new BitmapDrawable(bmp);
                    // recycleBimap replaces the list once it has freed the frames: a frame
                    // decoded after that is freed here and none is sent.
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
                // The start message is posted only if the frames were not freed during loading.
                synchronized (frames) {
                    if (frames == listBmp) handler.sendEmptyMessage(MSG_START_ANIME);
                }
            }
        }.start();
    }

    private void initAnimationView() {
        listBmp = new ArrayList<>();
        animationDrawable = new AnimationDrawable();
        dialogContainer.setBackgroundDrawable(animationDrawable);

        // Loops the frames until close() clears them.
        animationDrawable.setOneShot(false);
        animationDrawable.stop();

        startAnimation();
    }

    private void recycleBimap() {
        try {
            // Acts only once show() has inflated the view. The background is cleared before
            // recycling, so the view never draws a recycled bitmap.
            if (dialogContainer != null) {
                dialogContainer.setBackgroundDrawable(null);
                if (animationDrawable != null) {
                    animationDrawable.setCallback(null);
                }
                synchronized (listBmp) {
                    for (Bitmap bitmap : listBmp) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    listBmp.clear();
                    listBmp = new ArrayList<>();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The bitmaps are recycled first, which stops the loader thread from sending more. Then the
     * pending messages are removed, so the countdown stops and no frame is added after the bitmaps
     * are recycled.
     */
    public void close() {
        recycleBimap();
        handler.removeMessages(MSG_ADD_FRAME);
        handler.removeMessages(MSG_START_ANIME);
        handler.removeMessages(MSG_COUNT_TIME);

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
