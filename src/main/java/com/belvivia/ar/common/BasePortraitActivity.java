/*
 * Builds a portrait screen from a shared navigation bar stacked above a layout each subclass
 * supplies, then gives subclasses helpers for dialogs, analytics and launching the Unity AR view.
 * onCreate assembles the views, binds them, creates the four dialogs and wires the back and scan
 * buttons before it calls initUI, so subclasses can use every helper from initUI on. goToAR checks
 * camera and microphone permission, asks for it when missing, and resumes through
 * onRequestPermissionsResult with the remembered target. finish and onDestroy both close the
 * dialogs and the loading indicator so that none outlive the activity.
 */
package com.belvivia.ar.common;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belvivia.ar.R;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;

public abstract class BasePortraitActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult, so only the camera and microphone
     * request started by goToAR goes on to AR.
     */
    private static final int PERMISSION_REQUEST_CODE = 12321;

    private LinearLayout mainLayout;
    private View navigationBar;
    private View custView;

    private View btnBack;
    private TextView navTitle;
    private View btnScan;

    /**
     * Target from the last goToAR call, kept so that a granted permission request can resume with
     * it. 2 starts a QR scan and any other value opens card-pack selection.
     */
    private int targetAR = 0;
    /**
     * Set once AR is launched; it blocks repeat launches until onResume clears it and hides the
     * loading indicator.
     */
    private boolean isARClicked = false;

    private AppDialog dialog;
    private SleepDialog sleepDialog;
    private LoadingDialog loadingDialog;
    private ScreenShotDialog screenShotDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);


        navigationBar = View.inflate(this, R.layout.nav_layout_portrait, null);

        navTitle = (TextView) navigationBar.findViewById(R.id.nav_port_txtTitle);

        btnBack = navigationBar.findViewById(R.id.nav_port_btnBack);
        btnScan = navigationBar.findViewById(R.id.nav_port_btnScan);

        mainLayout.addView(navigationBar);


        // The subclass layout fills the space under the nav bar. getLayoutID is called here,
        // before the subclass's initUI, so it must not depend on state that initUI sets.
        custView = View.inflate(this, getLayoutID(), null);
        custView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mainLayout.addView(custView);


        setContentView(mainLayout);

        // Binding after setContentView lets subclass bound fields find views in both the nav bar
        // and the subclass layout.
        ButterKnife.bind(this);

        initDialog();
        initButtonClickEvent();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);

        RestHandler.sendUpdatePageMsg(this);

        // If an AR launch was recorded, the loading indicator is hidden and the launch guard is
        // reset so that goToAR can launch again.
        if (isARClicked) {
            showLoading(false);
            isARClicked = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    protected boolean checkPermission() {
        return CommonUtil.selfPermissionGranted(this, Manifest.permission.CAMERA) && CommonUtil.selfPermissionGranted(this, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * With checkPermission false, the permission test is skipped and AR starts at once. With true,
     * a missing camera or microphone permission triggers a system request instead, and the outcome
     * arrives in onRequestPermissionsResult. Example: the scan button calls goToAR(2, true); if
     * both permissions are granted, Unity's Main object gets StartScanWithDefault, a ShowAR event
     * is posted and this activity finishes.
     */
    protected void goToAR(int target, boolean checkPermission) {
        targetAR = target;
        boolean canGo = false;
        if (checkPermission) {
            canGo = checkPermission();
        } else {
            if (!checkPermission) {
                canGo = true;
            }
        }

        if (canGo) {
            if (!isARClicked) {
                // target 2: scan QR code
                if (target == 2) {
                    UnityPlayer.UnitySendMessage("Main", "StartScanWithDefault", "");
                } else {
                    UnityPlayer.UnitySendMessage("Main", "SelectCardPack", "");
                }

                // The ShowAR string is posted on the default EventBus for whichever subscriber
                // shows the Unity view. finish() then closes this screen and its dialogs.
                EventBus.getDefault().post("ShowAR");
                isARClicked = true;
                finish();
            }
        } else {
            System.out.println("-----------requestPermissions");
            // Both permissions are requested together in this order, which
            // onRequestPermissionsResult relies on when it reads grantResults[0] and [1].
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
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
                // Logs the scan tap to analytics before asking for a QR-scan launch (target 2)
                // with the permission check.
                countEvent("xfs_sewm");
                goToAR(2, true);
            }
        });
    }

    protected void setLoadingDialogBackCancel(boolean yes) {
        if (loadingDialog != null) {
            loadingDialog.setBackCancel(yes);
        }
    }

    protected void showDialog(String strMsg, String confirmText, String cancelText) {
        dialog.show(strMsg, confirmText, cancelText);
    }

    protected void showScreenShotDialog(String imgPath, boolean isFromAR) {
        screenShotDialog.show(imgPath, isFromAR);
    }

    protected void showSleepDialog() {
        sleepDialog.show();
    }

    /**
     * Synchronized so that show and close calls from different threads don't interleave on the
     * loading dialog. false hides it, which finish and onDestroy rely on.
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

    protected void setOnBtnCloseClick(View.OnClickListener onCancleListener) {
        dialog.setOnBtnCloseClick(onCancleListener);
    }

    protected void setOnDialogCancleListener(View.OnClickListener onCancleListener) {
        if (dialog != null) {
            dialog.setOnCancelListener(onCancleListener);
        }
    }

    protected void setDialogHint(String msg) {
        dialog.setSmallMsg(msg);
    }

    /**
     * The confirm listener is set after show and only when it is non-null, so a null argument
     * keeps whatever listener the dialog already had.
     */
    protected void showDialog(String strMsg, String confirmText, String cancelText, View.OnClickListener onConfirmListener) {
        dialog.show(strMsg, confirmText, cancelText);

        if (onConfirmListener != null) {
            dialog.setOnConfirmListener(onConfirmListener);
        }
    }

    /**
     * The close helpers check for null, so finish or onDestroy can call them even if initDialog
     * never ran.
     */
    protected void closeDialog() {
        if (dialog != null) {
            dialog.close();
        }
    }

    protected void closeSleepDialog() {
        if (sleepDialog != null) {
            sleepDialog.close();
        }
    }

    protected void closeScreenShotDialog() {
        if (screenShotDialog != null) {
            screenShotDialog.close();
        }
    }


    public void setTouchOutCancelDialog(boolean canceledOnTouchOutside) {
        dialog.setTouchOutCancelDialog(canceledOnTouchOutside);
    }

    public void setBackCancelDialog(boolean cancelable) {
        dialog.setBackCancel(cancelable);
    }


    protected void showNavBar(boolean yes) {
        if (yes) {
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            navigationBar.setVisibility(View.GONE);
        }
    }

    protected void setNavTitle(String title) {
        navTitle.setText(title);
    }

    protected void showBackButton(boolean yes) {
        if (yes) {
            btnBack.setVisibility(View.VISIBLE);
        } else {
            btnBack.setVisibility(View.GONE);
        }
    }

    protected void showScanButton(boolean yes) {
        if (yes) {
            btnScan.setVisibility(View.VISIBLE);
        } else {
            btnScan.setVisibility(View.GONE);
        }
    }

    /**
     * The toast, dialogs and loading indicator are closed before super.finish so that none stay
     * tied to the finished activity. onDestroy repeats the same cleanup for exits that skip
     * finish.
     */
    @Override
    public void finish() {
        ToastUtil.toastRelease();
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
            // Needs at least two results, both granted. An empty array, as when the request is
            // interrupted, counts as refused. Example: grantResults {GRANTED, DENIED} gives false,
            // and only the toast shows.
            boolean permissionGranted = (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED);
            if (!permissionGranted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showLong(getContext(), "需要摄像机和录音的权限才能正常使用哦~");
                    }
                });
            }
            // Only a granted request goes on to AR; a refused one stays with the toast.
            if (permissionGranted) {
                // Passing true makes goToAR check both permissions again before launching.
                goToAR(targetAR, permissionGranted);
            }
        }
    }

    @Override
    protected void onDestroy() {
        ToastUtil.toastRelease();
        closeDialog();
        closeSleepDialog();
        closeScreenShotDialog();

        showLoading(false);

        super.onDestroy();
    }

    @Override
    public Resources getResources() {//禁止系统字体大小影响app
        // A fresh default Configuration resets settings including font scale on every call, so
        // text sizes stay fixed whatever the system setting is.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Returns the activity itself, for anonymous classes such as the Runnable in
     * onRequestPermissionsResult, where this refers to the inner object.
     */
    protected Context getContext() {
        return this;
    }

    protected abstract int getLayoutID();

    protected abstract void initUI();
}
