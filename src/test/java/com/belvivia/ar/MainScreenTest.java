/*
 * Tests the main screen: filling its tabs from the index data, what each tab and button opens,
 * network and permission handling, leaving, the rest reminder, and the methods the Unity engine
 * calls on it. startMain waits until the tabs are filled and the player is hidden, and tap sends a
 * down and an up touch. showing and dialogMessage find the app's message dialog, and printed
 * captures what a step writes to System.out, where engine messages and counted events appear.
 * Tests needing other server data change it through AppHost before starting the screen.
 */
package com.belvivia.ar;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.dongHuaCheng.activity.PlayJumpActivity;
import com.belvivia.ar.faXian.activity.FaXianActivity;
import com.belvivia.ar.main.activity.ARApplication;
import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SettingActivity;
import com.belvivia.ar.xinBoBao.activity.BoBaoActivity;
import com.google.gson.JsonArray;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Text of the no-network dialog, compared through dialogMessage.
     */
    static final String NO_NET = "咦，好像没有网络啊~";

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Started, with its data, and uncovered: the engine has loaded its scene and called hideLoading. */
    static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loaded tabs alone are not enough: while isARShowing is true the player still covers the
        // screen, and tests that start from here expect it hidden.
        AppHost.waitFor("main data", () -> loaded(main) && !main.isARShowing());
        return main;
    }

    /** The tabs are filled (the layout has default titles, so the listener tells). */
    static boolean loaded(MainActivity main) {
        // The container touched by tapTab is the one that gets this listener.
        return shadowOf((View) main.findViewById(R.id.index_image_tab_bobao).getParent()).getOnTouchListener() != null;
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down then up at the same moment and point (1,1) inside the view, so the pair reads as a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the tab (the parent of the tab image with this id). */
    static void tapTab(MainActivity main, int imageId) {
        tap((View) main.findViewById(imageId).getParent());
    }

    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The newest showing dialog holding a view with this id, or null. */
    static Dialog showing(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first and only dialogs still showing, so a dismissed dialog holding the same view
        // is passed over.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The message of the showing app dialog, or null. */
    static String dialogMessage() {
        Dialog d = showing(R.id.dialog_msg);
        return d == null ? null : ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString();
    }

    interface Step {
        void run() throws Exception;
    }

    /** What the step printed: the Unity stand-in prints each UnitySendMessage. */
    static String printed(Step step) throws Exception {
        // System.out is swapped only for the step and restored in finally, even when the step
        // throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush so each println reaches the buffer; UTF-8 on both ends keeps non-ASCII text
        // intact.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            step.run();
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    static UnityPlayer player(MainActivity main) {
        return AppHost.find(UnityPlayer.class, main.getWindow().getDecorView());
    }

    static String startedClass(Intent intent) {
        // A null intent gives null, so assertEquals reports that nothing started instead of
        // throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void fillsTabsFromServerAndOpensNews() throws Exception {
        MainActivity main = startMain();
        assertEquals(View.GONE, player(main).getVisibility());
        assertEquals(View.GONE, player(main).getChildAt(0).getVisibility()); // the loading overlay
        assertEquals("新播报", ((TextView) main.findViewById(R.id.index_txtBobao)).getText().toString());
        assertEquals("发现", ((TextView) main.findViewById(R.id.index_txtFaXian)).getText().toString());
        // With the server's default data the news tab shows its badge.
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

    @Test
    public void secondMainScreenFinishesAndLeavesTheRunningOneAlone() throws Exception {
        // A 10-minute rest time, used up by the idle at the end.
        SharePreHelper.getInstance(RuntimeEnvironment.getApplication()).setRestTime(10);
        startMain();
        // create() only: a main screen is running already, so the new one finishes at once.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(second.get().isFinishing());
        assertTrue(ARApplication.isMainActivityRunning);
        second.destroy(); // would end the process, the running screen's too
        // The running screen's flag survives the second screen's destroy.
        assertTrue(ARApplication.isMainActivityRunning);
        // Ten minutes on the main looper: the first screen still gets its rest reminder.
        idle(Duration.ofMinutes(10));
        assertEquals("小朋友，休息时间到了哦~", dialogMessage());
    }

    @Test
    public void tabsOpenByUrlAndFollowIsshowAndBadgeRules() throws Exception {
        // Entries moved: A discovery (prompt "1", but not news: no badge), B news, C the web page,
        // D ar_list with isshow "0".
        ApiServer server = AppHost.useServerWith(data -> {
            // The same element objects are added to a new array in the order 3, 0, 1, 2, which
            // then replaces index, so each tab slot gets a different entry.
            JsonArray old = data.getAsJsonArray("index");
            old.get(3).getAsJsonObject().addProperty("prompt", "1");
            old.get(2).getAsJsonObject().addProperty("isshow", "0");
            JsonArray index = new JsonArray();
            index.add(old.get(3));
            index.add(old.get(0));
            index.add(old.get(1));
            index.add(old.get(2));
            data.add("index", index);
        });
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.index_image_bobao_msg).getVisibility());
        // isshow 0 on slot D's entry hides both its image and its title.
        assertEquals(View.GONE, main.findViewById(R.id.index_image_tab_faxian).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.index_txtFaXian).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.index_image_tab_ar).getVisibility());
        // Slot C's title comes from the web page entry's data.
        assertEquals("动画城", ((TextView) main.findViewById(R.id.index_txtAR)).getText().toString());

        ShadowActivity shadow = shadowOf(main);
        tapTab(main, R.id.index_image_tab_bobao);
        Intent next = shadow.getNextStartedActivity();
        // What a tab opens follows its entry's URL, not the slot: the first slot now opens the
        // discovery list.
        assertEquals(FaXianActivity.class.getName(), startedClass(next));
        assertEquals("发现", next.getStringExtra("Title"));
        tapTab(main, R.id.index_image_tab_donghuacheng);
        assertEquals(BoBaoActivity.class.getName(), startedClass(shadow.getNextStartedActivity()));
        tapTab(main, R.id.index_image_tab_ar);
        next = shadow.getNextStartedActivity();
        assertEquals(PlayJumpActivity.class.getName(), startedClass(next));
        // The web page entry opens PlayJumpActivity with the page address and title from the data.
        assertEquals(server.baseUrl() + "page/cartoon.html", next.getStringExtra("URL"));
        assertEquals("动画城", next.getStringExtra("Title"));
    }

    @Test
    public void arTabAndScanButtonSendToUnityAndShowPlayer() throws Exception {
        // Granted up front, so the AR tab skips the request and messages the engine at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        MainActivity main = startMain();
        UnityPlayer player = player(main);
        assertTrue(printed(() -> tapTab(main, R.id.index_image_tab_ar)).contains("UnitySendMessage Main.SelectCardPack()"));
        assertEquals(View.GONE, player.getVisibility()); // shown 500 ms later (background work moves the clock too)
        AppHost.waitFor("player shown", () -> player.getVisibility() == View.VISIBLE);
        assertTrue(main.isARShowing());

        // hideWindow hides the player again, so the scan button's effect is seen starting from
        // GONE.
        main.hideWindow();
        assertEquals(View.GONE, player.getVisibility());
        assertTrue(printed(() -> main.findViewById(R.id.index_image_btn_ar).performClick())
                .contains("UnitySendMessage Main.StartScanWithDefault()"));
        AppHost.waitFor("player shown", () -> player.getVisibility() == View.VISIBLE);
    }

    @Test
    public void arWithoutPermissionsAsksThenFollowsTheAnswer() throws Exception {
        MainActivity main = startMain();
        String[] both = {CAMERA, RECORD_AUDIO};
        // Without the permissions the tab sends nothing and asks for both with code 12321, which
        // the result callback below must be given.
        assertFalse(printed(() -> tapTab(main, R.id.index_image_tab_ar)).contains("UnitySendMessage"));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(both, asked.requestedPermissions);
        assertEquals(12321, asked.requestCode);

        // Denied (-1 for each): still nothing is sent, and a toast asks for both permissions.
        assertFalse(printed(() -> main.onRequestPermissionsResult(12321, both, new int[]{-1, -1}))
                .contains("UnitySendMessage"));
        assertEquals("需要摄像机和录音的权限才能正常使用哦~", ShadowToast.getTextOfLatestToast());

        idle(Duration.ofSeconds(1)); // what the denial left pending runs out first
        main.hideWindow();
        // Granted before the callback reports 0, 0, which now sends the card pack message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        assertTrue(printed(() -> main.onRequestPermissionsResult(12321, both, new int[]{0, 0}))
                .contains("UnitySendMessage Main.SelectCardPack()"));
        AppHost.waitFor("player shown", () -> player(main).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadFailureShowsRefreshAndOfflineDialogAndRefreshReloads() throws Exception {
        // With no server the index load fails and the refresh button comes up.
        AppHost.useNoServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View refresh = main.findViewById(R.id.index_btn_refresh);
        AppHost.waitFor("refresh button", () -> refresh.getVisibility() == View.VISIBLE);
        // The network is still reported up, so the failure alone opens no dialog.
        assertNull(dialogMessage()); // online: no dialog

        // Kept so the network can be brought back later.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Offline, the refresh click shows the no-network dialog instead of loading.
        refresh.performClick();
        AppHost.waitFor("no network dialog", () -> NO_NET.equals(dialogMessage()));

        // The server comes up where the app looks for it and the network comes back: 刷新 reloads.
        ApiServer revived = ApiServer.start(URI.create(System.getProperty("ar.api.base")).getPort());
        try {
            shadowOf(connectivity()).setActiveNetworkInfo(online);
            // Confirming the no-network dialog starts the reload.
            showing(R.id.dialog_msg).findViewById(R.id.dialog_btn_confirm).performClick();
            AppHost.waitFor("main data", () -> loaded(main));
            // A good reload hides the refresh button and leaves no dialog.
            assertEquals(View.GONE, refresh.getVisibility());
            assertNull(dialogMessage());
            assertTrue(revived.requests().contains("index"));
        } finally {
            // Stopped even when a wait fails, so the port is free for later tests.
            revived.stop();
        }
    }

    @Test
    public void offlineTabTapShowsDialogExceptForAr() throws Exception {
        MainActivity main = startMain();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        tapTab(main, R.id.index_image_tab_bobao);
        // Offline, the news tab starts nothing and shows the no-network dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(NO_NET, dialogMessage());
        showing(R.id.dialog_msg).findViewById(R.id.dialog_btn_cancel).performClick();

        tapTab(main, R.id.index_image_tab_ar); // no network check: goes on to the permission request
        assertNull(dialogMessage());
        // 12321 is the AR tab's permission request code, as in the test above.
        assertEquals(12321, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity main = startMain();
        // The key is passed to onKeyDown directly; the screen asks instead of finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确定要退出程序吗?", dialogMessage());
        assertFalse(main.isFinishing());
        showing(R.id.dialog_msg).findViewById(R.id.dialog_btn_confirm).performClick();
        // Only the confirm button finishes the screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void unitySharesGoToTheClientAppOrAskToInstallIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startMain();
        String image = new File(app.getCacheDir(), "ar_shot.png").getPath();
        main.shareToWXHY(image);
        // With no client installed, each share shows an install toast and starts nothing.
        assertEquals("请先安装微信客户端！", ShadowToast.getTextOfLatestToast());
        main.shareToQZone(image);
        assertEquals("请先安装QQ客户端！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        for (String client : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = client;
            // Registered with the shadow package manager, the clients count as installed from here
            // on.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        main.shareToWXPYQ(image);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        // The stream extra points at the file passed in.
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("ar_shot.png"));
        main.shareToQQ(image);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mobileqq", sent.getPackage());
    }

    @Test
    public void unityCallsForFeedbackPermissionsMediaScanAndEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startMain();
        main.startFeedBack();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), startedClass(next));
        assertTrue(next.getBooleanExtra("isFromUnityAndGoFeedBack", false));

        main.requestPermissionCamera();
        // Each bridge call asks for one permission only.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.requestPermissionRecord();
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        File video = new File(app.getCacheDir(), "ar_record.mp4");
        Files.write(video.toPath(), new byte[]{1});
        // Cleared so the scan broadcast is at index 0.
        shadowOf(app).clearBroadcastIntents();
        main.scanMeidaFromDir(new File(app.getCacheDir(), "missing.mp4").getPath());
        // A missing file sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        main.scanMeidaFromDir(video.getPath());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals("file://" + video.getAbsolutePath(), scan.getDataString());

        // countEvent's output names the event it was given.
        assertTrue(printed(() -> main.countEvent("ar_photo")).contains("MobclickAgent event ar_photo"));
    }
}
