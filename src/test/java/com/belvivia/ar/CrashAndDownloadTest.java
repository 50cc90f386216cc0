/*
 * Checks two app-wide services after AppHost.setUp. The first is the default uncaught-exception
 * handler, which leaves crash text in a file under Constant.CRASH_SAVE_PATH. The second is
 * FileDownloadHelper, which saves into Constant.DOWNLOAD_SAVE_PATH and reports through a sticky
 * DownloadEvent on the default EventBus.
 */
package com.belvivia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvivia.ar.common.Constant;
import com.belvivia.ar.common.FileDownloadHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CrashAndDownloadTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashFolder() throws Exception {
        // A bare thread with no handler of its own, so its exception reaches the process-wide
        // default handler.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash-marker-42");
        });
        thread.start();
        // The default handler runs on the dying thread, so after join the crash file has been
        // written.
        thread.join();
        boolean found = false;
        // Files from earlier crashes may be in the folder too; one holding the marker is enough.
        for (File log : new File(Constant.CRASH_SAVE_PATH).listFiles()) {
            found |= new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("crash-marker-42");
        }
        assertTrue(found);
    }

    @Test
    public void downloadReportsCompletionAndErrorAsStickyEvents() throws Exception {
        Files.createDirectories(Paths.get("target/api-files"));
        // 4096 zero bytes, the size the saved file must have.
        Files.write(Paths.get("target/api-files/card-pack.bin"), new byte[4096]);
        String url = AppHost.server().baseUrl() + "files/card-pack.bin";
        FileDownloadHelper.getInstant().startDown(url);
        AppHost.waitFor("completed event", () -> {
            FileDownloadHelper.DownloadEvent event = EventBus.getDefault().getStickyEvent(FileDownloadHelper.DownloadEvent.class);
            // Sticky events outlive their post, so a completion posted before the wait began is
            // still seen.
            return event != null && event.getListCompleted() != null;
        });
        assertTrue(EventBus.getDefault().getStickyEvent(FileDownloadHelper.DownloadEvent.class).getListCompleted().contains(url));
        assertEquals(4096, new File(Constant.DOWNLOAD_SAVE_PATH, "card-pack.bin").length());

        FileDownloadHelper.getInstant().startDown(AppHost.server().baseUrl() + "files/missing.bin");
        // The sticky slot holds only the latest DownloadEvent, so this waits until the failed
        // download's event replaces the completed one.
        AppHost.waitFor("error event", () -> EventBus.getDefault().getStickyEvent(FileDownloadHelper.DownloadEvent.class).isError());
    }
}
