/*
 * Runs a UnityPlayer as the whole content view and lays a looping frame animation over it until
 * hideLoading removes it. A background thread decodes the animation bitmaps and posts them to a
 * main-thread Handler; the bitmap list is shared with recycleBimap through a lock on the list and
 * a swap of the field. Most public methods wrap their work in runOnUiThread, so they can be called
 * from other threads; they show dialogs, share images, ask for permissions, refresh the media
 * store and open other screens. Lifecycle, configuration, focus and input events are passed to the
 * player. Both finish and onDestroy lead to quitUnity, which ends the process.
 */
package com.belvivia.ar.mAR.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.AppDialog;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.common.RestHandler;
import com.belvivia.ar.common.ShareUtil;
import com.belvivia.ar.common.SleepDialog;
import com.belvivia.ar.main.activity.SettingActivity;
import com.belvivia.ar.main.activity.SplashActivity;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Started on its own or as a child inside ARActivity through its LocalActivityManager.
 */
public class UnityPlayerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created in onCreate; every lifecycle and input override uses it without a null check, so
     * they rely on onCreate having run.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * One request code is shared by the camera and audio permission requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 12321;

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);

        mUnityPlayer.requestFocus();
        // The loading layout is added as a child of the player view, so it covers the Unity
        // rendering until hideLoading sets it to GONE.
        loadingView = View.inflate(this, R.layout.unity_loading, null);
        mUnityPlayer.addView(loadingView);

        // Must run before any dialog method: showDialog and the listener setters use the dialogs
        // without a null check.
        initDialog();
        // Needs loadingView already inflated, because it looks up the animation image view inside
        // it.
        initAnimationView();
    }

    private View loadingView;
    private ImageView imageAnime;
    private AnimationDrawable animationDrawable;
    /**
     * Five frames at 200 ms each give one loop of about one second.
     */
    private int[] animeRes = new int[]{R.drawable.ar_loading_01,
            R.drawable.ar_loading_02, R.drawable.ar_loading_03,
            R.drawable.ar_loading_04, R.drawable.ar_loading_05};

    private static final int MSG_ADD_FRAME = 1;
    private static final int MSG_START_ANIME = 2;
    /**
     * Holds the decoded frames so recycleBimap can free them; recycleBimap swaps in a new list,
     * and the loader thread reads that swap as a signal to stop.
     */
    private List<Bitmap> listBmp;

    private void initAnimationView() {
        // Must exist before startAnimation captures it; the thread compares its captured reference
        // against this field.
        listBmp = new ArrayList<>();
        imageAnime = (ImageView) loadingView
                .findViewById(R.id.unity_loading_imageView);
        animationDrawable = new AnimationDrawable();
        imageAnime.setImageDrawable(animationDrawable);
        // The animation loops, and it is kept stopped until every frame has been added.
        animationDrawable.setOneShot(false);
        animationDrawable.stop();
        startAnimation();
    }

    /**
     * Created while the activity is constructed, which happens on the main thread, so
     * handleMessage runs on the UI thread where the AnimationDrawable may be changed.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == MSG_ADD_FRAME) {
                Drawable drawable = (Drawable) msg.obj;
                if (drawable != null) {
                    animationDrawable.addFrame(drawable, 200);
                }

            } else if (msg.what == MSG_START_ANIME) {
                // The loader sends every MSG_ADD_FRAME before this message to the same handler, so
                // by the time the animation starts it already has all the frames that were
                // delivered.
                animationDrawable.start();
            }
        }
    };

    private void startAnimation() {
        // Captured once, so the check inside the lock can tell whether recycleBimap has swapped
        // the field since the thread began.
        final List<Bitmap> frames = listBmp;
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < animeRes.length; i++) {
                    Bitmap bmp = ImageHelper.getInstant(
                            UnityPlayerActivity.this).getBitmap(animeRes[i]);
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
                // Reached only when the loop finishes without the early return; after a recycle,
                // the start message is never sent.
                handler.sendEmptyMessage(MSG_START_ANIME);
            }
        }.start();
    }

    // 隐藏窗口
    public void hideWindow() {
        System.out.println("---------hideWindow");
        // The true argument moves the whole task to the back even when this is not its root
        // activity.
        moveTaskToBack(true);
    }

    // 隐藏加载动画，打开启动页
    public void hideLoading() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Order on the UI thread: send the task back, hide the overlay, free the frames,
                // then open SplashActivity.
                moveTaskToBack(true);
                loadingView.setVisibility(View.GONE);
                recycleBimap();

                Intent intent = new Intent();
                intent.setClass(UnityPlayerActivity.this, SplashActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Both images and videos are inserted into the external images table; the flag changes only
     * the MIME type. If the insert throws, the error is printed, and the scan broadcast below is
     * still sent.
     */
    public void updateMedia(File file, boolean image) {
        // 声明
        ContentValues values = new ContentValues();
        // 设置标题
        values.put(MediaStore.Images.Media.TITLE, "title");
        // 设置显示的名字
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // 设置拍摄时间
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // 设置图片类型
        if (image)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        else
            values.put(MediaStore.Images.Media.MIME_TYPE, "video/*");

        // 设置图片方向角度
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        // 设置图片路径
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        try {
            Uri url = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The insert returns null when no row was created; the new-picture broadcast is then
            // skipped.
            if (url != null) {
                sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 通知图库扫描该文件
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .parse("file://" + file.getAbsolutePath())));
    }

    // 通知MediaScanner扫描文件夹
    public void scanMeidaFromDir(final String dir) {
        UnityPlayerActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                File file = new File(dir);
                if (file.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .parse("file://" + file.getAbsolutePath())));
                    } else {
                        updateMedia(
                                file,
                                !file.getName().endsWith("mp4")
                                        && !file.getName().endsWith("3gp")
                                        && !file.getName().endsWith("avi"));
                    }
                }
            }
        });

    }

    /**
     * All four share methods build the same ShareInfo: the local file is the image, with no
     * picture URL, a fixed link and fixed escaped text. They differ only in the ShareUtil call and
     * its integer: this one calls shareWX with 2, WXHY calls shareWX with 1, QQ calls shareQQ with
     * 1, and QZone calls shareQQ with 2.
     */
    public void shareToWXPYQ(final String path) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShareUtil.ShareInfo shareInfo = new ShareUtil.ShareInfo();
                shareInfo.setUrl("http://app.example/share/");
                shareInfo.setPic(null);
                shareInfo.setLocalImagePath(path);
                shareInfo.setImageContent(true);
                shareInfo.setText("\u624b\u638c\u4e2d\u7684\u52a8\u7269\u4e16\u754c\uff0c3D\u4e92\u52a8\uff0c\u4e2d\u82f1\u53cc\u8bed\uff0c\u4f60\u4e5f\u5feb\u6765\u4e0b\u8f7d\u5427\u3002");
                ShareUtil.getInstant(UnityPlayerActivity.this).shareWX(2,
                        shareInfo);
            }
        });

    }

    public void shareToWXHY(final String path) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShareUtil.ShareInfo shareInfo = new ShareUtil.ShareInfo();
                shareInfo.setUrl("http://app.example/share/");
                shareInfo.setPic(null);
                shareInfo.setLocalImagePath(path);
                shareInfo.setImageContent(true);
                shareInfo.setText("\u624b\u638c\u4e2d\u7684\u52a8\u7269\u4e16\u754c\uff0c3D\u4e92\u52a8\uff0c\u4e2d\u82f1\u53cc\u8bed\uff0c\u4f60\u4e5f\u5feb\u6765\u4e0b\u8f7d\u5427\u3002");
                ShareUtil.getInstant(UnityPlayerActivity.this).shareWX(1,
                        shareInfo);
            }
        });

    }

    public void shareToQQ(final String path) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShareUtil.ShareInfo shareInfo = new ShareUtil.ShareInfo();
                shareInfo.setUrl("http://app.example/share/");
                shareInfo.setPic(null);
                shareInfo.setLocalImagePath(path);
                shareInfo.setImageContent(true);
                shareInfo.setText("\u624b\u638c\u4e2d\u7684\u52a8\u7269\u4e16\u754c\uff0c3D\u4e92\u52a8\uff0c\u4e2d\u82f1\u53cc\u8bed\uff0c\u4f60\u4e5f\u5feb\u6765\u4e0b\u8f7d\u5427\u3002");
                ShareUtil.getInstant(UnityPlayerActivity.this).shareQQ(1,
                        shareInfo);
            }
        });


    }

    public void shareToQZone(final String path) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShareUtil.ShareInfo shareInfo = new ShareUtil.ShareInfo();
                shareInfo.setUrl("http://app.example/share/");
                shareInfo.setPic(null);
                shareInfo.setLocalImagePath(path);
                shareInfo.setImageContent(true);
                shareInfo.setText("\u624b\u638c\u4e2d\u7684\u52a8\u7269\u4e16\u754c\uff0c3D\u4e92\u52a8\uff0c\u4e2d\u82f1\u53cc\u8bed\uff0c\u4f60\u4e5f\u5feb\u6765\u4e0b\u8f7d\u5427\u3002");
                ShareUtil.getInstant(UnityPlayerActivity.this).shareQQ(2,
                        shareInfo);
            }
        });


    }

    public void countEvent(String eventID) {
        // Records one named event through MobclickAgent for this activity.
        MobclickAgent.onEvent(this, eventID);
    }

    public void requestPermissionCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shares its request code with requestPermissionRecord.
                ActivityCompat.requestPermissions(UnityPlayerActivity.this,
                        new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            }
        });
    }


    public void requestPermissionRecord() {
        System.out.println("---------requestPermissionRecord");
        // Unlike the camera request, this one is made directly on the calling thread rather than
        // through runOnUiThread.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    }


    public void startFeedBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(UnityPlayerActivity.this, SettingActivity.class);
                // The boolean extra is set to true for SettingActivity to read.
                intent.putExtra("isFromUnityAndGoFeedBack", true);
                startActivity(intent);
            }
        });
    }


    private AppDialog dialog;
    /**
     * Released and cleared in quitUnity whenever it is non-null.
     */
    private MediaPlayer mediaPlayer;
    private SleepDialog sleepDialog;

    private void initDialog() {
        dialog = new AppDialog(this);
        sleepDialog = new SleepDialog(this);
    }

    public void showDialog(String strMsg, String oKButtonText,
                           String cancelButtonText, View.OnClickListener onClickListener) {
        dialog.show(strMsg, oKButtonText, cancelButtonText);
        // When the listener is null, setOnConfirmListener is not called, so the dialog's existing
        // confirm handling is left unchanged.
        if (onClickListener != null)
            dialog.setOnConfirmListener(onClickListener);
    }

    public void showSleepDialog() {
        sleepDialog.show();
    }

    public void setOnDialogCancleListener(View.OnClickListener onClickListener) {
        dialog.setOnCancelListener(onClickListener);
    }

    public void setOnBtnCloseClick(View.OnClickListener onClickListener) {
        dialog.setOnBtnCloseClick(onClickListener);
    }

    public void setTouchOutCancelDialog(boolean cancel) {
        dialog.setTouchOutCancelDialog(cancel);
    }

    public void setBackCancelDialog(boolean cancel) {
        dialog.setBackCancel(cancel);
    }

    public void closeDialog() {
        // Null-checked, so calling this before initDialog has run does nothing.
        if (dialog != null)
            dialog.close();
    }

    public void closeSleepDialog() {
        if (sleepDialog != null)
            sleepDialog.close();
    }

    /**
     * Detaches the drawable from the view and clears its callback. It then recycles each live
     * bitmap and swaps in a new list, all under the lock of the old list. The loader thread locks
     * that same list object, so it sees the swap and frees any frame it decodes later. Nothing
     * happens if imageAnime is null, and exceptions are printed.
     */
    private void recycleBimap() {

        try {
            if (imageAnime != null) {
                imageAnime.setImageDrawable(null);
                if (animationDrawable != null)
                    animationDrawable.setCallback(null);
                if (listBmp != null) {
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void quitUnity() {
        // On the UI thread, the dialogs are closed and the media player released before the player
        // quits, then the process is ended; nothing after this survives, including an ARActivity
        // host in the same process.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                closeDialog();
                closeSleepDialog();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                mUnityPlayer.quit();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first; onDestroy is on the UI thread, so quitUnity's runnable
        // executes immediately.
        super.onDestroy();
        quitUnity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void finish() {
        // finish also ends Unity. Called on the UI thread, the process stops right here, before
        // onDestroy would run.
        super.finish();
        quitUnity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 统计时长
        MobclickAgent.onPageEnd(this.getClass().getName());
        // Pairs with onPageStart and onResume in onResume, so the analytics timing covers the
        // period this page is in the foreground.
        MobclickAgent.onPause(this);

        // unity
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 统计时长
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
        // Pairs with onPageEnd and onPause in onPause.
        RestHandler.sendUpdatePageMsg(this);

        // unity
        mUnityPlayer.resume();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are passed to the player so that it can adapt.
        mUnityPlayer.configurationChanged(newConfig);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events go straight to the player; the rest take normal dispatch and
        // reach onKeyDown and onKeyUp, which forward them as well.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The player's return value tells the system whether the key was consumed.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch and generic motion event goes to the player, and its result decides whether
        // the event counts as handled.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

}
