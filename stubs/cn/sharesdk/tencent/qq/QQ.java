package cn.sharesdk.tencent.qq;

/**
 * Stand-in for the sharing SDK's QQ platform, which can't be had here: its name for
 * ShareSDK.getPlatform.
 */
public class QQ {
    public static final String NAME = "QQ";
}
