package com.belvivia.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app the way its host does: the stand-in API server (unless -Dar.api.base points
 * elsewhere), the launcher SplashActivity, then each screen it opens up to MainActivity, and
 * prints what the main screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setUp();
        System.out.println("API: " + System.getProperty("ar.api.base"));

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        while (!(activity instanceof MainActivity) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("started " + next.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(50);
        }
        MainActivity main = (MainActivity) activity;
        TextView[] titles = new TextView[4];
        int[] ids = {R.id.index_txtBobao, R.id.index_txtDonghuacheng, R.id.index_txtAR, R.id.index_txtFaXian};
        for (int i = 0; i < ids.length; i++) {
            titles[i] = (TextView) main.findViewById(ids[i]);
        }
        while (titles[0].getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        for (TextView title : titles) {
            System.out.println("tab: " + title.getText() + (title.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        }
        boolean badge = main.findViewById(R.id.index_image_bobao_msg).getVisibility() == View.VISIBLE;
        System.out.println("news badge: " + (badge ? "shown" : "hidden"));
    }
}
