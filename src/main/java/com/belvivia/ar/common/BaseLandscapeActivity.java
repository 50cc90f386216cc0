/*
 * Abstract base for full-screen landscape screens: onCreate stacks a navigation bar above the
 * subclass layout from getLayoutID(), binds views, creates four dialogs, wires the bar buttons and
 * then calls initUI(). onResume and onPause report page start and end to the analytics agent, and
 * finish() and onDestroy() close every dialog. goToAR checks camera and audio permissions,
 * requests them when missing, and onRequestPermissionsResult replays the saved target once both
 * are granted. updateApp downloads a new APK and offers to install it through the shared
 * AppDialog, storing the day of a cancel so the main screen does not prompt again that day.
 * getResources forces a default configuration so the font scale stays 1.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belvivia.ar.R;
import com.belvivia.ar.dongHuaCheng.activity.FullScreenActivity;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseLandscapeActivity  extends AppCompatActivity{
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the camera and audio request
     * made by goToAR.
     */
    private static final int PERMISSION_REQUEST_CODE = 12321;
    private AppDialog dialog;
    private LoadingDialog loadingDialog;
    private ScreenShotDialog screenShotDialog;
    private SleepDialog sleepDialog;
    private LinearLayout mainLayout;
    private View navigationBar;
    private TextView navTitle;
    private View custView;
    private View btnBack;
    private View btnClose;
    private View btnScan;
    private View btnHelp;
    /**
     * Saved by goToAR so a permission grant can replay the same request; 2 starts a scan, any
     * other value selects a card pack.
     */
    private int targetAR = 0;
    /**
     * Starts true so the first onResume hides the loading dialog and clears it; goToAR sends its
     * Unity messages only while it is false.
     */
    private boolean isARClicked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        navigationBar = View.inflate(this, R.layout.nav_layout_landscape, null);
        navTitle = (TextView)navigationBar.findViewById(R.id.nav_txtTitle);
        btnBack = navigationBar.findViewById(R.id.nav_btnBack);
        btnScan = navigationBar.findViewById(R.id.nav_btnScan);
        btnClose = navigationBar.findViewById(R.id.nav_btnClose);
        btnHelp = navigationBar.findViewById(R.id.nav_btnHelp);
        btnScan.setVisibility(View.GONE);
        btnClose.setVisibility(View.GONE);
        btnHelp.setVisibility(View.GONE);
        mainLayout.addView(navigationBar);
        // The subclass layout is added after the bar, so it fills the space below it in the
        // vertical layout.
        custView = View.inflate(this, getLayoutID(), null);
        custView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.addView(custView);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(mainLayout);

        // Binding runs after setContentView so subclass bound views resolve against mainLayout,
        // and initUI() runs last so subclasses find dialogs and bar buttons already set up.
        ButterKnife.bind(this);
        initDialog();
        initButtonClickEvent();
        initUI();
        getTargetSdkVersion();
    }

    private void getTargetSdkVersion() {
    }

    protected abstract int getLayoutID();
    protected abstract void initUI();
    protected View getRootView() {
        return mainLayout;
    }
    protected View getCustView() {
        return custView;
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
        RestHandler.sendUpdatePageMsg(this);
        // The loading dialog is hidden only on a resume that finds the flag set, which is the
        // first one after creation unless goToAR has already set it again.
        if (isARClicked) {
            showLoading(false);
            isARClicked = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    protected boolean checkPermission() {
        System.out.println("------------checkPermission()");
        return (CommonUtil.selfPermissionGranted(this, android.Manifest.permission.CAMERA) &&
                CommonUtil.selfPermissionGranted(this, android.Manifest.permission.RECORD_AUDIO));
    }
    /**
     * When checkPermission is false the request goes ahead without any check. Example: goToAR(2,
     * true) with camera granted but audio refused asks for both permissions, and a later grant
     * calls goToAR(2, true) again, which checks both once more.
     */
    protected void goToAR(int target, boolean checkPermission) {
        targetAR = target;
        boolean result = false;
        if (checkPermission) result = checkPermission();
        else {
            if (!checkPermission) {
                result = true;
            }
        }
        if (result) {
            //成功
            if (!isARClicked) {
                // Messages go to the Unity object "Main": target 2 calls StartScanWithDefault and
                // any other target calls SelectCardPack, each with an empty argument.
                if (target == 2) {
                    UnityPlayer.UnitySendMessage("Main", "StartScanWithDefault", "");
                } else {
                    UnityPlayer.UnitySendMessage("Main", "SelectCardPack", "");
                }
                EventBus.getDefault().post("ShowAR");
                // A class whose name contains "MainActivity" stays open; any other sets the flag
                // and finishes, and the flag then blocks further sends from this instance.
                if (!this.getClass().getName().contains("MainActivity")) {
                    isARClicked = true;
                    finish();
                }
            }
        } else {
            //失败
            System.out.println("-----------requestPermissions");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);

        }
    }

    protected void countEvent(String eventId) {
        MobclickAgent.onEvent(this, eventId);
    }

    private void initDialog() {
        dialog = new AppDialog(this);
        sleepDialog = new SleepDialog(this);
        loadingDialog = new LoadingDialog(this);
        screenShotDialog = new ScreenShotDialog(this);
    }

    private void initButtonClickEvent() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countEvent("xfs_sewm");
                goToAR(2, true);
            }
        });
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    protected void showDialog(String strMsg, String confirmText, String cancelText) {
        dialog.show(strMsg, confirmText, cancelText);
    }

    protected void showScreenShotDialog(String imgPath, boolean isFromAR) {
        screenShotDialog.show(imgPath, isFromAR);
    }
    /**
     * The dismiss listener is attached after show(), and resumes the video only when this
     * activity's class name contains FullScreenActivity, which the cast requires.
     */
    protected void showSleepDialog() {
        sleepDialog.show();
        sleepDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getContext().getClass().getName().contains("FullScreenActivity")) {
                    FullScreenActivity fullScreenActivity = (FullScreenActivity)getContext();
                    fullScreenActivity.startVideo();
                }
            }
        });
    }
    /**
     * true shows the loading dialog and false closes it; the method is synchronized on the
     * activity instance.
     */
    protected synchronized void showLoading(boolean yes) {
        if (yes) {
            loadingDialog.show();
        } else {
            loadingDialog.close();
        }
    }
    protected boolean isDialogShowing() {
        return dialog.isDialogShowing();
    }
    protected void setOnDialogDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }
    protected void setOnBtnCloseClick(View.OnClickListener onCancleListener){
    	dialog.setOnBtnCloseClick(onCancleListener);
    }
    protected void setDialogHint(String msg) {
        dialog.setSmallMsg(msg);
    }
    /** 有弹出框，同时有监听 */
    protected void showDialog(String strMsg, String confirmText, String cancelText, View.OnClickListener onConfirmListener) {
        dialog.show(strMsg, confirmText, cancelText);
        if (onConfirmListener != null) {
            dialog.setOnConfirmListener(onConfirmListener);
        }
    }
    protected void setOnDialogCancleListener(View.OnClickListener onCancleListener) {
        if (dialog != null) {
            dialog.setOnCancelListener(onCancleListener);
        }
    }

    protected void closeDialog() {
        if (dialog != null) {
            dialog.close();
        }
    }
    protected void closeScreenShotDialog() {
        if (screenShotDialog != null) {
            screenShotDialog.close();
        }
    }
    protected void closeSleepDialog() {
        if (sleepDialog != null) {
            sleepDialog.close();
        }
    }
    public void setTouchOutCancelDialog(boolean canceledOnTouchOutside){
    	dialog.setTouchOutCancelDialog(canceledOnTouchOutside);
    }
    public void setBackCancelDialog(boolean cancelable){
    	dialog.setBackCancel(cancelable);
    }

    /** 管理navigationBar */
    protected void showNavBar(boolean yes) {
        if (yes) {
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            navigationBar.setVisibility(View.GONE);
        }
    }
    /**
     * The title must be non-null; a two-character title gets a space in the middle, so "AB"
     * becomes "A B", and any other length is shown as given.
     */
    protected void setNavTitle(String title) {
        String text = title;
        if (title.length() == 2) {
            text = title.substring(0, 1) + " " + title.substring(1, 2);
        }
        navTitle.setText(text);
    }
    protected void showScanButton(boolean yes) {
        if (yes) {
            btnScan.setVisibility(View.VISIBLE);
        } else {
            btnScan.setVisibility(View.GONE);
        }
    }
    protected void showHelpButton(boolean yes) {
        if (yes) {
            btnHelp.setVisibility(View.VISIBLE);
        } else {
            btnHelp.setVisibility(View.GONE);
        }
    }
    protected void showBackButton(boolean yes) {
        if (yes) {
            btnBack.setVisibility(View.VISIBLE);
        } else {
            btnBack.setVisibility(View.GONE);
        }
    }
    /**
     * Close and back are kept mutually exclusive: showing one hides the other.
     */
    protected void showCloseButton(boolean yes) {
        if (yes) {
            btnClose.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE);
        } else {
            btnClose.setVisibility(View.GONE);
            btnBack.setVisibility(View.VISIBLE);
        }
    }

    /** app update */
    protected void updateApp(final boolean fromMain) {
        // Only the download-success callback acts; progress is just printed.
        VersionChecker.getInstant(getContext()).startUpdate(new VersionChecker.OnNewVerDownloadListener() {

            @Override
            public void onDownloading(long totalSize, long currentSize, int speed) {
                System.out.println("------------目前下载进度：" + currentSize + "/" + totalSize);
            }

            @Override
            public void onDownloadSuccess(boolean isForce, String info, final File apkFile,String newVerCode) {
                //清除文件夹多余文件,只保留最后一个下载的新安装包
                File versionDir = new File(Constant.NEW_APP_SAVE_PATH);
                // Every file in the save folder except the newly downloaded APK is deleted, so
                // only one package is kept.
                File[] allFiles = versionDir.listFiles();
                for( File dFile : allFiles){
                    if( !dFile.getName().equals(apkFile.getName())){
                        dFile.delete();
                    }
                }
                if( null != newVerCode && !newVerCode.equals("") ){
                    //缓存服务器返回的最新版本号
                    SharePreHelper.getInstance(BaseLandscapeActivity.this.getContext()).setNewVerCode(newVerCode);
                }

                // A forced update always prompts. Otherwise a call from the main screen prompts
                // only when a cancel day is stored and differs from today, so cancelling today
                // suppresses it there until the next day; calls from other screens always prompt.
                if( isForce ){
                    //强制更新
                    showInstallDialog(info,apkFile, true);
                }else{
                    String cancelDay = SharePreHelper.getInstance(BaseLandscapeActivity.this.getContext()).getCancelUpdateTime();
                    String curDay = CommonUtil.getCurrentDay();
                    if( fromMain ){
                        if( null != cancelDay && !cancelDay.equals(curDay)){
                            showInstallDialog(info,apkFile, false);
                        }
                    }else{
                        showInstallDialog(info,apkFile, false);
                    }
                }
            }
        });
    }

    /**
     * A forced update passes a null cancel label, which hides the cancel button; nothing happens
     * when the shared dialog is already showing, so it never replaces another message.
     */
    private void showInstallDialog(String info, final File apkFile, boolean force) {
        String cancleText = "取消";
        if(force){
            cancleText = null;
        }else{
            cancleText = "取消";
        }
        if(!isDialogShowing()){
            showDialog("发现新版本,无需下载即可安装", "确定", cancleText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                    CommonUtil.installNewVersion(getContext(), apkFile.getPath());
                }
            });
            // Cancel and close both record today's day, which updateApp compares for non-forced
            // prompts from the main screen.
            setOnDialogCancleListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //记录点击日期
                    String strDay = CommonUtil.getCurrentDay();
                    SharePreHelper.getInstance(getContext()).setCancelUpdateTime(strDay);
                    closeDialog();
                }
            });
            setOnBtnCloseClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 记录点击日期
                    String strDay = CommonUtil.getCurrentDay();
                    SharePreHelper.getInstance(getContext()).setCancelUpdateTime(strDay);
                    closeDialog();
                }
            });
            setDialogHint(info);
            // The back key cannot dismiss the install prompt, so only the buttons close it.
            setBackCancelDialog(false);
        }
    }

    @Override
    public void finish() {
        ToastUtil.toastRelease(); //销毁last Toast
        closeDialog();
        closeSleepDialog();
        closeScreenShotDialog();
        showLoading(false);
        super.finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean result = false;
            // Both entries must be granted. They arrive in request order, camera first and then
            // audio.
            if (grantResults.length > 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                }
            }

            if (!result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLong(getContext(), "需要摄像机和录音的权限才能正常使用哦~");
                    }
                });
            }
            // Only a granted request sends the saved target through goToAR again; a refused one
            // stays on this screen with the toast.
            if (result) {
                goToAR(targetAR, result);
            }
        }
    }
    @Override
    protected void onDestroy() {
        ToastUtil.toastRelease(); //销毁last Toast
        closeDialog();
        closeSleepDialog();
        closeScreenShotDialog();
        showLoading(false);
        super.onDestroy();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认fontScale = 1
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Lets anonymous listeners reach the activity, where this would name the listener.
     */
    protected Context getContext(){
        return this;
    }
}
