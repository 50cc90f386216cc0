/*
 * Robolectric tests of the screenshot preview. A content provider registered under the "media"
 * authority answers every query with one row: the path in newest and the current time. added()
 * sets that path and notifies the images URI. The app shows a preview dialog only for files in a
 * Screenshots folder that exist, only once for each file, and tapping the preview opens settings
 * with the path. The images are real PNG files written to a temporary folder.
 */
package com.belvivia.ar;

import static com.belvivia.ar.MainScreenTest.idle;
import static com.belvivia.ar.MainScreenTest.showing;
import static com.belvivia.ar.MainScreenTest.startMain;
import static com.belvivia.ar.MainScreenTest.startedClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belvivia.ar.main.activity.MainActivity;
import com.belvivia.ar.main.activity.SettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotTest {

    /** The media store: its newest image is the one file named in newest. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by added() before it notifies; read on every query.
         */
        static String newest;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row whatever the uri, projection or selection: the path, and DATE_ADDED as the
            // current time in seconds, so the image always looks just added.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED});
            cursor.addRow(new Object[]{newest, System.currentTimeMillis() / 1000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing; the tests only use query.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Image files go here: the host's own folders carry this class's name, a "screenshot". */
    @Rule
    public TemporaryFolder dcim = new TemporaryFolder();

    private File png(String name) throws Exception {
        File file = new File(dcim.getRoot(), name);
        // Names carry subfolders such as Pictures/Screenshots, so the parents are made first; then
        // a 160 × 90 black RGB PNG is written, giving a file that decodes as an image.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A new image in the media store: the observers are told, on the main looper. */
    private static void added(String path) {
        // newest must be set before notifyChange, so the observer's query sees the new path; the
        // 100 ms idle lets the observer run.
        MediaStoreProvider.newest = path;
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle(Duration.ofMillis(100));
    }

    @Test
    public void newScreenshotShowsPreviewThatOpensSettings() throws Exception {
        MainActivity main = startMain();
        String path = png("Pictures/Screenshots/Screenshot_1.png").getPath();
        added(path);
        idle(Duration.ofSeconds(1));
        // A screenshot file leads to a preview after a second, and the preview's image view has a
        // drawable loaded.
        ImageView image = (ImageView) showing(R.id.screen_shot_imageView).findViewById(R.id.screen_shot_imageView);
        assertNotNull(image.getDrawable());

        image.performClick();
        // The tap starts SettingActivity with the path in screenShotImagePath and closes the
        // preview.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), startedClass(next));
        assertEquals(path, next.getStringExtra("screenShotImagePath"));
        assertNull(showing(R.id.screen_shot_imageView));
    }

    @Test
    public void otherImagesMissingFilesAndRepeatsShowNothing() throws Exception {
        startMain();
        // Counts the dialogs shown so far, so only new ones count.
        int before = ShadowDialog.getShownDialogs().size();
        // An image in the camera folder brings no preview.
        added(png("Pictures/Camera/IMG_1.png").getPath());
        // A Screenshots path whose file was never written (Screenshot_3) brings no preview either.
        added(new File(png("Pictures/Screenshots/Screenshot_2.png").getParentFile(), "Screenshot_3.png").getPath());
        idle(Duration.ofSeconds(2));
        assertEquals(before, ShadowDialog.getShownDialogs().size());

        String shot = png("Pictures/Screenshots/Screenshot_2.png").getPath();
        added(shot);
        idle(Duration.ofSeconds(2));
        // The same shot reported a second time brings no second preview: one dialog in all.
        added(shot);
        idle(Duration.ofSeconds(2));
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aSecondScreenshotKeepsItsPreviewForItsOwnTime() throws Exception {
        startMain();
        added(png("Pictures/Screenshots/Screenshot_4.png").getPath());
        idle(Duration.ofSeconds(4));
        // The second preview arrives 4 s after the first.
        added(png("Pictures/Screenshots/Screenshot_5.png").getPath());
        // 7 s after the first shot the second preview still shows; 4 s later, 7 s after its own
        // shot, it is gone, so its close time counts from its own arrival.
        idle(Duration.ofSeconds(3)); // past the first preview's own close
        assertNotNull(showing(R.id.screen_shot_imageView));
        idle(Duration.ofSeconds(4));
        assertNull(showing(R.id.screen_shot_imageView));
    }
}
