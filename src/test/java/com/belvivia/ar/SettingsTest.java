/*
 * Drives SettingActivity under Robolectric and checks five things: its opening tab, switching
 * tabs, clearing the cache, checking for updates and the version label. start builds each activity
 * through setup(). touchUp sends a down-then-up touch pair to buttons that react to touch events,
 * which performClick does not produce. dialogMessage reads the message of the latest showing
 * dialog, and UpdateTest reuses it. The update test changes the server data through AppHost
 * between cases, so each activity there is started only after the server change it is meant to
 * see.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivia.ar.common.Constant;
import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.main.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        // Every test below reads server data or app state through AppHost, so it is set up again
        // before each one.
        AppHost.setUp();
    }

    static SettingActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // filled before a test reads them.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Both events carry the same time and the point (1,1). Only a listener on raw touch events
     * sees them, which is why the clean and check-update buttons are driven this way and not with
     * performClick.
     */
    static void touchUp(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown or the latest one is dismissed, so it can be
        // polled inside waitFor. It expects the dialog layout to hold a dialog_msg TextView.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString() : null;
    }

    @Test
    public void opensOnShareTabSwitchesTabsAndClearsCache() {
        SettingActivity activity = start(new Intent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.setting_viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals("V1.0.0", ((TextView) activity.findViewById(R.id.setting_txtVer)).getText().toString());

        activity.findViewById(R.id.setting_btnRestTime).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(!((CheckBox) activity.findViewById(R.id.setting_btnShare)).isChecked());

        touchUp(activity.findViewById(R.id.setting_btnClean));
        // After cleaning, the cache label shows zero bytes to two decimals, and the success toast
        // is the latest one.
        assertEquals("0.00 B", ((TextView) activity.findViewById(R.id.setting_txtCache)).getText().toString());
        assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromUnityOrWithScreenshotSelectsFeedback() throws Exception {
        SettingActivity fromUnity = start(new Intent().putExtra("isFromUnityAndGoFeedBack", true));
        assertEquals(1, ((ViewPager) fromUnity.findViewById(R.id.setting_viewPager)).getCurrentItem());
        assertEquals(View.GONE, fromUnity.findViewById(R.id.nav_btnScan).getVisibility());

        // A real 40x30 PNG is written so the activity has an image it can decode. The test then
        // expects that image in the feedback view and a file at FEEDBACK_TEMP_IMAGE_PATH.
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Screenshot_1.png");
        FileOutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        SettingActivity withShot = start(new Intent().putExtra("screenShotImagePath", shot.getPath()));
        assertEquals(1, ((ViewPager) withShot.findViewById(R.id.setting_viewPager)).getCurrentItem());
        assertNotNull(((ImageView) withShot.findViewById(R.id.setting_feedback_image)).getDrawable());
        assertTrue(new File(Constant.FEEDBACK_TEMP_IMAGE_PATH).exists());
    }

    @Test
    public void checkForUpdateAsksTheServer() throws Exception {
        SettingActivity activity = start(new Intent());
        touchUp(activity.findViewById(R.id.setting_btnCheckUpdate));
        assertEquals("正在检查更新，请稍后~", ShadowToast.getTextOfLatestToast());
        // The answer arrives after the toast, so waitFor polls until a dialog with the new-version
        // message is showing.
        AppHost.waitFor("update dialog", () -> "发现新版本,是否马上下载?".equals(dialogMessage()));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).getVisibility());

        AppHost.useServerWith(data -> data.getAsJsonObject("softupdate").addProperty("version", "1.0.0"));
        SettingActivity current = start(new Intent());
        touchUp(current.findViewById(R.id.setting_btnCheckUpdate));
        AppHost.waitFor("up to date", () -> "当前已是最新版本~".equals(ShadowToast.getTextOfLatestToast()));

        AppHost.useNoServer();
        SettingActivity offline = start(new Intent());
        touchUp(offline.findViewById(R.id.setting_btnCheckUpdate));
        AppHost.waitFor("failure", () -> "检查版本失败，请先检查网络连接~".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void storedNewerVersionShowsOnVersionLabel() {
        // A stored new version code of 101 turns the version label from V1.0.0 into the
        // new-version text.
        SharePreHelper.getInstance(RuntimeEnvironment.getApplication()).setNewVerCode("101");
        SettingActivity activity = start(new Intent());
        assertEquals("有新版本", ((TextView) activity.findViewById(R.id.setting_txtVer)).getText().toString());
    }
}
