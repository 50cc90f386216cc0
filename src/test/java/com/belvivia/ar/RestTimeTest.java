/*
 * Robolectric tests of the rest reminder. Once a chosen or stored number of minutes has passed, a
 * reminder dialog appears; confirming it shows a five-minute sleep countdown, and then the timer
 * starts over. MainScreenTest's helpers start the main activity, move the main looper's clock
 * forward (idle), find the dialogs that are showing and capture printed output. Each test starts
 * the main activity before any time passes, and the minutes are set either on the settings page or
 * beforehand in SharePreHelper.
 */
package com.belvivia.ar;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.belvivia.ar.MainScreenTest.dialogMessage;
import static com.belvivia.ar.MainScreenTest.idle;
import static com.belvivia.ar.MainScreenTest.printed;
import static com.belvivia.ar.MainScreenTest.showing;
import static com.belvivia.ar.MainScreenTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SettingActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RestTimeTest {
    /**
     * The reminder dialog's message, compared with dialogMessage().
     */
    private static final String REST = "小朋友，休息时间到了哦~";

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private static SettingActivity openRestPage() {
        // Taps the rest-time button and lets 500 ms pass, so the rest options are shown before a
        // test taps one.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_btnRestTime).performClick();
        idle(Duration.ofMillis(500));
        return setting;
    }

    private static int storedMinutes() {
        // The minutes the app saved; choosing No Rest saves 0, as the last test shows.
        return SharePreHelper.getInstance(RuntimeEnvironment.getApplication()).getRestTime();
    }

    private static void assertChecked(View button) {
        // An option's first child is its check image, and that image's drawable must come from the
        // checked icon resource.
        ImageView check = (ImageView) ((ViewGroup) button).getChildAt(0);
        assertEquals(R.drawable.icon_setting_rest_check, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    /** Confirms the reminder and checks the sleep dialog's countdown, then lets it run out. */
    private static void sleepFiveMinutes() {
        // Confirming the reminder closes it, so dialogMessage is null right after.
        showing(R.id.dialog_msg).findViewById(R.id.dialog_btn_confirm).performClick();
        assertNull(dialogMessage());
        idle(Duration.ofSeconds(1));
        Dialog sleep = showing(R.id.sleep_dialog_txtTime);
        assertNotNull(sleep);
        // One second into five minutes the countdown reads 04:59; the startsWith("04:5") check
        // allows anything from 04:50 to 04:59.
        assertTrue(((TextView) sleep.findViewById(R.id.sleep_dialog_txtTime)).getText().toString().startsWith("04:5"));
        // After 4 more minutes about a minute is left, so the countdown still shows.
        idle(Duration.ofMinutes(4));
        assertTrue(sleep.isShowing());
        // one step at a time: the countdown's 1 s messages drift a little under the host's clock
        for (int i = 0; i < 90 && sleep.isShowing(); i++) {
            idle(Duration.ofSeconds(1));
        }
        assertFalse(sleep.isShowing());
    }

    @Test
    public void chosenMinutesBringTheReminderThenSleepThenAgain() throws Exception {
        startMain();
        SettingActivity setting = openRestPage();
        View button = setting.findViewById(R.id.setting_rest_btn10);
        // Choosing 10 must both save 10 and check that option.
        button.performClick();
        assertEquals(10, storedMinutes());
        assertChecked(button);

        // Nothing after 9 minutes, and the reminder at 10.
        idle(Duration.ofMinutes(9));
        assertNull(dialogMessage());
        idle(Duration.ofMinutes(1));
        assertEquals(REST, dialogMessage());
        sleepFiveMinutes();

        // After the sleep the timer starts over: another 10 minutes bring the reminder again.
        idle(Duration.ofMinutes(9));
        assertNull(dialogMessage());
        idle(Duration.ofMinutes(1));
        assertEquals(REST, dialogMessage());
    }

    @Test
    public void storedMinutesRemindOnAPortraitPage() throws Exception {
        // Minutes saved before the app starts take effect without the settings page.
        SharePreHelper.getInstance(RuntimeEnvironment.getApplication()).setRestTime(10);
        startMain();
        BoBaoActivity news = Robolectric.buildActivity(BoBaoActivity.class,
                new Intent().putExtra("Title", "新播报")).setup().get();
        idle(Duration.ofMinutes(10));
        assertEquals(REST, dialogMessage());
        // The dialog's context is unwrapped through its ContextWrapper base contexts down to an
        // Activity, which must be the news page in front, not the main activity.
        Context owner = showing(R.id.dialog_msg).getContext();
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(news, owner);
        // The zone is restored in finally, so later tests keep their default.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off the hour
        try {
            sleepFiveMinutes();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void whileArShowsUnityGetsTheReminder() throws Exception {
        // Granted so the AR tab can show its view.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        SharePreHelper.getInstance(RuntimeEnvironment.getApplication()).setRestTime(10);
        MainActivity main = startMain();
        MainScreenTest.tapTab(main, R.id.index_image_tab_ar);
        AppHost.waitFor("AR shown", main::isARShowing);

        // While AR shows, the reminder goes to Unity as a printed UnitySendMessage line instead of
        // a dialog.
        assertTrue(printed(() -> idle(Duration.ofMinutes(10))).contains("UnitySendMessage Main.AntiAddiction()"));
        assertNull(dialogMessage());
        assertTrue(printed(() -> {
            main.resetTimer(); // Unity's rest is over
            // After the reset, another 10 minutes send the message to Unity again.
            idle(Duration.ofMinutes(10));
        }).contains("UnitySendMessage Main.AntiAddiction()"));
    }

    @Test
    public void noRestStoresZeroAndNoReminderComes() throws Exception {
        // Starts from 10 saved, so choosing No Rest has to overwrite it.
        SharePreHelper.getInstance(RuntimeEnvironment.getApplication()).setRestTime(10);
        startMain();
        SettingActivity setting = openRestPage();
        View button = setting.findViewById(R.id.setting_rest_btnNo);
        button.performClick();
        assertEquals(0, storedMinutes());
        assertChecked(button);
        // 15 minutes, longer than the 10 saved before, pass without a reminder.
        idle(Duration.ofMinutes(15));
        assertNull(dialogMessage());
    }
}
