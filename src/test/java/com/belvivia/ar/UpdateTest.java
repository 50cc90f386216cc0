/*
 * Checks the update flow that MainActivity starts. The server offers an update, the file is
 * downloaded to APK, and an install dialog appears only if the package manager reads that file as
 * this app's package, signed with the installed app's key. setUp writes the update file's bytes
 * under target/api-files, deletes any earlier download, signs the installed package with 0a0b and
 * stores 2000-01-01 as the last cancel day. Each test sets what the archive reads as through
 * archiveReadsAs, then starts MainActivity and polls for the dialog.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import com.belvivia.ar.common.CommonUtil;
import com.belvivia.ar.common.Constant;
import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.main.activity.MainActivity;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** Where the downloader puts the update file (it joins folder and name with a slash of its own). */
    private static final String APK = FileDownloadUtils.generateFilePath(Constant.NEW_APP_SAVE_PATH, "ar-update.apk");
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
        Files.createDirectories(Paths.get("target/api-files"));
        // The bytes only need to be non-empty, because the download wait checks length > 0.
        Files.write(Paths.get("target/api-files/ar-update.apk"), "new version".getBytes("UTF-8"));
        // Removes an earlier download so the wait below sees a fresh file.
        new File(APK).delete();
        // The installed app is signed with one key; the package manager reads the downloaded file as
        // a package of the given name, signed with the given key.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The signature the downloaded file must match. archiveReadsAs with 0a0b matches it, and
        // 0c0d does not.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        SharePreHelper.getInstance(app).setCancelUpdateTime("2000-01-01");
    }

    private void archiveReadsAs(String packageName, String signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{new Signature(signature)};
        // The shadow looks the archive up by path, so APK must be exactly the path the app checks.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(APK, archive);
    }

    private static Dialog installDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the dialog only while it is showing the install message, so polling ignores any
        // other dialog.
        return dialog != null && dialog.isShowing() && "发现新版本,无需下载即可安装".equals(SettingsTest.dialogMessage()) ? dialog : null;
    }

    private static void startMainAndWaitForDownload() throws Exception {
        // Starting MainActivity is enough to start the update check, so the controller is not
        // kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor("download", () -> new File(APK).exists() && new File(APK).length() > 0);
        // Twenty more trivial waits let later work run after the download. The refusing test
        // relies on them, because it asserts there is no dialog right after this returns.
        for (int i = 0; i < 20; i++) {
            AppHost.waitFor("a moment", () -> true);
        }
    }

    @Test
    public void downloadsSignedNewVersionAndOffersInstall() throws Exception {
        archiveReadsAs(app.getPackageName(), "0a0b");
        startMainAndWaitForDownload();
        AppHost.waitFor("install dialog", () -> installDialog() != null);
        Dialog dialog = installDialog();
        assertEquals("101", SharePreHelper.getInstance(app).getNewVerCode());

        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Both sides go through File.getPath, because generateFilePath may join the folder and the
        // name with an extra slash.
        assertEquals(new File(APK).getPath(), new File(install.getData().getPath()).getPath());
    }

    @Test
    public void cancelStoresTheDayAndForcedUpdateHasNoCancel() throws Exception {
        archiveReadsAs(app.getPackageName(), "0a0b");
        startMainAndWaitForDownload();
        AppHost.waitFor("install dialog", () -> installDialog() != null);
        installDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        assertEquals(CommonUtil.getCurrentDay(), SharePreHelper.getInstance(app).getCancelUpdateTime());

        // AppHost is set up again so the second half starts from fresh host state, before its
        // server change.
        AppHost.setUp();
        AppHost.useServerWith(data -> data.getAsJsonObject("softupdate").addProperty("force", "1"));
        SharePreHelper.getInstance(app).setCancelUpdateTime(CommonUtil.getCurrentDay());
        new File(APK).delete();
        startMainAndWaitForDownload();
        AppHost.waitFor("forced install dialog", () -> installDialog() != null);
        assertEquals(View.GONE, installDialog().findViewById(R.id.dialog_btn_cancel).getVisibility());
    }

    @Test
    public void newerVersionWithFewerGroupsAndNoForceFlagIsOffered() throws Exception {
        AppHost.useServerWith(data -> {
            data.getAsJsonObject("softupdate").addProperty("version", "1.1"); // installed: 1.0.0
            data.getAsJsonObject("softupdate").remove("force");
        });
        archiveReadsAs(app.getPackageName(), "0a0b");
        startMainAndWaitForDownload();
        AppHost.waitFor("install dialog", () -> installDialog() != null);
        assertEquals(View.VISIBLE, installDialog().findViewById(R.id.dialog_btn_cancel).getVisibility());
        assertEquals("11", SharePreHelper.getInstance(app).getNewVerCode());
    }

    @Test
    public void refusesFileNotSignedLikeTheApp() throws Exception {
        archiveReadsAs(app.getPackageName(), "0c0d");
        startMainAndWaitForDownload();
        assertNull(installDialog());

        AppHost.setUp();
        new File(APK).delete();
        archiveReadsAs("com.other.app", "0a0b");
        startMainAndWaitForDownload();
        assertNull(installDialog());
    }
}
