/*
 * Checks the app's web pages: the ad, news and discovery detail activities, and the cartoon page
 * that hands its video to FullScreenActivity. data() reads the server's JSON with {base} replaced
 * by the ar.api.base property, so each item's url and title are the ones the app receives. open
 * passes them as the URL and Title extras. checkDetailPage runs the same checks on each detail
 * activity. For the cartoon page, assertAsksForVideo checks the app loads a script calling
 * in_js.getUrl, and pageReports answers through that JavaScript interface, called by reflection,
 * with a chosen URL.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belvivia.ar.dongHuaCheng.activity.FullScreenActivity;
import com.belvivia.ar.dongHuaCheng.activity.PlayJumpActivity;
import com.belvivia.ar.faXian.activity.FaXianDetailActivity;
import com.belvivia.ar.main.activity.SplashDetailActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoDetailActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** The stand-in server's data as it serves it (base URL filled in). */
    private static JsonObject data() throws Exception {
        // The path is relative, so the tests must run from the project root.
        String text = new String(Files.readAllBytes(Paths.get("stubs/apiserver/api-data.json")), StandardCharsets.UTF_8);
        return new Gson().fromJson(text.replace("{base}", System.getProperty("ar.api.base")), JsonObject.class);
    }

    private static <T extends Activity> T open(Class<T> type, JsonObject item) {
        Intent intent = new Intent().putExtra("URL", item.get("url").getAsString())
                .putExtra("Title", item.get("title").getAsString());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void pressBack(Activity activity) {
        // Back is sent as a down and an up event, the pair a key handler sees for a real press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A detail page: loads the URL extra, shows the Title extra, hands downloads to a browser (or
     * asks for one), and Back walks the page history before it leaves.
     */
    private static void checkDetailPage(Class<? extends Activity> type, int container, JsonObject item) {
        Activity page = open(type, item);
        String url = item.get("url").getAsString();
        // The WebView is searched for inside the container, then its loaded URL and the title bar
        // text are checked against the item.
        WebView web = AppHost.find(WebView.class, page.findViewById(container));
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals(item.get("title").getAsString(),
                ((TextView) page.findViewById(R.id.nav_port_txtTitle)).getText().toString());

        String file = System.getProperty("ar.api.base") + "files/ar-update.apk";
        // The first download happens while no app can VIEW the file, so a toast asks for a browser
        // and nothing starts.
        shadow.getDownloadListener().onDownloadStart(file, "agent", "", "application/vnd.android.package-archive", 10);
        assertEquals("请先安装浏览器~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // A resolver is registered for the exact VIEW intent of that URL, after which the download
        // becomes a VIEW intent with the URL as its data.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(file)), browser);
        shadow.getDownloadListener().onDownloadStart(file, "agent", "", "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(file, download.getDataString());

        // Two history entries. The first Back steps back to url without finishing, and the second
        // finishes the activity because no history is left.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "#more");
        pressBack(page);
        assertEquals(url, web.getUrl());
        assertFalse(page.isFinishing());
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void adPageShowsLinkTitleDownloadsAndBack() throws Exception {
        checkDetailPage(SplashDetailActivity.class, R.id.splash_detail_container, data().getAsJsonObject("start_ad"));
    }

    @Test
    public void newsPageShowsLinkTitleDownloadsAndBack() throws Exception {
        JsonObject article = data().getAsJsonObject("news").getAsJsonArray("list").get(0).getAsJsonObject();
        checkDetailPage(BoBaoDetailActivity.class, R.id.bobao_detail_container, article);
    }

    @Test
    public void discoveryPageShowsLinkTitleDownloadsAndBack() throws Exception {
        JsonObject item = data().getAsJsonArray("discovery").get(0).getAsJsonObject();
        checkDetailPage(FaXianDetailActivity.class, R.id.fa_xian_detail_container, item);
    }

    private static JsonObject cartoonTab() throws Exception {
        // In the server data, index[1] is the cartoon tab.
        return data().getAsJsonArray("index").get(1).getAsJsonObject();
    }

    /** Opens the cartoon tab's page and lets it finish loading, so the app starts asking for the video. */
    private static PlayJumpActivity openCartoonPage(JsonObject tab) throws Exception {
        PlayJumpActivity page = open(PlayJumpActivity.class, tab);
        WebView web = AppHost.find(WebView.class, page.findViewById(R.id.play_jump_container));
        assertEquals(tab.get("url").getAsString(), shadowOf(web).getLastLoadedUrl());
        // Progress 100 stands for the page having finished loading, which is when the app starts
        // asking the page for its video.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertAsksForVideo(page);
        return page;
    }

    private static void assertAsksForVideo(PlayJumpActivity page) {
        WebView web = AppHost.find(WebView.class, page.findViewById(R.id.play_jump_container));
        // about:mark replaces the last loaded URL, so the check below only passes if the app loads
        // its script again within 1600 ms of looper time.
        web.loadUrl("about:mark");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.in_js.getUrl(videoUrl)"));
    }

    /** Plays the page's part: its script answers the app's question through "in_js". */
    private static void pageReports(PlayJumpActivity page, String videoUrl) throws Exception {
        Object js = shadowOf(AppHost.find(WebView.class, page.findViewById(R.id.play_jump_container))).getJavascriptInterface("in_js");
        Method getUrl = js.getClass().getMethod("getUrl", String.class);
        // The interface object's class may not be public, so the method is made accessible before
        // it is invoked.
        getUrl.setAccessible(true);
        getUrl.invoke(js, videoUrl);
    }

    /** The src of the page's video element, as the stand-in server serves the page. */
    private static String videoOf(String pageUrl) throws Exception {
        // Fetches the page over HTTP and takes the first video tag's src. The \A delimiter reads
        // the whole stream as one token.
        try (InputStream in = new URL(pageUrl).openStream()) {
            Matcher m = Pattern.compile("<video src=\"([^\"]*)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void cartoonPageHandsItsVideoToFullScreenPlayer() throws Exception {
        PlayJumpActivity page = openCartoonPage(cartoonTab());
        assertEquals("动画城", ((TextView) page.findViewById(R.id.nav_port_txtTitle)).getText().toString());
        String video = videoOf(cartoonTab().get("url").getAsString());
        pageReports(page, video);

        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video, next.getStringExtra("videoUrl"));
        assertEquals("动画城", next.getStringExtra("videoTitle"));
        assertTrue(page.isFinishing());

        FullScreenActivity player = Robolectric.buildActivity(FullScreenActivity.class, next).setup().get();
        assertEquals("动画城", ((TextView) player.findViewById(R.id.nav_txtTitle)).getText().toString());
        ShadowVideoView shadow = shadowOf((VideoView) player.findViewById(R.id.full_screen_videoView));
        assertEquals(video, shadow.getVideoURIString());
        // Preparing is simulated by calling the listener directly, after which the shadow reports
        // the video as started.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        player.pauseVideo();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        player.startVideo();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    /** On a video site's page (here one on qiyi) the app waits through the ads for the real source. */
    @Test
    public void videoSiteSourcesTheAppCannotTakeKeepThePageOpen() throws Exception {
        JsonObject tab = cartoonTab();
        // The site query added to the tab URL switches the page into the video-site case, which
        // shows the wait-for-ads toast.
        tab.addProperty("url", tab.get("url").getAsString() + "?site=qiyi");
        PlayJumpActivity page = openCartoonPage(tab);
        assertEquals("广告播完后自动全屏,请稍等~", ShadowToast.getTextOfLatestToast());
        View mask = (View) page.findViewById(R.id.play_jump_mask);

        // Reporting the page's own video keeps the mask up, and the app asks again.
        pageReports(page, videoOf(tab.get("url").getAsString()));
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertAsksForVideo(page);

        // An empty answer gives the tap-to-play toast and another ask.
        pageReports(page, "");
        assertEquals("请点击播放，广告后自动全屏~", ShadowToast.getTextOfLatestToast());
        assertAsksForVideo(page);

        // A blob: URL gives the cannot-play toast and drops the mask, but the page stays open.
        pageReports(page, "blob:https://video.example/uuid-1");
        assertEquals("该视频我们无法全屏播放~", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mask.getVisibility());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        // An ordinary https .mp4 URL finally opens FullScreenActivity.
        pageReports(page, "https://cdn.youku.example/v/clip.mp4");
        assertEquals(FullScreenActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
