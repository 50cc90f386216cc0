/*
 * Covers the launch screen: the start sound, the server's ad, the countdown, skipping, tapping
 * through to the ad page, and the jump animation shown when there is no ad. setUp records each
 * ShadowMediaPlayer created, gives every source a 60 s length, and makes resource descriptors
 * comparable by offset, so the played sound can be matched to R.raw.start_audio. startWithAd and
 * assertAnimationThenMain are the two ways in. waitForStart polls until the splash starts its next
 * screen. The DataSource transform is set through a static method, so tearDown resets it.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SplashActivity;
import com.belvivia.ar.main.activity.SplashDetailActivity;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Filled in creation order by the create listener. The splash is expected to create exactly
     * one player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // MediaInfo(60000, 0) means a 60 000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Turns a descriptor into a string built from its offset alone, so the expected DataSource
        // made from the same raw resource equals the player's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "resource at " + offset);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Starts the splash, checks the start sound plays and waits until the server's ad is on screen. */
    private SplashActivity startWithAd() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        AssetFileDescriptor sound = splash.getResources().openRawResourceFd(R.raw.start_audio);
        // The played source must be the start_audio resource, compared by the offset-based form
        // set in setUp.
        assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
                players.get(0).getDataSource());
        View ad = (View) splash.findViewById(R.id.splash_imageView);
        // The ad arrives later than setup(), so its view is polled until it becomes visible.
        AppHost.waitFor("ad", () -> ad.getVisibility() == View.VISIBLE);
        return splash;
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        // The one-element array keeps the intent the lambda polled, because getNextStartedActivity
        // removes it.
        Intent[] next = new Intent[1];
        AppHost.waitFor("next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares by class name, since the intent only carries the component name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void playsSoundShowsAdCountsDownThenOpensMain() throws Exception {
        SplashActivity splash = startWithAd();
        long shown = System.currentTimeMillis();
        assertTrue(AppHost.server().requests().contains("start_ad"));

        Button skip = (Button) splash.findViewById(R.id.splash_btnJump);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ImageView ad = (ImageView) splash.findViewById(R.id.splash_imageView);
        // The rounded drawable shows the ad picture itself was loaded through Universal Image
        // Loader's rounded displayer, not just that the view was made visible.
        AppHost.waitFor("ad picture", () -> ad.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        assertOpens(MainActivity.class, waitForStart(splash));
        // The label matches the skip text, two spaces, a digit from 0 to 3 and the seconds suffix.
        assertTrue(skip.getText().toString().matches("跳过  [0-3]秒")); // counted down from "跳过"
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tapOnAdOpensItsPageAndLeavingThatPageOpensMain() throws Exception {
        SplashActivity splash = startWithAd();
        ((View) splash.findViewById(R.id.splash_imageView)).performClick();
        Intent detail = shadowOf(splash).getNextStartedActivity();
        assertOpens(SplashDetailActivity.class, detail);
        assertEquals("欢迎来到AR动物乐园", detail.getStringExtra("Title"));
        assertEquals(AppHost.server().baseUrl() + "page/start_ad.html", detail.getStringExtra("URL"));
        assertTrue(splash.isFinishing());
        Thread.sleep(3300); // the countdown ends without opening MainActivity over the ad page
        AppHost.waitFor("countdown end", () -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The page goes through pause, stop and destroy, and leaving it is what opens
        // MainActivity.
        ActivityController<SplashDetailActivity> page = Robolectric.buildActivity(SplashDetailActivity.class, detail).setup();
        page.pause().stop().destroy();
        assertOpens(MainActivity.class, shadowOf(page.get()).getNextStartedActivity());
    }

    @Test
    public void skipOpensMainAtOnceAndOnlyOnce() throws Exception {
        SplashActivity splash = startWithAd();
        View skip = (View) splash.findViewById(R.id.splash_btnJump);
        skip.performClick();
        assertOpens(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        skip.performClick();
        Thread.sleep(3300);
        AppHost.waitFor("countdown end", () -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutAdShowsJumpAnimationThenMain() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The request count before going offline. The offline run must not add to it.
        int asked = AppHost.server().requests().size();
        shadowOf(network).setActiveNetworkInfo(null);
        assertAnimationThenMain();
        assertEquals("asked for an ad while offline", asked, AppHost.server().requests().size());
        // The network is restored so the two server cases really run online.
        shadowOf(network).setActiveNetworkInfo(online);

        AppHost.useServerWith(data -> data.getAsJsonObject("start_ad").addProperty("big_pic", "a.png"));
        assertAnimationThenMain();
        AppHost.useNoServer();
        assertAnimationThenMain();
    }

    /** The jump animation shows and MainActivity opens, once. */
    private void assertAnimationThenMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View anime = (View) splash.findViewById(R.id.splash_imageAnime);
        AppHost.waitFor("jump animation", () -> anime.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((View) splash.findViewById(R.id.splash_imageView)).getVisibility());
        AppHost.waitFor("splash closing", splash::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertOpens(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
