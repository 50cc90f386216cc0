/*
 * Drives a landscape settings screen with four page views in a ViewPager, each paired by list
 * index with a CheckBox tab. Checking a tab moves the pager, and swiping the pager checks the
 * matching tab. Intent extras choose the opening tab and may carry a screenshot path. That
 * screenshot is decoded and rewritten as a compressed temp JPEG for the feedback page, and an
 * album pick returned through onActivityResult follows the same route. Other buttons show and
 * clear the image cache and run a version check that can start an app update. The temp image and
 * share dialog are cleaned up in both finish and onDestroy.
 */
package com.belvivia.ar.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.BaseLandscapeActivity;
import com.belvivia.ar.common.CommonUtil;
import com.belvivia.ar.common.Constant;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.common.ShareScanDialog;
import com.belvivia.ar.common.ToastUtil;
import com.belvivia.ar.common.VersionChecker;
import com.belvivia.ar.main.adapter.PageViewAdapter;
import com.belvivia.ar.main.views.SettingAboutUsView;
import com.belvivia.ar.main.views.SettingFeedbackView;
import com.belvivia.ar.main.views.SettingRestTimeView;
import com.belvivia.ar.main.views.SettingShareView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseLandscapeActivity {

    /**
     * Request code that onActivityResult matches before treating the returned data as a picked
     * album image.
     */
    public static final int PHOTO_REQUEST_ALBUM = 2;    //相册

    /**
     * Tab CheckBoxes kept in the same order as the listView pages, so a box's list index is also
     * its page index.
     */
    private List<CheckBox> listCheckBox;
    private List<View> listView;
    private ShareScanDialog dialog;
    private SettingShareView shareView;
    private SettingFeedbackView feedbackView;

    /**
     * True while a server version check or its update dialog is pending, so a second tap does
     * nothing. It is cleared on failure, on an up-to-date reply, or when the dialog is dismissed.
     */
    private boolean isChecking = false;
    /**
     * Set once the user accepts a download, so that finish and onDestroy release the
     * VersionChecker.
     */
    private boolean isUpdate = false;

    /**
     * Both values come from the launching intent and are re-read in onNewIntent. A non-null
     * screenshot path takes precedence over the flag and opens the feedback tab.
     */
    private boolean isFromUnityAndGoFeedBack=false;
    private String screenShotImagePath=null;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_setting;
    }

    @BindView(R.id.setting_viewPager)
    ViewPager viewPager;
    @BindView(R.id.setting_btnRestTime)
    CheckBox btnRestTime;
    @BindView(R.id.setting_btnFeedback)
    CheckBox btnFeedback;
    @BindView(R.id.setting_btnAbout)
    CheckBox btnAbout;
    @BindView(R.id.setting_btnShare)
    CheckBox btnShare;
    @BindView(R.id.setting_btnClean)
    View btnClean;
    @BindView(R.id.setting_btnCheckUpdate)
    View btnCheckUpdate;
    @BindView(R.id.setting_txtCache)
    TextView txtCache;
    @BindView(R.id.setting_txtVer)
    TextView txtVersion;

    @Override
    protected void initUI() {
        getWindow().setBackgroundDrawable(null);
        setNavTitle("设置");
        showScanButton(true);
        // The extras are read before the init calls, because initViewPager decodes the screenshot
        // path and initCheckBox picks the starting tab from both values.
        isFromUnityAndGoFeedBack=getIntent().getBooleanExtra("isFromUnityAndGoFeedBack",false);
        screenShotImagePath=getIntent().getStringExtra("screenShotImagePath");

        // initViewPager must run before initCheckBox: the first setChecked there fires the check
        // listener, which reads listView and moves viewPager.
        initViewPager();
        initCheckBox();
        initButton();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        isFromUnityAndGoFeedBack=intent.getBooleanExtra("isFromUnityAndGoFeedBack",false);
        screenShotImagePath=intent.getStringExtra("screenShotImagePath");

        if(!isFromUnityAndGoFeedBack)
        {
            btnShare.setChecked(true);
            showScanButton(true);

        }else{
            btnFeedback.setChecked(true);
            showScanButton(false);

        }

        // Example: with the flag false and a path present, share is checked first and then
        // feedback. Checking feedback unchecks share through the tab listener, leaving feedback
        // selected with the scan button hidden.
        if(screenShotImagePath!=null) {
            btnFeedback.setChecked(true);
            showScanButton(false);
        }

        System.out.println("----------screenShotImagePath = "+screenShotImagePath);
        initFeedBackImage();
    }

    /**
     * Builds the four pages in the order that matches listCheckBox. The share dialog is created
     * here because the share page takes it, and finish and onDestroy later close it.
     */
    private void initViewPager() {
        listView = new ArrayList<>();

        dialog = new ShareScanDialog(this);
        SettingRestTimeView restTimeView = new SettingRestTimeView(this);
        feedbackView = new SettingFeedbackView(this);
        SettingAboutUsView aboutUsView = new SettingAboutUsView(this);
        shareView = new SettingShareView(this, dialog);
        listView.add(restTimeView.getView());
        listView.add(feedbackView.getView());
        listView.add(aboutUsView.getView());
        listView.add(shareView.getView());
        // Called only after feedbackView exists, since saving the screenshot ends with
        // feedbackView.setLocalImage.
        initFeedBackImage();

        PageViewAdapter adapter = new PageViewAdapter(listView);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping checks only the box whose index equals the new page and unchecks the
                // rest. The resulting check event asks the pager for the page it already shows.
                for (int i = 0; i < listCheckBox.size(); i++) {
                    CheckBox cb = listCheckBox.get(i);
                    cb.setChecked(i == position);
                }
            }
        });
    }

    /**
     * Loads the screenshot file, if present, into a Bitmap and passes it to setScreenShotImage,
     * which saves it as the feedback temp image. I/O or decode errors are printed and otherwise
     * ignored.
     */
    private void initFeedBackImage()
    {
        try
        {
            if(screenShotImagePath!=null) {
                    File file = new File(screenShotImagePath);
                    if (file.exists()) {
                        FileInputStream inputStream = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        setScreenShotImage(bitmap);

                        // decodeStream returns null for undecodable data, and setScreenShotImage
                        // may already have recycled the bitmap, so both cases are checked before
                        // recycling.
                        if(bitmap!=null&&!bitmap.isRecycled())
                        {
                            bitmap.recycle();
                        }
                    }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    public void showDial(String strMsg, String confirmText, String cancelText) {
        showDialog(strMsg, confirmText, cancelText);
    }

    /**
     * 初始化按钮
     */
    private void initButton() {
        // Compares the installed version code, as text, with a newer code saved earlier. An empty
        // or equal saved code shows "V" plus the version name. A different saved code longer than
        // two characters shows the new-version notice; otherwise the label keeps its layout text.
        // Example: current 12 with saved 105 shows the notice, but saved 15 changes nothing.
        String verCur = "" + CommonUtil.getAppVersionCode(getContext());
        String verNew = SharePreHelper.getInstance(getContext()).getNewVerCode();
        if (verNew.equals("") || verCur.equals(verNew)) {
            //无更新信息
            txtVersion.setText("V" + CommonUtil.getAppVersionName(getContext()));
        } else {
            if (verNew.length() > 2) {
                txtVersion.setText("有新版本");
            }
        }

        // Shows the current image cache size in human-readable units.
        String strCache = Formatter.formatFileSize(this, ImageHelper.getInstant(getApplication()).getImgCacheSize());
        txtCache.setText(strCache);

        btnClean.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acting only on ACTION_UP makes one tap clear the cache once. Returning false
                // leaves the event to the view's normal handling, such as pressed state and
                // clicks.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ToastUtil.show(getContext(), "清除成功！");
                    // The label is reset to zero before the cache is cleared, and the cache is not
                    // re-measured.
                    txtCache.setText("0.00 B");
                    ImageHelper.getInstant(getApplication()).clearImgCache();
                }
                return false;
            }
        });

        btnCheckUpdate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Runs on finger-up unless a check is already pending. The saved code is re-read
                // because it may have changed since initButton ran.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && !isChecking) {
                    String verCur = "" + CommonUtil.getAppVersionCode(getContext());
                    String verNew = SharePreHelper.getInstance(getContext()).getNewVerCode();
                    // An empty or equal saved code means no update is known yet, so the server is
                    // asked. Otherwise updateApp starts at once with the known newer version.
                    if (verNew.equals("") || verCur.equals(verNew)) {
                        //无更新信息
                        isChecking = true;
                        ToastUtil.show(getContext(), "正在检查更新，请稍后~");
                        VersionChecker.getInstant(getContext()).checkNewVer(new VersionChecker.OnCheckUpdateListener() {
                            @Override
                            public void onCheckSuccess(int curVersion, int serVersion, boolean forceUpdate, String info) {
                                // Only a strictly higher server code offers the update; an equal
                                // or lower code reports the app as current.
                                if (curVersion < serVersion) {
                                    //可以更新
                                    showDialog("发现新版本,是否马上下载?", "下载", "取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            closeDialog();
                                            ToastUtil.show(getContext(), "正在下载请稍后~");
                                            isUpdate = true;
                                            updateApp(false);
                                        }
                                    });
                                    // The dismiss listener keeps isChecking true while the update
                                    // dialog is up and releases it when the dialog closes.
                                    setOnDialogDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            isChecking = false;
                                        }
                                    });
                                    setDialogHint(info);
                                } else {
                                    //当前已是最新版本
                                    ToastUtil.show(getContext(), "当前已是最新版本~");
                                    isChecking = false;
                                }
                            }

                            @Override
                            public void onCheckFail(Throwable error) {
                                // Resetting isChecking lets the user retry after a network
                                // failure.
                                isChecking = false;
                                ToastUtil.show(getContext(), "检查版本失败，请先检查网络连接~");
                            }
                        });
                    } else {
                        //有更新信息
                        updateApp(false);
                    }
                }
                return false;
            }
        });
    }

    /**
     * The order here must match listView, since a box's index is passed to setCurrentItem.
     * Listeners are attached before the first setChecked, so the starting tab also moves the
     * pager.
     */
    private void initCheckBox() {
        listCheckBox = new ArrayList<>();
        listCheckBox.add(btnRestTime);
        listCheckBox.add(btnFeedback);
        listCheckBox.add(btnAbout);
        listCheckBox.add(btnShare);

        setCheckListener(btnRestTime);
        setCheckListener(btnFeedback);
        setCheckListener(btnAbout);
        setCheckListener(btnShare);

        if(!isFromUnityAndGoFeedBack)
        {
            btnShare.setChecked(true);
            showScanButton(true);

        }else{
            btnFeedback.setChecked(true);
            showScanButton(false);

        }

        // A screenshot path overrides the flag and forces the feedback tab, which is the page that
        // receives the image.
        if(screenShotImagePath!=null) {
            btnFeedback.setChecked(true);
            showScanButton(false);
        }
    }

    /**
     * Makes the four boxes behave like a radio group tied to the pager.
     */
    private void setCheckListener(final CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                // Only a check event acts. Unchecking the other boxes fires their listeners with
                // false, and those listeners do nothing, so no loop arises.
                if (isCheck) {
                    for (CheckBox cb : listCheckBox) {
                        if (cb != checkBox) {
                            cb.setChecked(false);
                        } else {
                            int index = listCheckBox.indexOf(cb);
                            // The bounds check skips paging if a box has no matching page.
                            if (index >= 0 && index < listView.size()) {
                                viewPager.setCurrentItem(index);
                            }
                        }
                    }
                }
            }
        });

        //点击已选中的项时保持选中状态
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox click toggles the box before onClick runs, so tapping the selected
                // tab would otherwise leave nothing selected. Re-checking restores the selection
                // and fires the page move again.
                checkBox.setChecked(true);
            }
        });
    }

    /**
     * Removes the temp feedback image so the saved screenshot does not outlast this screen; a
     * missing file is skipped.
     */
    private void deleteTempImage() {
        File fImage = new File(Constant.FEEDBACK_TEMP_IMAGE_PATH);
        if (fImage.exists()) {
            fImage.delete();
        }
    }

    /**
     * The same cleanup is repeated in onDestroy, because the system can destroy the activity
     * without finish being called.
     */
    @Override
    public void finish() {
        deleteTempImage();
        if (isUpdate) {
            VersionChecker.getInstant(getContext()).onDestroy();
        }
        if (dialog != null) {
            dialog.close();
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shareView != null) {
            // Resets the share page's click state each time this screen returns to the foreground.
            shareView.setShareBtnClick(false);
        }
    }

    @Override
    protected void onDestroy() {
        deleteTempImage();
        if (isUpdate) {
            VersionChecker.getInstant(getContext()).onDestroy();
        }
        if (dialog != null) {
            dialog.close();
        }
        super.onDestroy();
    }

    //设置截屏
    private void setScreenShotImage(Bitmap bitmap) {
        try {
            if (null != bitmap) {
                File fImage = new File(Constant.FEEDBACK_TEMP_IMAGE_PATH);
                if (!fImage.getParentFile().exists()) {
                    fImage.getParentFile().mkdirs();
                }
                if (fImage.exists()) {
                    fImage.delete();
                }
                fImage.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(fImage);
                // JPEG quality 20 on the 0 to 100 scale keeps the attachment small at the cost of
                // detail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outputStream);
                outputStream.close();
                feedbackView.setLocalImage();

                if(bitmap!=null&&!bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            } else {
                ToastUtil.show(getContext(), "无法获取相册图片");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case PHOTO_REQUEST_ALBUM:
                        Bitmap bitmap = null;
                        if (null != data) {
                            InputStream inputStream = getContentResolver().openInputStream(data.getData());
                            // Rejects images over 2*1024*1024 = 2,097,152 bytes before decoding
                            // them. The size is the picture's own length: available() only tells
                            // what can be read without blocking.
                            AssetFileDescriptor pictureFile = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                            long pictureSize = pictureFile.getLength();
                            pictureFile.close();
                            // Example: a 3,000,000-byte photo is over the limit, so the open
                            // stream is closed and the 2 MB notice is shown without decoding.
                            if(pictureSize>2*1024*1024) {
                                inputStream.close();
                                ToastUtil.show(getContext(), "图片不能超过2M");
                                return;
                            }

                            bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                        }
                        setScreenShotImage(bitmap);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(getContext(), "无法获取相册图片");
        }
    }
}
