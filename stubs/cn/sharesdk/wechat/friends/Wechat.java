package cn.sharesdk.wechat.friends;

/**
 * Stand-in for the sharing SDK's Wechat platform, which can't be had here: its name for
 * ShareSDK.getPlatform.
 */
public class Wechat {
    public static final String NAME = "Wechat";
}
