package com.belvivia.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SplashActivity;
import com.unity3d.player.UnityPlayer;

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

    private static Class<? extends Activity> forName(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        AppHost.setUp();
        System.out.println("API: " + System.getProperty("ar.api.base"));

        Activity[] activity = {Robolectric.buildActivity(SplashActivity.class).setup().get()};
        AppHost.waitFor("the main screen", () -> {
            Intent next = shadowOf(activity[0]).getNextStartedActivity();
            if (next != null) {
                System.out.println("started " + next.getComponent().getShortClassName());
                activity[0] = Robolectric.buildActivity(forName(next.getComponent().getClassName()), next).setup().get();
            }
            return activity[0] instanceof MainActivity;
        });
        MainActivity main = (MainActivity) activity[0];
        // the tabs are filled once their touch listener is set
        View tabA = (View) main.findViewById(R.id.index_image_tab_bobao).getParent();
        AppHost.waitFor("the main screen's data", () -> shadowOf(tabA).getOnTouchListener() != null);
        for (int id : new int[]{R.id.index_txtBobao, R.id.index_txtDonghuacheng, R.id.index_txtAR, R.id.index_txtFaXian}) {
            TextView title = (TextView) main.findViewById(id);
            System.out.println("tab: " + title.getText() + (title.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        }
        boolean badge = main.findViewById(R.id.index_image_bobao_msg).getVisibility() == View.VISIBLE;
        System.out.println("news badge: " + (badge ? "shown" : "hidden"));
        // the engine's scene loads a moment after the start and uncovers the main screen
        MainScreenTest.idle(Duration.ofSeconds(2));
        UnityPlayer player = MainScreenTest.player(main);
        View loading = player.getChildAt(0);
        System.out.println("Unity player: " + (player.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", loading overlay: " + (loading.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
