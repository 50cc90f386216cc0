/*
 * Runs the app's main landscape screen: it loads four tab entries from a web service, shows them
 * as image-and-title tabs whose taps open the news, web, discovery or AR screens, and stacks a
 * Unity player over the custom root view. A static flag on ARApplication lets only one instance
 * set up Unity, EventBus, the rest timer and the screenshot listener; finish and onDestroy clear
 * that flag. While Unity loads, a background thread decodes five loading frames and hands them to
 * a main-thread Handler that builds a looping AnimationDrawable, and hideLoading frees those
 * bitmaps. Several public methods, none called inside this class, wrap their work in
 * runOnUiThread. Key, touch and generic motion events are forwarded to the Unity player.
 */
package com.belvivia.ar.main.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BaseLandscapeActivity;
import com.belvivia.ar.common.CommonUtil;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.common.NetUtil;
import com.belvivia.ar.common.RestHandler;
import com.belvivia.ar.common.ScreenShotListenManager;
import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.common.ShareUtil;
import com.belvivia.ar.common.VersionChecker;
import com.belvivia.ar.common.WebRequestHelp;
import com.belvivia.ar.dongHuaCheng.activity.PlayJumpActivity;
import com.belvivia.ar.faXian.activity.FaXianActivity;
import com.belvivia.ar.main.entity.MainEntity;
import com.belvivia.ar.main.webservice.MainService;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主界面
 */
public class MainActivity extends BaseLandscapeActivity {

    /**
     * Tabs are filled in list order A, B, C, D from result entries 0 to 3, so C is bound to the AR
     * view and D to the discovery view.
     */
    @BindView(R.id.index_image_tab_bobao)
    ImageView imgTabA;
    @BindView(R.id.index_image_tab_donghuacheng)
    ImageView imgTabB;
    @BindView(R.id.index_image_tab_faxian)
    ImageView imgTabD;
    @BindView(R.id.index_image_tab_ar)
    ImageView imgTabC;

    @BindView(R.id.index_txtBobao)
    TextView txtTitleA;
    @BindView(R.id.index_txtDonghuacheng)
    TextView txtTitleB;
    @BindView(R.id.index_txtFaXian)
    TextView txtTitleD;
    @BindView(R.id.index_txtAR)
    TextView txtTitleC;

    /**
     * Visible only when initMsgImage finds entry 0 is a shown "news" entry with prompt "1"; it
     * then rocks via initAnimation.
     */
    @BindView(R.id.index_image_bobao_msg)
    ImageView imgBobaoMsg;

    /**
     * initTestButton hides this on every call, including the call that changeNet makes.
     */
    @BindView(R.id.index_btn_changeNet)
    Button btnChangeNet;
    /**
     * Shown with a retry click when loading fails, hidden again on success.
     */
    @BindView(R.id.index_btn_refresh)
    View btnRefresh;

    /**
     * Picture URLs in tab order, rebuilt on each successful load; null until the first one, and
     * empty when the result has fewer than four entries.
     */
    private List<String> imageUrl;

    /**
     * Built by initTestButton; loadData dereferences it, so initTestButton must run first, as it
     * does in initUI.
     */
    private MainService service;

    /**
     * Blocks a second SettingActivity launch from repeated taps until onResume resets it.
     */
    private boolean isSettingClicked = false;
    /**
     * When true, onResume hides the loading indicator and clears it.
     */
    private boolean isARClicked = false;
    /**
     * Both the camera and the record-audio requests use this one code.
     */
    private static final int PERMISSION_REQUEST_CODE = 12321;

    //添加加载动画
    private View loadingView;//加载动画的view
    /**
     * Stays null in a second instance, because initUI finishes that instance before
     * initUnityPlayer runs; onDestroy tests for null to spot that case.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Frames are added on the main thread by the handler at 200 ms each and loop, since setOneShot
     * is false.
     */
    private AnimationDrawable animationDrawable;

    private ImageView imageAnime;

    /**
     * MSG_ADD_FRAME carries a Drawable in obj; MSG_START_ANIME is sent after the last frame.
     */
    private static final int MSG_ADD_FRAME = 1;
    private static final int MSG_START_ANIME = MSG_ADD_FRAME + 1;

    /**
     * Decoded in this order, so the loop is 5 frames × 200 ms = 1 s.
     */
    private int[] animeRes = new int[]{
            R.drawable.ar_loading_01,
            R.drawable.ar_loading_02,
            R.drawable.ar_loading_03,
            R.drawable.ar_loading_04,
            R.drawable.ar_loading_05
    };

    /**
     * Holds the decoded frame bitmaps and serves as the lock; recycleBimap swaps in a new list,
     * which tells the loader thread to stop.
     */
    private List<Bitmap> listBmp;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_main;
    }

    /**
     * A second instance finishes at once while the static flag says one is running, so it skips
     * everything below, including creating the Unity player and registering with EventBus. It
     * finishes as a plain activity: the flag, the update, the rest timer and the process belong to
     * the running instance.
     */
    @Override
    protected void initUI() {
        if (ARApplication.isMainActivityRunning) {
            System.out.println("-----finishCurrent");
            super.finish();

        } else {
            ARApplication.isMainActivityRunning = true;
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            showNavBar(false);
            initTestButton();
            loadData();
            updateApp(true);
            RestHandler.initRestHandler(this);
            RestHandler.timeToRest();
            initUnityPlayer();
            EventBus.getDefault().register(this);
            initScreenShotListener();

        }
    }

    /**
     * Reached from the screenshot callback; shows the dialog only if the path or the top activity
     * name contains the app's package name and the file exists.
     */
    public void deelScreenShotDialog(String path) {
        if (path.contains("com.belvivia.ar") || CommonUtil.getTopActivity(this).contains("com.belvivia.ar")) {
            boolean isFileExist = CommonUtil.isFileExist(path);
            if (isFileExist) {
                RestHandler.showScreenShotDialog(path);
            }
        }

    }

    /**
     * 监听截屏事件
     */
    private void initScreenShotListener() {
        // The listener is started here and stopped in onDestroy.
        ScreenShotListenManager manager = ScreenShotListenManager.getInstance(this);

        // 开始监听
        manager.startListen();

        // 设置监听器
        manager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
            // Hands the reported path straight to deelScreenShotDialog.
            public void onShot(String imagePath) {
                System.out.println("-------imagePath = " + imagePath);
                deelScreenShotDialog(imagePath);
            }
        });
    }

    private void initTestButton() {
        // Builds MainService against this fixed base URL.
        service = WebRequestHelp.getInstant(getApplication()).getService(MainService.class, "https://api.example/erar/arapp/v1/");
        btnChangeNet.setVisibility(View.GONE);
    }

    /**
     * Also false when the player was never created.
     */
    public boolean isARShowing() {
        return mUnityPlayer != null && mUnityPlayer.getVisibility() == View.VISIBLE;
    }

    /**
     * 显示AR
     *
     * @param msg
     */
    @Subscribe
    public void onEventMainThread(String msg) {
        // EventBus delivers on the posting thread, but the runnable goes through handler, which
        // belongs to the main looper, so showAR always runs on the main thread, 500 ms later.
        if (msg.equals("ShowAR")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showAR(true);
                }
            };
            handler.postDelayed(r, 500);
        }
    }

    /**
     * Does nothing if any argument is null. The touch listener goes on the tab's parent, so the
     * whole container responds; isshow "1" shows image and title, and any other value hides both.
     */
    private void setValues(MainEntity.MainInfo info, ImageView imgTab, TextView txtTitle) {
        if (info != null && imgTab != null && txtTitle != null) {
            imageUrl.add(info.getPic());
            ImageHelper.getInstant(getApplication()).showImage(info.getPic(), imgTab, 0);
            setClickListener((View) imgTab.getParent(), info);
            txtTitle.setText(info.getTitle());
            if (info.getIsshow().equals("1")) {
                imgTab.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);
            } else {
                imgTab.setVisibility(View.GONE);
                txtTitle.setVisibility(View.GONE);
            }
        }
    }

    private void loadData() {

        // Both callbacks below turn this loading indicator off again.
        showLoading(true);
        WebRequestHelp.getInstant(getApplication()).startRun(service.getMainInfo(), new WebRequestHelp.OnLoadDataListener<MainEntity>() {

            @Override
            public void onLoadSuccess(MainEntity result) {

                showLoading(false);
                btnRefresh.setVisibility(View.GONE);
                if (result != null && result.getResult() != null) {
                    List<MainEntity.MainInfo> listInfo = result.getResult();
                    if (imageUrl == null) {
                        imageUrl = new ArrayList<>();
                    }
                    // Cleared before the size check, so a result with 3 entries leaves imageUrl
                    // empty, the tabs keep their old content and checkImageLoad skips.
                    imageUrl.clear();
                    if (listInfo.size() > 3) {

                        // Entries after index 3 are ignored.
                        MainEntity.MainInfo infoA = listInfo.get(0);
                        MainEntity.MainInfo infoB = listInfo.get(1);
                        MainEntity.MainInfo infoC = listInfo.get(2);
                        MainEntity.MainInfo infoD = listInfo.get(3);

                        setValues(infoA, imgTabA, txtTitleA);
                        setValues(infoB, imgTabB, txtTitleB);
                        setValues(infoC, imgTabC, txtTitleC);
                        setValues(infoD, imgTabD, txtTitleD);

                        // Only the first entry can show the message badge.
                        initMsgImage(infoA);
                    }
                }
            }

            @Override
            public void onLoadFail(Throwable t) {
                showLoading(false);
                btnRefresh.setVisibility(View.VISIBLE);
                btnRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData();
                    }
                });

                if (!NetUtil.isConnected(getContext())) {
                    showDialog("咦，好像没有网络啊~", "刷新", "知道了", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadData();
                            closeDialog();
                        }
                    });
                    // Outside touches and back can't close this dialog, so the user must choose
                    // retry or dismiss.
                    setTouchOutCancelDialog(false);
                    setBackCancelDialog(false);
                }
            }
        });
    }



    private void initMsgImage(final MainEntity.MainInfo info) {
        // The badge needs all three string fields to match; a null field would throw here.
        if (info.getIsshow().equals("1") && info.getUrl().equals("news") && info.getPrompt().equals("1")) {
            imgBobaoMsg.setVisibility(View.VISIBLE);
            imgBobaoMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    turnPage(info.getTitle(), info.getUrl());
                }
            });
            initAnimation();
        } else {
            imgBobaoMsg.setVisibility(View.GONE);
        }
    }

    private void setClickListener(View view, final MainEntity.MainInfo info) {
        // Fires turnPage on every ACTION_UP the view receives and returns false, so the view's
        // normal touch handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    turnPage(info.getTitle(), info.getUrl());
                }
                return false;
            }
        });
    }

    private void turnPage(String title, String url) {

        // AR is handled before the network check, so it opens offline; every other target needs a
        // connection.
        if (url.equals("ar_list")) {
            countEvent("sy_ar");
            goToAR(1, true);
            return;
        }

        if (NetUtil.isConnected(getContext())) {
            if (url.equals("news")) {
                countEvent("sy_xbb");
                goToBoBao(title);
            } else if (url.startsWith("http")) {
                countEvent("sy_dhc");
                goToDongHuaCheng(title, url);
            } else if (url.equals("discovery")) {
                countEvent("sy_fx");
                goToFaXian(title);
            }

        } else {
            showDialog("咦，好像没有网络啊~", null, "知道了");
        }

    }

    public void goToBoBao(String title) {
        Intent intent = new Intent();
        intent.setClass(this, BoBaoActivity.class);
        // Target screens read the extras under the keys "Title" and "URL".
        intent.putExtra("Title", title);
        startActivity(intent);
    }

    public void goToDongHuaCheng(String title, String url) {
        Intent intent = new Intent();
        intent.setClass(this, PlayJumpActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("Title", title);
        startActivity(intent);
    }

    public void goToFaXian(String title) {
        Intent intent = new Intent();
        intent.setClass(this, FaXianActivity.class);
        intent.putExtra("Title", title);
        startActivity(intent);
    }

    @OnClick(R.id.index_image_btn_setting)
    public void goToSetting() {
        // The flag stays set until onResume, so taps made before this screen comes back are
        // dropped.
        if (!isSettingClicked) {
            countEvent("sy_sz");
            isSettingClicked = true;
            Intent intent = new Intent();
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.index_image_btn_ar)
    public void goAR() {

        // The tab path passes 1 and this button passes 2 to goToAR.
        goToAR(2, true);

        countEvent("sy_sewm");

    }

    @OnClick(R.id.index_btn_changeNet)
    public void changeNet() {
        // Stores the opposite of the current flag; the label names the new setting, e.g. test
        // before means the formal label after.
        boolean isTest = SharePreHelper.getInstance(this).isTestNet();
        SharePreHelper.getInstance(this).changeToTestNet(!isTest);
        if (isTest) {
            btnChangeNet.setText("当前为: 正式环境(点击切换)");
        } else {
            btnChangeNet.setText("当前为: 测试环境(点击切换)");
        }
        initTestButton();
    }

    private void initAnimation() {
        // Rotates from -18° to 18° around a point 30% across the bottom edge, 600 ms each way,
        // reversing forever, so one full swing takes 1.2 s.
        RotateAnimation animation = new RotateAnimation(-18f, 18f,
                RotateAnimation.RELATIVE_TO_SELF, 0.3f, RotateAnimation.RELATIVE_TO_SELF, 1f);
        imgBobaoMsg.setAnimation(animation);
        animation.setDuration(600);
        animation.setRepeatMode(RotateAnimation.REVERSE);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        animation.startNow();
    }

    private void checkImageLoad() {
        // Re-requests all four tab images on each resume once a load has stored at least four
        // URLs.
        if (imageUrl != null && imageUrl.size() > 3) {
            ImageHelper.getInstant(getApplication()).showImage(imageUrl.get(0), imgTabA, 0);
            ImageHelper.getInstant(getApplication()).showImage(imageUrl.get(1), imgTabB, 0);
            ImageHelper.getInstant(getApplication()).showImage(imageUrl.get(2), imgTabC, 0);
            ImageHelper.getInstant(getApplication()).showImage(imageUrl.get(3), imgTabD, 0);
        }
    }

    @Override
    protected void onPause() {
        // Unity is paused only while visible, matching the resume check in onResume.
        if (mUnityPlayer.getVisibility() == View.VISIBLE)
            mUnityPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-enables the settings button after returning from any screen.
        isSettingClicked = false;

        if (isARClicked) {
            showLoading(false);
            isARClicked = false;
        }

        if (mUnityPlayer.getVisibility() == View.VISIBLE)
            mUnityPlayer.resume();
        super.onResume();
        checkImageLoad();
    }

    public void finishCurrent() {
        VersionChecker.getInstant(getContext()).onDestroy();
        RestHandler.remove();
        // finish() below also clears the running flag.
        this.finish();
    }


    @Override
    public void finish() {
        VersionChecker.getInstant(getContext()).onDestroy();
        RestHandler.remove();
        // Clearing the flag lets a later instance set itself up; the duplicate path in initUI
        // calls super.finish() so it skips this.
        ARApplication.isMainActivityRunning = false;
        super.finish();
    }

    protected void onDestroy() {
        // Only the running instance made the Unity player; a second one leaves everything to it.
        if (mUnityPlayer == null) {
            super.onDestroy();
            return;
        }
        // quitUnity closes dialogs, frees the frames, quits Unity and ends the process.
        ARApplication.isMainActivityRunning = false;
        VersionChecker.getInstant(getContext()).onDestroy();
        RestHandler.remove();
        EventBus.getDefault().unregister(this);
        quitUnity();
        ScreenShotListenManager.getInstance(this).stopListen();
        super.onDestroy();
    }

    private void showAR(boolean show) {

        if (show) {
            mUnityPlayer.setVisibility(View.VISIBLE);
        } else {
            // Hiding hands focus back to the player view.
            mUnityPlayer.setVisibility(View.GONE);
            mUnityPlayer.requestFocus();
        }
    }

    private void initUnityPlayer() {
        // The window pixel format is set before the player is created.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.requestFocus();
        loadingView = View.inflate(this, R.layout.unity_loading, null);
        // As a child of the player, the loading view is drawn over the Unity output until
        // hideLoading hides it.
        mUnityPlayer.addView(loadingView);
        ViewGroup customRoot = (ViewGroup) getCustView();
        customRoot.addView(mUnityPlayer);

        initAnimationView();
    }

    private void initAnimationView() {
        // The list must exist before startAnimation, because the loader thread captures this
        // reference.
        listBmp = new ArrayList<>();
        imageAnime = (ImageView) loadingView.findViewById(R.id.unity_loading_imageView);
        animationDrawable = new AnimationDrawable();
        imageAnime.setImageDrawable(animationDrawable);
        animationDrawable.setOneShot(false);
        animationDrawable.stop();
        startAnimation();
    }

    private void startAnimation() {
        // Captured so the thread can compare it with the current field and detect replacement by
        // recycleBimap.
        final List<Bitmap> frames = listBmp;
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < animeRes.length; i++) {
                    Bitmap bmp = ImageHelper.getInstant(getContext()).getBitmap(animeRes[i]);
                    Drawable drawable = new BitmapDrawable(bmp);
                    // The bitmaps are kept so that recycleBimap can free them once loading is
                    // hidden. It then replaces the list: a frame decoded after that is freed here
                    // and none is sent.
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
                // Only reached if no frame was dropped; otherwise the early return skips the
                // start.
                handler.sendEmptyMessage(MSG_START_ANIME);
            }
        }.start();
    }

    /**
     * Created while the activity is constructed, so it uses the main looper; messages arrive in
     * order, so start always follows the last added frame.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ADD_FRAME) {
                Drawable drawable = (Drawable) msg.obj;
                if (drawable != null) {
                    animationDrawable.addFrame(drawable, 200);
                }
            } else if (msg.what == MSG_START_ANIME) {
                animationDrawable.start();
            }
        }
    };

    /**
     * 隐藏AR界面
     */
    public void hideWindow() {
        System.out.println("---------hideWindow");
        // Moves the hide onto the UI thread, as view changes need.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAR(false);
            }
        });
    }

    /**
     * 关闭loading动画
     */
    public void hideLoading() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is hidden first, then the frames are freed, then the player itself is
                // hidden.
                loadingView.setVisibility(View.GONE);
                recycleBimap();
                showAR(false);
            }
        });
    }


    /**
     * 更新媒体库并刷新
     *
     * @param file
     */
    public void updateMedia(File file, boolean isImage) {
        // Builds a media row from literal column names; the MIME type is a wildcard for image or
        // video.
        ContentValues values = new ContentValues();
        values.put("title", "title");
        values.put("_display_name", file.getName());
        values.put("datetaken", System.currentTimeMillis());
        if (isImage)
            values.put("mime_type", "image/*");
        else
            values.put("mime_type", "video/*");

        values.put("orientation", 0);
        values.put("_data", file.getAbsolutePath());
        try {
            // An insert failure is only printed; the scan broadcast below is sent either way.
            Uri uri = getContentResolver().insert(isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.parse("file://" + file.getAbsolutePath()));
        sendBroadcast(intent);
    }

    public void scanMeidaFromDir(final String dir) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                File file = new File(dir);
                if (file.exists()) {
                    // From KITKAT up only a scan broadcast is sent; older versions insert a row
                    // through updateMedia.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        intent.setData(Uri.parse("file://" + file.getAbsolutePath()));
                        sendBroadcast(intent);
                    } else {
                        boolean isImage = true;
                        // The suffix check has no dot, so "clip.mp4" and also "namemp4" count as
                        // video; everything else counts as an image.
                        if (file.getName().endsWith("mp4") || file.getName().endsWith("3gp") ||
                                file.getName().endsWith("avi")) {
                            isImage = false;
                        } else {
                            isImage = true;
                        }
                        updateMedia(file, isImage);
                    }
                }
            }
        });
    }

    /**
     * 分享
     *
     * @param imagePath
     */
    public void shareToWXPYQ(final String imagePath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each of the four share methods sends the same content and differs only in the
                // call and number passed at the end.
                ShareUtil.ShareInfo info = new ShareUtil.ShareInfo();
                info.setUrl("http://share.example/mfh/");
                info.setPic(null);
                info.setLocalImagePath(imagePath);
                info.setImageContent(true);
                info.setText("手掌中的动物世界，3D互动，中英双语，你也快来下载吧。");
                ShareUtil.getInstant(getContext()).shareWX(2, info);
            }
        });

    }


    public void shareToWXHY(final String imagePath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ShareUtil.ShareInfo info = new ShareUtil.ShareInfo();
                info.setUrl("http://share.example/mfh/");
                info.setPic(null);
                info.setLocalImagePath(imagePath);
                info.setImageContent(true);
                info.setText("手掌中的动物世界，3D互动，中英双语，你也快来下载吧。");
                ShareUtil.getInstant(getContext()).shareWX(1, info);
            }
        });
    }


    public void shareToQQ(final String imagePath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ShareUtil.ShareInfo info = new ShareUtil.ShareInfo();
                info.setUrl("http://share.example/mfh/");
                info.setPic(null);
                info.setLocalImagePath(imagePath);
                info.setImageContent(true);
                info.setText("手掌中的动物世界，3D互动，中英双语，你也快来下载吧。");
                ShareUtil.getInstant(getContext()).shareQQ(1, info);
            }
        });
    }

    public void shareToQZone(final String imagePath) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ShareUtil.ShareInfo info = new ShareUtil.ShareInfo();
                info.setUrl("http://share.example/mfh/");
                info.setPic(null);
                info.setLocalImagePath(imagePath);
                info.setImageContent(true);
                info.setText("手掌中的动物世界，3D互动，中英双语，你也快来下载吧。");
                ShareUtil.getInstant(getContext()).shareQQ(2, info);
            }
        });
    }


    public void countEvent(String key) {
        // Records a MobclickAgent event under the given key; the tab and button handlers above use
        // keys starting with "sy_".
        MobclickAgent.onEvent(this, key);
    }



    public void requestPermissionCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The camera request is posted to the UI thread, while requestPermissionRecord
                // calls on whatever thread invokes it.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            }
        });
    }

    public void requestPermissionRecord() {
        System.out.println("---------requestPermissionRecord");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    }

    public void startFeedBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(getContext(), SettingActivity.class);
                // This extra tells SettingActivity the call came through this path.
                intent.putExtra("isFromUnityAndGoFeedBack", true);
                startActivity(intent);
            }
        });
    }

    public void resetTimer() {
        // Restarts the rest timer first started in initUI.
        RestHandler.timeToRest();
    }

    //释放占用的内存
    private void recycleBimap() {
        try {
            if (imageAnime != null) {
                // The drawable is detached before recycling, so the view never draws a recycled
                // bitmap.
                imageAnime.setImageDrawable(null);
                if (animationDrawable != null) {
                    animationDrawable.setCallback(null);
                }
                if (listBmp != null) {
                    synchronized (listBmp) {
                        for (Bitmap bmp : listBmp) {
                            if (bmp != null && !bmp.isRecycled())
                                bmp.recycle();
                        }
                        listBmp.clear();
                        // A fresh list replaces the old one, so the loader thread's identity check
                        // sees the change and frees any later frame itself.
                        listBmp = new ArrayList<>();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void quitUnity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dialogs and frames are released before Unity quits, since the process ends right
                // after.
                closeDialog();
                closeSleepDialog();
                recycleBimap();
                if (mUnityPlayer != null)
                    mUnityPlayer.quit();

                // System.exit ends the process here, before killProcess is reached.
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration and focus changes go to Unity only while it is visible.
        if (mUnityPlayer.getVisibility() == View.VISIBLE)
            mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer.getVisibility() == View.VISIBLE)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    //**************事件监听*********************

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multi-key events go straight to Unity, bypassing normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back asks to exit while Unity is hidden or still loading; otherwise back is
                // passed to Unity like other keys.
                if (mUnityPlayer.getVisibility() != View.VISIBLE || loadingView.getVisibility() == View.VISIBLE) {
                    showDialog("确定要退出程序吗?", "确定", "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeDialog();
                            finish();
                        }
                    });
                    return false;
                }
                break;
            default:
                break;
        }
        // Any key not consumed by the exit dialog is passed to Unity.
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up, touch and generic motion events are all handed to Unity, whose result becomes
        // the return value.
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

}
