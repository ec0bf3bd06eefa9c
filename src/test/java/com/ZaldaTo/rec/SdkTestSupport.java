package com.ZaldaTo.rec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.ZaldaTo.rec.utils.MD5Utils;
import com.qiniu.conf.Conf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.RecPlayServer;

/**
 * What a test needs around the SDK: the device state that the host's phone would have, and a
 * fresh process. Robolectric keeps static fields from one test to the next, while a real process
 * starts the SDK's singletons anew, so they are cleared here.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** External storage mounted and the write permission granted. */
    public static Application readyDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** The free memory and external storage, in MiB, that the recorder's checks read. */
    public static void setRoom(Application app, int memoryMb, int storageMb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memoryMb * 1024L * 1024L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), storageMb * 256, storageMb * 256,
                storageMb * 256);
    }

    /** Starts the server stand-in and points the SDK's hosts at it (before initialize). */
    public static RecPlayServer startServer() throws IOException {
        RecPlayServer server = RecPlayServer.start();
        Constants.API_HOST = server.url();
        Constants.SHARE_HOST = server.url();
        Conf.UP_HOST = server.url();
        return server;
    }

    /** The connected network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        for (int each : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean on = each == type;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, each, 0, true, on);
            shadowOf(cm).setNetworkInfo(each, info);
            active = on ? info : active;
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /**
     * A recording of size bytes (from seed) in the video folder, put in the video DB as the SDK puts
     * a recording: its row when recording starts, its id (the MD5) and size after the media scan.
     */
    public static Video recordedVideo(String name, int size, long seed) throws IOException {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        File file = new File(RecPlay.getDefaultDir(), name + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        Video video = new Video();
        video.setVideoName(name);
        video.setVideoUrl(file.getAbsolutePath());
        ShareManager.addDataToDb(video);
        video.setVideoId(MD5Utils.getFileMd5(file));
        video.setVideoSize(size);
        ShareManager.updateDbWithRecorded(video);
        return video;
    }

    /** Releases the SDK if a test left it initialized, and clears every singleton. */
    public static void freshProcess() throws Exception {
        awaitSdkThreads();
        if (getStatic(RecPlay.class, "isInitialize").equals(Boolean.TRUE)) {
            RecPlay.release((Application) RecPlay.context);
            awaitSdkThreads(); // release may start RecPlayUI's float-view request
        }
        setStatic(RecPlay.class, "isInitialize", false);
        setStatic(RecordManager.class, "manager", null);
        setStatic(ShareManager.class, "manager", null);
        setStatic(Authorizer.class, "sAuthorizer", null);
        setStatic(com.ZaldaTo.rec.ui.RecPlayUI.class, "sPlayUI", null);
        RecordConfig.DEFAULT_PATH = "/sdcard/youshixiu/";
    }

    /**
     * Waits until no thread but the SDK's long-lived workers runs SDK code, so that work started
     * by one test cannot reach the next one.
     */
    public static void awaitSdkThreads() throws InterruptedException {
        CountDownLatch serialTasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(serialTasksDone::countDown);
        serialTasksDone.await(20, TimeUnit.SECONDS);
        // media scans queued by those tasks run on the platform's background thread, one by one
        CountDownLatch scansDone = new CountDownLatch(1);
        com.android.internal.os.BackgroundThread.getExecutor().execute(scansDone::countDown);
        scansDone.await(20, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && sdkThreadBusy()) {
            Thread.sleep(20);
        }
    }

    private static boolean sdkThreadBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread() || thread.getName().startsWith("UploadTaskThread")
                    || thread.getName().equals("Recorder")) {
                continue;
            }
            // A pool thread runs a task unless it waits in getTask; one that has just started has no
            // frames yet.
            boolean poolWorker = false;
            boolean waitsForTask = false;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.ZaldaTo.")) {
                    return true;
                }
                poolWorker |= frame.getMethodName().equals("runWorker");
                waitsForTask |= frame.getMethodName().equals("getTask");
            }
            if ((poolWorker && !waitsForTask) || (entry.getValue().length == 0 && thread.isAlive() && !thread.isDaemon()
                    && thread.getState() == Thread.State.RUNNABLE)) {
                return true;
            }
        }
        return false;
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
