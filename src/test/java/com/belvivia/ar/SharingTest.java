/*
 * Checks two share paths, the discovery list and the settings share page. Each button sends an
 * ACTION_SEND to the matching client package, a missing client or network is reported instead, and
 * the settings buttons ignore a repeat within two seconds. A client counts as installed once a
 * bare PackageInfo is added to the shadow package manager. Going offline means clearing the active
 * network info. discovery waits for the first page of the list before any row is tapped.
 * shareFirstRow then taps a share-dialog button, and assertSentTo reads the started intent and the
 * success toast.
 */
package com.belvivia.ar;

import static com.belvivia.ar.NewsListTest.row;
import static com.belvivia.ar.NewsListTest.text;
import static com.belvivia.ar.NewsListTest.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvivia.ar.common.SwipReFreshLayoutExtended;
import com.belvivia.ar.faXian.activity.FaXianActivity;
import com.belvivia.ar.main.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * These package names decide whether a client counts as installed, and each share button maps
     * to one of them.
     */
    private static final String WX = "com.tencent.mm", QQ = "com.tencent.mobileqq";
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only the package name is set, which is enough for the package manager to list the package.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void noNetwork() {
        // A null active network is how these tests take the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private FaXianActivity discovery() throws Exception {
        // Waits until the first page request (discovery&p=1) has filled the swipe-refresh list, so
        // row 0 exists when shareFirstRow taps it.
        FaXianActivity activity = Robolectric.buildActivity(FaXianActivity.class).setup().get();
        waitLoaded(AppHost.server(), (SwipReFreshLayoutExtended) activity.findViewById(R.id.fa_xian_swipe_refresh),
                "discovery&p=1", 1);
        return activity;
    }

    /** Opens the first row's share dialog and taps the button; returns the dialog. */
    private Dialog shareFirstRow(FaXianActivity activity, int button) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.fa_xian_recyclerView);
        // The dialog is read back as the latest dialog, so no other dialog may open between the
        // tap and this lookup.
        row(recycler, 0).findViewById(R.id.fa_xian_list_item_btnShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    /** The ACTION_SEND handed to the client app, checked for its package. */
    private Intent assertSentTo(String pkg) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next share
        // in order.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(pkg, sent.getPackage());
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
        return sent;
    }

    @Test
    public void shareDialogSharesTheRowThroughEachClient() throws Exception {
        install(WX);
        install(QQ);
        FaXianActivity activity = discovery();
        int[] buttons = {R.id.share_dialog_qq, R.id.share_dialog_qqzong, R.id.share_dialog_wx, R.id.share_dialog_wxpyq};
        String[] clients = {QQ, QQ, WX, WX};
        for (int i = 0; i < buttons.length; i++) {
            ShadowToast.reset();
            assertFalse(shareFirstRow(activity, buttons[i]).isShowing());
            Intent sent = assertSentTo(clients[i]);
            assertEquals("会变色的变色龙", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(AppHost.server().baseUrl() + "page/discovery_1.html"));
        }
    }

    @Test
    public void missingClientsAreToldAndQZoneSharesOnceQQIsInstalled() throws Exception {
        FaXianActivity activity = discovery();
        shareFirstRow(activity, R.id.share_dialog_wx);
        assertEquals("请先安装微信客户端！", ShadowToast.getTextOfLatestToast());
        shareFirstRow(activity, R.id.share_dialog_qq);
        assertEquals("请先安装QQ客户端！", ShadowToast.getTextOfLatestToast());
        install(QQ);
        ShadowToast.reset();
        shareFirstRow(activity, R.id.share_dialog_qqzong);
        assertSentTo(QQ);
    }

    @Test
    public void shareDialogWithoutNetworkOnlyTells() throws Exception {
        install(WX);
        FaXianActivity activity = discovery();
        noNetwork();
        assertFalse(shareFirstRow(activity, R.id.share_dialog_wx).isShowing());
        assertEquals("咦，好像没有网络啊~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsSharePageSharesBlocksQuickRepeatsAndNeedsNetwork() throws Exception {
        install(WX);
        install(QQ);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.setting_viewPager)).getCurrentItem());
        int[] buttons = {R.id.setting_share_qq, R.id.setting_share_qqzong, R.id.setting_share_wx, R.id.setting_share_wxpyq};
        String[] clients = {QQ, QQ, WX, WX};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertSentTo(clients[i]);
            activity.findViewById(buttons[i]).performClick(); // within 2 s: ignored
            assertNull(shadowOf(app).getNextStartedActivity());
            // Moves the main looper clock 2000 ms forward, so the next click falls outside the
            // two-second window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }

        // When offline, the settings page shows a dialog with the no-network message, not the
        // toast the discovery dialog uses.
        noNetwork();
        activity.findViewById(R.id.setting_share_wx).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("咦，好像没有网络啊~", text(dialog.getWindow().getDecorView(), R.id.dialog_msg));
    }

    @Test
    public void scanButtonShowsTheQrDialogAndATapClosesIt() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.setting_share_btn_scan).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View image = dialog.findViewById(R.id.share_scan_imageView);
        ((View) image.getParent()).performClick();
        assertFalse(dialog.isShowing());
    }
}
