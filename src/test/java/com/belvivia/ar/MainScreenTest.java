package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SettingActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView title = (TextView) main.findViewById(R.id.index_txtBobao);
        AppHost.waitFor("main data", () -> title.getText().length() > 0);
        return main;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void fillsTabsFromServerAndOpensNews() throws Exception {
        MainActivity main = startMain();
        assertEquals("新播报", ((TextView) main.findViewById(R.id.index_txtBobao)).getText().toString());
        assertEquals("发现", ((TextView) main.findViewById(R.id.index_txtFaXian)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.index_image_bobao_msg).getVisibility());

        tap((View) main.findViewById(R.id.index_image_tab_bobao).getParent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(BoBaoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("新播报", next.getStringExtra("Title"));
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.index_image_btn_setting).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next != null && SettingActivity.class.getName().equals(next.getComponent().getClassName()));
    }
}
