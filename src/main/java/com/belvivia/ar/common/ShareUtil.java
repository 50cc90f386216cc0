/*
 * Shares a link or an image to WeChat friends, WeChat Moments, QQ friends or QZone through
 * ShareSDK, logging one analytics event per attempt. Callers fill a ShareInfo, optionally register
 * an OnShareFinishListener, then call shareWX or shareQQ with a position number that picks the
 * target. Each branch builds ShareParams, checks that the needed client app is installed, attaches
 * a callback that shows a result toast and notifies the listener, and starts the share. One
 * instance per process holds the application context and the single listener, so the last listener
 * set receives every later callback.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belvivia.ar.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ShareUtil {
    private Context context;
    /**
     * Set when a share finds no QQ client; a QZone share looks the client up again.
     */
    private boolean isNoQQ = false;

    /**
     * Shared by all callers of the singleton and read when the callback fires, so a listener set
     * after a share started still gets that share's result.
     */
    private OnShareFinishListener onShareFinishListener;

    /**
     * The single instance, created on the first getInstant call and kept for the life of the
     * process.
     */
    private static ShareUtil shareUtil;

    private ShareUtil(Context context) {
        // Keeps the application context, so the process-wide instance holds no Activity; the
        // toasts and resources below use it.
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily creates the single instance under the class lock; the context passed on later calls
     * is ignored.
     */
    public static synchronized ShareUtil getInstant(Context context) {
        if (shareUtil == null) {
            shareUtil = new ShareUtil(context);
        }

        return shareUtil;
    }

    /**
     * 微信分享
     *
     * @param position 1为好友，2为朋友圈
     */
    public void shareWX(int position, ShareInfo shareArg) {
        // Any position other than 1 or 2 does nothing: no event, toast or callback.
        if (position == 1) {
            try {
                // The analytics event is recorded before the client check, so the count includes
                // shares stopped by a missing client.
                MobclickAgent.onEvent(context, "fx_wxhyfx");
                Platform.ShareParams weixinparams = new Platform.ShareParams();
                // Image source order: a non-empty remote URL wins, then a non-empty local file
                // path, else the launcher icon is decoded from resources. For example, an empty
                // pic with a local path set gives setImagePath, and both empty gives the icon
                // bitmap. ShareInfo starts both as empty strings, so the null checks only matter
                // when a setter was given null.
                if (shareArg.getPic() != null && !shareArg.getPic().equals("")) {
                    weixinparams.setImageUrl(shareArg.getPic());
                } else if (shareArg.getLocalImagePath() != null && !shareArg.getLocalImagePath().equals("")) {
                    weixinparams.setImagePath(shareArg.getLocalImagePath());
                } else {
                    weixinparams.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                }

                // The URL is set for both kinds of share; title and text are filled only for a web
                // page share.
                weixinparams.setUrl(shareArg.getUrl());
                // An image share sends only the picture; otherwise a web page card with title,
                // text and link is sent.
                if (shareArg.isImageContent()) {
                    weixinparams.setShareType(Platform.SHARE_IMAGE);
                } else {
                    // A null or empty title falls back to a fixed default string, so the card
                    // never has a blank title.
                    if (shareArg.getTitle() != null && !shareArg.getTitle().equals("")) {
                        weixinparams.setTitle(shareArg.getTitle());
                    } else {
                        weixinparams.setTitle("猫小帅AR");
                    }
                    weixinparams.setText(shareArg.getText());
                    weixinparams.setShareType(Platform.SHARE_WEBPAGE);
                }
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                // With no WeChat client installed only a toast is shown; no callback runs and the
                // finish listener is not called.
                if (!weixin.isClientValid()) {
                    ToastUtil.show(context, "请先安装微信客户端！");
                } else {
                    // All three outcomes call onFinish, so the listener runs once per share handed
                    // to the platform; a cancel shows no toast.
                    weixin.setPlatformActionListener(new PlatformActionListener() {

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            ToastUtil.show(context, "分享失败！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            ToastUtil.show(context, "分享成功！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }
                    });
                    weixin.share(weixinparams);
                }

            } catch (Exception e) {
                // An exception while building or starting the share shows the failure toast but
                // does not call the finish listener.
                e.printStackTrace();
                ToastUtil.show(context, "分享失败！");
            }
        } else if (position == 2) {
            try {
                // Moments branch: the same parameters as the friend branch, sent to the
                // WechatMoments platform.
                MobclickAgent.onEvent(context, "fx_pyqfx");
                Platform.ShareParams params = new Platform.ShareParams();
                if (shareArg.getPic() != null && !shareArg.getPic().equals("")) {
                    params.setImageUrl(shareArg.getPic());
                } else if (shareArg.getLocalImagePath() != null && !shareArg.getLocalImagePath().equals("")) {
                    params.setImagePath(shareArg.getLocalImagePath());
                } else {
                    params.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                }

                params.setUrl(shareArg.getUrl());
                if (shareArg.isImageContent()) {
                    params.setShareType(Platform.SHARE_IMAGE);
                } else {
                    if (shareArg.getTitle() != null && !shareArg.getTitle().equals("")) {
                        params.setTitle(shareArg.getTitle());
                    } else {
                        params.setTitle("猫小帅AR");
                    }
                    params.setText(shareArg.getText());
                    params.setShareType(Platform.SHARE_WEBPAGE);
                }

                // Moments has its own platform entry and client check but shows the same install
                // message.
                Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                if (!wechatMoments.isClientValid()) {
                    ToastUtil.show(context, "请先安装微信客户端！");
                } else {
                    wechatMoments.setPlatformActionListener(new PlatformActionListener() {

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            ToastUtil.show(context, "分享失败！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            ToastUtil.show(context, "分享成功！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }
                    });
                    wechatMoments.share(params);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(context, "分享失败！");
            }
        }
    }

    /**
     * QQ分享
     *
     * @param position 1为好友，2为QQ空间
     */
    public void shareQQ(int position, ShareInfo shareArg) {
        // QQ numbers the other way round: 2 is QZone and 1 is friends; other values do nothing.
        if (position == 2) {
            try {
                MobclickAgent.onEvent(context, "fx_qqkjfx");
                Platform.ShareParams qZoneParams = new Platform.ShareParams();

                if (shareArg.getPic() != null && !shareArg.getPic().equals("")) {
                    qZoneParams.setImageUrl(shareArg.getPic());
                } else if (shareArg.getLocalImagePath() != null && !shareArg.getLocalImagePath().equals("")) {
                    qZoneParams.setImagePath(shareArg.getLocalImagePath());
                } else {
                    qZoneParams.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                }
                // QZone gets a site name and site URL on every share; for a web page share the
                // share URL also becomes the title link.
                qZoneParams.setSite("猫小帅AR");
                qZoneParams.setSiteUrl(shareArg.getUrl());
                if (shareArg.isImageContent()) {
                    qZoneParams.setShareType(Platform.SHARE_IMAGE);
                } else {
                    if (shareArg.getTitle() != null && !shareArg.getTitle().equals("")) {
                        qZoneParams.setTitle(shareArg.getTitle());
                    } else {
                        qZoneParams.setTitle("猫小帅AR");
                    }
                    qZoneParams.setTitleUrl(shareArg.getUrl());
                    qZoneParams.setText(shareArg.getText());
                    qZoneParams.setShareType(Platform.SHARE_WEBPAGE);
                }

                Platform qZone = ShareSDK.getPlatform(QZone.NAME);

                // QZone has no client check of its own. It relies on the QQ client, looked up
                // again each time, so a QQ installed since the last share counts.
                isNoQQ = !ShareSDK.getPlatform(QQ.NAME).isClientValid();
                if (isNoQQ) {
                    ToastUtil.show(context, "请先安装QQ客户端！");
                } else {
                    // Same callback as the WeChat branches: a toast on error or completion, and
                    // onFinish on all three outcomes.
                    qZone.setPlatformActionListener(new PlatformActionListener() {

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            ToastUtil.show(context, "分享失败！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            ToastUtil.show(context, "分享成功！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }
                    });
                    qZone.share(qZoneParams);
                }

            } catch (Exception e) {
                // As in the WeChat branches, an exception shows the failure toast without calling
                // the listener.
                e.printStackTrace();
                ToastUtil.show(context, "分享失败！");
            }

        } else if (position == 1) {
            try {
                MobclickAgent.onEvent(context, "fx_qqfx");
                Platform.ShareParams qqparams = new Platform.ShareParams();
                if (shareArg.getPic() != null && !shareArg.getPic().equals("")) {
                    qqparams.setImageUrl(shareArg.getPic());
                } else if (shareArg.getLocalImagePath() != null && !shareArg.getLocalImagePath().equals("")) {
                    qqparams.setImagePath(shareArg.getLocalImagePath());
                } else {
                    qqparams.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                }
                // QQ friends get the site URL but no site name; for a web page share the title
                // links to the same URL.
                qqparams.setSiteUrl(shareArg.getUrl());
                if (shareArg.isImageContent()) {
                    qqparams.setShareType(Platform.SHARE_IMAGE);
                } else {
                    if (shareArg.getTitle() != null && !shareArg.getTitle().equals("")) {
                        qqparams.setTitle(shareArg.getTitle());
                    } else {
                        qqparams.setTitle("猫小帅AR");
                    }
                    qqparams.setTitleUrl(shareArg.getUrl());
                    qqparams.setText(shareArg.getText());
                    qqparams.setShareType(Platform.SHARE_WEBPAGE);
                }

                Platform qqPlatform = ShareSDK.getPlatform(QQ.NAME);
                if (!qqPlatform.isClientValid()) {
                    // Marks the QQ client as missing; only a later QZone share clears the flag, by
                    // looking the client up again.
                    isNoQQ = true;
                    ToastUtil.show(context, "请先安装QQ客户端！");
                } else {
                    qqPlatform.setPlatformActionListener(new PlatformActionListener() {

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            ToastUtil.show(context, "分享失败！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            ToastUtil.show(context, "分享成功！");
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            if (onShareFinishListener != null) {
                                onShareFinishListener.onFinish();
                            }
                        }
                    });
                    qqPlatform.share(qqparams);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(context, "分享失败！");
            }
        }
    }

    /**
     * Replaces any earlier listener for all later shares; passing null stops the notifications.
     */
    public void setOnShareFinishListener(OnShareFinishListener listener) {
        this.onShareFinishListener = listener;
    }

    public interface OnShareFinishListener {
        void onFinish();
    }

    /**
     * Share content holder. Every string starts empty and isImageContent starts false, so a fresh
     * instance gives a web page share with the launcher icon, the default title and an empty link.
     */
    public static class ShareInfo {
        private String title = "";
        private String text = "";
        private String pic = "";
        private String url = "";
        private String localImagePath = "";
        private boolean isImageContent = false;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getLocalImagePath() {
            return localImagePath;
        }

        public void setLocalImagePath(String localImagePath) {
            this.localImagePath = localImagePath;
        }

        public boolean isImageContent() {
            return isImageContent;
        }

        /**
         * True selects an image-only share in every branch, and title and text are then ignored.
         */
        public void setImageContent(boolean imageContent) {
            isImageContent = imageContent;
        }

    }
}
