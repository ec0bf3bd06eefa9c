/*
 * One test walks the video library through start-up sync, recording driven through the Unity entry
 * points, publishing, the UI, share-title templates, crash files, settings and the final release,
 * printing each result. It points the API and share hosts at a local RecPlayServer and seeds two
 * files in the external-storage folder. Their durations and frames are registered through media().
 * It also clears the static lists of UnityPlayer, UIController and StatService, so the printed
 * lists hold only this test's entries. Work that finishes on other threads or on the main looper
 * is awaited with waitFor, which idles the looper and polls a condition for up to ten seconds.
 */
package com.example.host.rec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ShareConfig;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.ui.RecPlayUI;
import com.ZaldaTo.rec.utils.DateUtil;
import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.ui.engine.UIController;
import com.baidu.mobstat.StatService;
import com.example.host.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.media.MediaScannerShadow;
import stub.server.RecPlayServer;

/**
 * The game's (and its Unity engine's) part of the video library, UI, share texts, statistics,
 * crash files and settings. The phone's media store and scanner are the
 * stand-ins of stubs/ (registered here, as the device would have them); the media framework's
 * durations and frames are set through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class LibraryExample {

    @Test
    public void library() throws Exception {
        Application app = HostDevice.ready();
        RecPlayServer server = RecPlayServer.start();
        Constants.API_HOST = server.url();
        Constants.SHARE_HOST = server.url();
        // The channelSwitch entry is set before initialize, so it is already in place for any
        // request the SDK makes at start-up.
        server.channelSwitch.put("host-channel", "1");
        // no account part here: the start-up registration is turned away, so no player is kept
        // for the examples that run after this one in the same process
        server.failNext("create_user", 500);
        // These static lists keep growing across tests in the process, so they are emptied before
        // anything is recorded.
        UnityPlayer.messages.clear();
        UIController.calls.clear();
        StatService.events.clear();

        // The folder is the youshixiu/ root passed to initialize below plus the package name. The
        // start-up sync is expected to index files found there; waitFor below expects exactly 2.
        File folder = new File(Environment.getExternalStorageDirectory(), "youshixiu/" + app.getPackageName());
        folder.mkdirs();
        for (String name : new String[] { "intro", "boss" }) {
            File file = new File(folder, name + ".mp4");
            // The file holds a few bytes of text, so its size is tiny. The duration and frames
            // reported for it come only from media().
            Files.write(file.toPath(), ("video " + name).getBytes("UTF-8"));
            media(file.getPath(), 8000);
        }
        // The keep count is set to 1 before initialize. After run1 and run2 are recorded, the
        // printout shows whether run1.mp4 is still on disk.
        RecPlay.setKeepAutoRecVideoCount(1);
        RecPlay.initialize(app, "/sdcard/youshixiu/");
        // Blocks until both seeded files are in the library, or throws after ten seconds.
        waitFor(() -> RecPlay.Sharer.getVideoList().size() == 2);
        System.out.println("start-up sync of " + folder.getName() + "/: intro.mp4, boss.mp4");
        printLibrary();

        // the engine asks for its messages, by name
        call(RecPlay.class, "setUnityRecordingDelegate", boolean.class, true);
        System.out.println("setUnityRecordingDelegate(true)");
        // Each run records to defaultDir/<name>.mp4 and attaches JSON metadata through the Unity
        // entry point. For example, run1 gets {"run":"run1"}. The loop then waits until the newest
        // video carries that name before the next run starts.
        for (String name : new String[] { "run1", "run2" }) {
            String path = RecPlay.getDefaultDir() + File.separator + name + ".mp4";
            RecPlay.Recorder.startRecording(path);
            call(RecPlay.Recorder.class, "setMetadatasByUnity", String.class, "{\"run\":\"" + name + "\"}");
            // Metadata for the path is registered before stopRecording, so the 1200 ms duration
            // and frames are in place whenever the SDK reads the file.
            media(path, 1200);
            Thread.sleep(1200);
            RecPlay.Recorder.stopRecording();
            waitFor(() -> name.equals(RecPlay.Sharer.getLastVideo().getVideoName()));
        }
        System.out.println("after recording run1 and run2, keeping 1 automatic recording:");
        printLibrary();
        Video last = RecPlay.Sharer.getLastVideo();
        // media() registered 320x240 frames, so an unscaled frame taken from them prints as
        // 320x240.
        Bitmap frame = RecPlay.Recorder.loadThumbnailFromFilePath(last.getVideoUrl());
        System.out.println("getLastVideo(): " + last.getVideoName() + ", getVideoInfo(id).size: "
                + RecPlay.Sharer.getVideoInfo(last.getVideoId()).getVideoSize() + ", getVideoStatus(id): "
                + RecPlay.Sharer.getVideoStatus(last.getVideoId()) + ", loadThumbnailFromFilePath: "
                + frame.getWidth() + "x" + frame.getHeight() + ", run1.mp4 still there: "
                + new File(RecPlay.getDefaultDir(), "run1.mp4").exists());
        // The reflective call returns an Object, which is cast to the path string; only the file
        // name is printed.
        System.out.println("loadThumbnailFromFilePathFromUnity: " + new File((String) call(RecPlay.Recorder.class,
                "loadThumbnailFromFilePathFromUnity", String.class, last.getVideoUrl())).getName());
        // No network is configured in this test, so sharing off Wi-Fi is allowed first. The wait
        // then ends when the newest UnityPlayer message names onUploadCompleted.
        RecPlay.Sharer.setNotWifiAllowShare(true);
        RecPlay.Sharer.publishVideo(last.getVideoUrl(), "Run 2", "");
        waitFor(() -> UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1].equals("onUploadCompleted"));
        System.out.println("UnitySendMessage received:");
        // Holds the UnityPlayer class monitor while walking the shared message list. Each entry
        // prints as object.method(argument).
        synchronized (UnityPlayer.class) {
            for (String[] message : UnityPlayer.messages) {
                System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
            }
        }

        // Building the activity is what lets the SDK show its toolbar. The test waits until the UI
        // engine has recorded a showToolBar call.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(() -> UIController.calls.contains("showToolBar"));
        RecPlayUI ui = RecPlayUI.getInstance(game.get());
        // The callback is registered before the pause and resume below, so any foreground or
        // background notice they cause is printed.
        RecPlay.setEnterForeOrBackCallback(new RecPlayUI.IEnterForeOrBackCallback() {
            public void onEnterForeground() {
                System.out.println("  game told: foreground");
            }

            public void onEnterBackground() {
                System.out.println("  game told: background");
            }
        });
        // Opens the my-video page for the last video, whose id is passed in the videoId extra.
        ui.showUI(RecPlayUI.IRecPlayUI.TYPE_MY_VIDEO, new Intent().putExtra("videoId", last.getVideoId()));
        System.out.println("isShowUI after showUI: " + ui.isShowUI());
        ui.dismissUI();
        game.pause().resume();
        System.out.println("UI engine was told: " + UIController.calls);

        // The title template uses #name# markers. With player=Ann and boss=the dragon, the
        // printout shows what getTitle makes of "#player# beat #boss#".
        ShareConfig texts = new ShareConfig(app);
        texts.setDefaultTitle("#player# beat #boss#");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("player", "Ann");
        values.put("boss", "the dragon");
        System.out.println("title \"#player# beat #boss#\" -> \"" + texts.getTitle(values) + "\"");

        // A silent ACRA report is sent. The wait checks that today's yyyy-MM-dd_error.txt in
        // FileUtils.ERR_PATH exists and contains the message.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("example crash"));
        File daily = new File(FileUtils.ERR_PATH,
                DateUtil.getDateFormat(System.currentTimeMillis(), "yyyy-MM-dd") + "_error.txt");
        waitFor(() -> daily.exists() && new String(Files.readAllBytes(daily.toPath()), "UTF-8").contains("example crash"));
        System.out.println("crash report written to " + daily);

        RecPlay.setPlatform(app, "unity");
        RecPlay.showRecordToolbar(app, true);
        System.out.println("setPlatform(unity), showRecordToolbar(true), setNotWifiAllowShare(true) kept");

        // Destroying the only activity should release the SDK. The printout shows whether
        // getShareManager is now null and what the last UI engine call was.
        game.pause().stop().destroy();
        System.out.println("last activity destroyed -> released: " + (RecPlay.getShareManager() == null)
                + ", UI engine: " + UIController.calls.get(UIController.calls.size() - 1));
        System.out.println("statistics events: " + StatService.events);
        // The keep count and the foreground callback are static settings that outlive this test,
        // so they are set back before the server stops.
        RecPlay.setKeepAutoRecVideoCount(6);
        RecPlay.setEnterForeOrBackCallback(null);
        server.stop();
    }

    /**
     * Prints each library entry with its id, size, duration and the file name of its thumbnail.
     */
    private static void printLibrary() {
        for (Video video : RecPlay.Sharer.getVideoList()) {
            System.out.println("  " + video.getVideoName() + ": id " + video.getVideoId() + ", " + video.getVideoSize()
                    + " bytes, " + video.getVideoDuration() + " ms, thumbnail " + new File(video.getVideoIconUrl()).getName());
        }
    }

    /** What the phone's media framework reads from the video: its duration, size and frames. */
    private static void media(String path, long durationMs) {
        // Duration is given in milliseconds as a string, and the size is fixed at 320x240. Frame
        // times are in microseconds. For 8000 ms, the frames land at 8000*1000/2 = 4,000,000 and
        // 8000*1000*2/3 = 5,333,333 (integer division).
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 * 2 / 3, frame);
    }

    /**
     * getDeclaredMethod finds only methods declared on type itself, including private ones;
     * setAccessible allows calling those. The null receiver means the method must be static. Any
     * exception it throws arrives wrapped in InvocationTargetException.
     */
    private static Object call(Class<?> type, String name, Class<?> param, Object arg) throws Exception {
        Method method = type.getDeclaredMethod(name, param);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    /**
     * The loop polls for up to 10 s. Each turn drains the main looper before checking, then sleeps
     * 20 ms. An exception thrown by the condition propagates at once. A condition that never turns
     * true ends in IllegalStateException.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        throw new IllegalStateException("timed out");
    }
}
