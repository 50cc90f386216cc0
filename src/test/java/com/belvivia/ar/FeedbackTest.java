/*
 * Tests the feedback form of the settings screen, opened with isFromUnityAndGoFeedBack just as the
 * engine's feedback call opens it. submit fills the content and contact fields, clicks submit and
 * returns the latest toast, which carries each check's message. pickPicture answers the album
 * intent that the image view started. Sent forms are read from the test server's feedback list,
 * counted first because that list may hold entries from earlier tests.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivia.ar.main.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        activity = SettingsTest.start(new Intent().putExtra("isFromUnityAndGoFeedBack", true));
    }

    private String submit(String content, String contact) {
        ((EditText) activity.findViewById(R.id.setting_feedback_edtContent)).setText(content);
        ((EditText) activity.findViewById(R.id.setting_feedback_edtPhone)).setText(contact);
        activity.findViewById(R.id.setting_feedback_btnSubmit).performClick();
        // Only a toast shown during the click; the reply's toast comes later and needs waitFor.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Plays the album's part: hands the picked picture back as the activity's result. */
    private void pickPicture(File file) {
        // Pops the album intent, so each pick must follow exactly one click on the image view.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void sendsFeedbackWithPictureAndClearsForm() throws Exception {
        ApiServer server = AppHost.server();
        int before = server.feedbacks().size();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A real 64 by 48 PNG, so the screen can decode it into the image view.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        activity.findViewById(R.id.setting_feedback_image).performClick();
        // peek leaves the intent queued for pickPicture to pop.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).peekNextStartedActivity().getData());
        pickPicture(picture);
        assertNotNull(((ImageView) activity.findViewById(R.id.setting_feedback_image)).getDrawable());

        // The first toast only says sending has begun; success comes asynchronously.
        assertEquals("正在提交请稍后~", submit("小熊很好玩😀", "13800000000"));
        AppHost.waitFor("success", () -> "提交成功,谢谢您的反馈!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = server.feedbacks().get(before);
        // The emoji typed into the content does not reach the server.
        assertEquals("小熊很好玩", sent.get("content"));
        assertEquals("13800000000", sent.get("contact"));
        assertEquals("V1.0.0", sent.get("version"));
        // The picture travels as a text field; 20 characters is just a floor that an empty value
        // fails.
        assertTrue(sent.get("image").length() > 20);
        assertEquals("", ((TextView) activity.findViewById(R.id.setting_feedback_edtContent)).getText().toString());
        // The counter shows 0 of the 300-character limit again.
        assertEquals("(0/300)", ((TextView) activity.findViewById(R.id.setting_feedback_txtCount)).getText().toString());
        assertNull(((ImageView) activity.findViewById(R.id.setting_feedback_image)).getDrawable());
    }

    @Test
    public void checksContentInOrderBeforeSending() throws Exception {
        int before = AppHost.server().feedbacks().size();
        // The checks run in this order, each stopping the send: blank after trimming, fewer than 3
        // characters, no Chinese character, more than 300 characters.
        assertEquals("请输入意见反馈~", submit("   ", ""));
        assertEquals("字数不能少于3个哦~", submit("好的", ""));
        // abc passes the length check, so the Chinese check is the one that fails.
        assertEquals("必须要有中文哦~", submit("abc", ""));
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 301; i++) {
            longText.append("好");
        }
        assertEquals("字数不能超过300个~", submit(longText.toString(), ""));
        // No rejected form reached the server.
        assertEquals(before, AppHost.server().feedbacks().size());
    }

    @Test
    public void refusesPictureOver2MbAndReportsFailedSend() throws Exception {
        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        // One byte over 2 * 1024 * 1024; the file holds no image, so the refusal must come from
        // its size.
        raf.setLength(2 * 1024 * 1024 + 1);
        raf.close();
        activity.findViewById(R.id.setting_feedback_image).performClick();
        pickPicture(big);
        assertEquals("图片不能超过2M", ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) activity.findViewById(R.id.setting_feedback_image)).getDrawable());

        AppHost.useNoServer();
        activity = SettingsTest.start(new Intent().putExtra("isFromUnityAndGoFeedBack", true));
        // This content passes every check, so the failure toast comes from the send itself.
        submit("小熊很好玩", "");
        AppHost.waitFor("failure", () -> "提交失败,请检查网络是否连接正常!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
