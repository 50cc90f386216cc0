/*
 * Builds the share panel and binds four share targets plus a scan button that opens the dialog
 * passed in. All share taps use one fixed ShareInfo set up in the constructor, and they share one
 * isShareBtnClick flag. That flag ignores further share taps until a 2-second handler callback or
 * setShareBtnClick clears it. When there is no network, a share tap shows the activity's dialog
 * instead of sharing.
 */
package com.belvivia.ar.main.views;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.belvivia.ar.R;
import com.belvivia.ar.common.NetUtil;
import com.belvivia.ar.common.ShareScanDialog;
import com.belvivia.ar.common.ShareUtil;
import com.belvivia.ar.main.activity.SettingActivity;

public class SettingShareView {

    private View rootView;
    private SettingActivity activity;
    private ShareScanDialog shareScanDialog;
    /**
     * Shared by all four share buttons, so a tap on any of them blocks the others too.
     */
    private boolean isShareBtnClick = false;
    private Handler handler = new Handler();
    private ShareUtil.ShareInfo shareInfo;

    public SettingShareView(SettingActivity activity,ShareScanDialog shareScanDialog){
        this.shareScanDialog = shareScanDialog;
        this.activity = activity;

        shareInfo = new ShareUtil.ShareInfo();
        shareInfo.setUrl("http://share.example/app/");
        shareInfo.setPic("http://img.example/allimg/share.png");
        shareInfo.setText("手掌中的动物世界，3D互动，中英双语，你也快来下载吧。");



        rootView = View.inflate(activity.getApplicationContext(),R.layout.setting_share,null);

        // The type value passed here picks the target: 1 and 2 call shareQQ with 1 and 2, and 3
        // and 4 call shareWX with 1 and 2.
        setClickListener(rootView.findViewById(R.id.setting_share_qq),1);
        setClickListener(rootView.findViewById(R.id.setting_share_qqzong),2);
        setClickListener(rootView.findViewById(R.id.setting_share_wx),3);
        setClickListener(rootView.findViewById(R.id.setting_share_wxpyq),4);

        ImageView btnScan = (ImageView) rootView.findViewById(R.id.setting_share_btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SettingShareView.this.shareScanDialog != null) {
                    SettingShareView.this.shareScanDialog.show(null);
                }
            }
        });
    }

    private void setClickListener(View view, final int type){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //防止快速点击两次
                if (!isShareBtnClick) {
                    isShareBtnClick = true;
                    // The flag clears 2000 ms after the tap on the main-thread handler, even if
                    // the share screen is still open or the network check failed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isShareBtnClick = false;
                        }
                    }, 2000);

                    // The no-network dialog still counts as a tap, so share buttons stay blocked
                    // for the same 2 seconds.
                    if(!NetUtil.isConnected(activity)){
                        activity.showDial("咦，好像没有网络啊~",null,"知道了");
                    }else {
                        if (type == 1) {
                            ShareUtil.getInstant(activity).shareQQ(1, shareInfo);
                        } else if (type == 2) {
                            ShareUtil.getInstant(activity).shareQQ(2, shareInfo);
                        } else if (type == 3) {
                            ShareUtil.getInstant(activity).shareWX(1, shareInfo);
                        } else if (type == 4) {
                            ShareUtil.getInstant(activity).shareWX(2, shareInfo);
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets the owning activity clear or set the debounce flag directly, without waiting for the
     * 2-second timer.
     */
    public void setShareBtnClick(boolean shareBtnClick) {
        isShareBtnClick = shareBtnClick;
    }

    public View getView(){
        return rootView;
    }

}
