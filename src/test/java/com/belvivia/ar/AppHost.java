package com.belvivia.ar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belvivia.ar.common.FileDownloadHelper;
import com.belvivia.ar.common.ImageHelper;
import com.belvivia.ar.common.RestHandler;
import com.belvivia.ar.common.ScreenShotListenManager;
import com.belvivia.ar.common.SharePreHelper;
import com.belvivia.ar.common.ShareUtil;
import com.belvivia.ar.common.ToastUtil;
import com.belvivia.ar.common.VersionChecker;
import com.belvivia.ar.main.activity.ARApplication;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part under Robolectric: the stand-in API server the app is pointed at, the
 * downloader's service (Robolectric creates no service on bindService) and a media player that
 * plays what it is given.
 */
public class AppHost {
    private static ApiServer server;
    private static String base;
    private static ApiServer other;

    /** Starts the stand-in server once per run, unless -Dar.api.base points elsewhere. */
    public static synchronized ApiServer server() throws IOException {
        if (base == null) {
            base = System.getProperty("ar.api.base");
            if (base == null) {
                server = ApiServer.start(0);
                base = server.baseUrl();
            }
        }
        System.setProperty("ar.api.base", base);
        return server;
    }

    /**
     * Points the app, until the next setUp, at a second stand-in server whose data is the
     * stand-in's data changed by edit.
     */
    public static ApiServer useServerWith(Consumer<JsonObject> edit) throws IOException {
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(
                Paths.get("stubs/apiserver/api-data.json")), StandardCharsets.UTF_8), JsonObject.class);
        edit.accept(data);
        Path file = Files.createTempFile("api-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("ar.api.data", file.toString());
        try {
            other = ApiServer.start(0);
        } finally {
            System.clearProperty("ar.api.data");
        }
        System.setProperty("ar.api.base", other.baseUrl());
        return other;
    }

    /** Points the app, until the next setUp, at a port where no server listens. */
    public static void useNoServer() throws IOException {
        ApiServer closed = ApiServer.start(0);
        closed.stop();
        System.setProperty("ar.api.base", closed.baseUrl());
    }

    /**
     * Each test gets a new application, but statics live on in the sandbox: clears the app's
     * singletons and flags, then starts the host's services.
     */
    public static void setUp() throws Exception {
        if (other != null) {
            other.stop();
            other = null;
        }
        server();
        for (Class<?> type : new Class<?>[]{SharePreHelper.class, ImageHelper.class, VersionChecker.class,
                ShareUtil.class, FileDownloadHelper.class, ScreenShotListenManager.class, EventBus.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ARApplication.isMainActivityRunning = false;
        RestHandler.remove();
        ToastUtil.toastRelease();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                .create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
        // Service and client share one message flow in this single process; the new service just
        // took it over, so hand it back to the client side.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Robolectric empties the main looper between tests, which can drop a batch of download
        // messages the downloader is waiting on: hand each message to the main thread at once.
        FileDownloader.setGlobalPost2UIInterval(0);
        // The downloader may still be connected to an earlier test's service: drop that connection.
        if (FileDownloadServiceProxy.getImpl().isConnected()) {
            Field guard = FileDownloadServiceProxy.class.getDeclaredField("handler");
            guard.setAccessible(true);
            ((ServiceConnection) guard.get(FileDownloadServiceProxy.getImpl())).onServiceDisconnected(null);
        }
    }

    /** The first view of the type in the tree under view, or null. */
    public static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper, moving its clock on, until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
