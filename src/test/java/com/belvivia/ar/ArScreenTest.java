/*
 * Exercises the AR screen, which embeds the Unity player activity in its container view, and the
 * bridge methods that embedded activity offers the engine: sharing a picture, opening feedback,
 * asking for camera and audio permission, and scanning media. Each test runs AppHost.setUp, then
 * setUp puts a proxy in place of the SDK sandbox feature flags and tearDown puts the real object
 * back. Tests start the screen with startAr, reach the embedded activity with unityIn, and check
 * the intents, permission requests, broadcasts and dialogs that Robolectric's shadows record.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.belvivia.ar.common.RestHandler;
import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.mAR.activity.ARActivity;
import com.belvivia.ar.mAR.activity.UnityPlayerActivity;
import com.belvivia.ar.main.activity.SettingActivity;
import com.belvivia.ar.main.activity.SplashActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArScreenTest {
    /**
     * The real flags object saved by setUp; tearDown writes it back into the static field.
     */
    private FeatureFlags sdkSandboxFlags;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Host step: LocalActivityManager launches through ActivityThread.performLaunchActivity, which
     * on SDK 35 (flag sandboxActivitySdkBasedContext on) asks SdkSandboxActivityAuthority about
     * the intent with ActivityThread.mSystemContext, which Robolectric leaves null (and whose
     * package manager would not answer getSdkSandboxPackageName). The flag is turned off, as on
     * a device without the SDK sandbox, while these tests run.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        sdkSandboxFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        FeatureFlags real = sdkSandboxFlags;
        // The proxy answers false for sandboxActivitySdkBasedContext and forwards every other
        // call, with its arguments, to the real flags by reflection, so only that one flag
        // changes.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                FeatureFlags.class.getClassLoader(), new Class<?>[]{FeatureFlags.class}, (proxy, method, args) ->
                        method.getName().equals("sandboxActivitySdkBasedContext") ? false : method.invoke(real, args)));
    }

    @After
    public void tearDown() {
        // Without this the proxy would stay in the static field for tests run after this class.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", sdkSandboxFlags);
    }

    /** The AR screen; never destroyed, as that would destroy the embedded Unity activity (System.exit). */
    private static ARActivity startAr() {
        // setup() takes the activity through create, start, resume and making it visible, so the
        // embedded player is attached and resumed when this returns.
        return Robolectric.buildActivity(ARActivity.class).setup().get();
    }

    private static UnityPlayerActivity unityIn(ARActivity ar) {
        // The player found under the container has the embedded activity as its context, which is
        // why the context cast yields it.
        return (UnityPlayerActivity) AppHost.find(UnityPlayer.class, (View) ar.findViewById(R.id.activity_ar_container)).getContext();
    }

    @Test
    public void arScreenEmbedsUnityWhichOpensSplashOnceLoaded() throws Exception {
        ARActivity ar = startAr();
        ViewGroup container = (ViewGroup) ar.findViewById(R.id.activity_ar_container);
        // One child: the embedded activity's decor view, as the next lines check.
        assertEquals(1, container.getChildCount());
        UnityPlayerActivity unity = unityIn(ar);
        assertSame(unity.getWindow().getDecorView(), container.getChildAt(0));
        assertTrue(unity.isResumed());
        // The parent of the loading image is the overlay that covers the engine view; it starts
        // VISIBLE.
        View loading = (View) ((View) unity.findViewById(R.id.unity_loading_imageView)).getParent();
        assertEquals(View.VISIBLE, loading.getVisibility());

        // the engine loads its scene and calls hideLoading, which uncovers it and opens the splash
        AppHost.waitFor("the scene loaded", () -> loading.getVisibility() == View.GONE);
        // Pops the next intent the application started, so the splash must be the first activity
        // started during this test.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shareBridgeHandsThePictureToTheClientApp() throws Exception {
        // Marks both client packages as installed; otherwise the share calls only show an install
        // prompt, as MainScreenTest shows.
        for (String client : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = client;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        File picture = new File(app.getCacheDir(), "ar_shot.png");
        // createNewFile gives false if the file is left from an earlier test, so exists() accepts
        // that case too.
        assertTrue(picture.createNewFile() || picture.exists());
        UnityPlayerActivity unity = unityIn(startAr());

        // Two entry points per client: WXHY and WXPYQ must target com.tencent.mm, and QQ and QZone
        // must target com.tencent.mobileqq.
        unity.shareToWXHY(picture.getPath());
        assertSharedTo("com.tencent.mm", picture);
        unity.shareToWXPYQ(picture.getPath());
        assertSharedTo("com.tencent.mm", picture);
        unity.shareToQQ(picture.getPath());
        assertSharedTo("com.tencent.mobileqq", picture);
        unity.shareToQZone(picture.getPath());
        assertSharedTo("com.tencent.mobileqq", picture);
    }

    private void assertSharedTo(String client, File picture) {
        // Each call pops one started intent, so the checks must follow the shares one for one and
        // in order.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(client, sent.getPackage());
        // The stream extra must equal the file: URI of the path given to the share method.
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void feedbackPermissionAndMediaScanBridges() throws Exception {
        UnityPlayerActivity unity = unityIn(startAr());

        unity.startFeedBack();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isFromUnityAndGoFeedBack", false));

        unity.requestPermissionCamera();
        assertEquals(Manifest.permission.CAMERA, shadowOf(unity).getLastRequestedPermission().requestedPermissions[0]);
        unity.requestPermissionRecord();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(unity).getLastRequestedPermission().requestedPermissions[0]);

        File dir = app.getExternalFilesDir("Screenshots");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // Broadcasts already recorded; the missing path must add none, and the real directory adds
        // exactly one, found at index sent.
        int sent = shadowOf(app).getBroadcastIntents().size();
        unity.scanMeidaFromDir(new File(dir, "missing").getPath());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
        unity.scanMeidaFromDir(dir.getPath());
        Intent scan = shadowOf(app).getBroadcastIntents().get(sent);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + dir.getAbsolutePath(), scan.getDataString());
    }

    /** Resuming, the AR screen tells RestHandler it is the current page, so the reminder shows on it. */
    @Test
    public void restReminderReachesTheArScreen() {
        // A rest time of 1 reaches its reminder within the 61-second idle below, as 10 does within
        // 10 minutes in MainScreenTest, so the value counts minutes.
        SharePreHelper.getInstance(app).setRestTime(1);
        RestHandler.initRestHandler(app);
        // The countdown starts before the AR screen exists, so the reminder can only land on it
        // through the hand-over at resume.
        RestHandler.timeToRest();
        ARActivity ar = startAr();
        // Moves the main looper's clock past one minute, running the delayed reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no rest reminder on the AR screen", dialog);
        assertEquals("小朋友，休息时间到了哦~", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
    }
}
