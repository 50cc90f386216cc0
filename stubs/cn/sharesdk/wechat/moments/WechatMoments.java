package cn.sharesdk.wechat.moments;

/**
 * Stand-in for the sharing SDK's WechatMoments platform, which can't be had here: its name for
 * ShareSDK.getPlatform.
 */
public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
