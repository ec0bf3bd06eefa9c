/*
 * Tests recording through RecPlay.Recorder: the callbacks the listener gets, the output file and
 * its name, the wake lock, pausing, the failure codes of each start check, audio capture, per-clip
 * metadata, the foreground service, and the white list download. Each test begins from a cleared
 * SDK with 512 MiB free memory and 2048 MiB storage, then start() initializes the SDK and
 * registers a listener that appends each callback as a string to events, so one list comparison
 * checks order and values together. Recording runs on SDK threads, so tests poll or sleep before
 * asserting, and tearDown stops any recording before clearing the audio source and SDK state.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.MetadataMap;
import com.example.host.GameActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.RecPlayServer;

/** Recording through RecPlay.Recorder with the native recorder's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * A CopyOnWriteArrayList because callbacks arrive on the recorder's threads while the test
     * thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Application app;

    /**
     * Each callback records its code or seconds, so "failed 9" and "time 2" can be compared as
     * plain strings.
     */
    private final RecPlay.Recorder.RecorderListener listener = new RecPlay.Recorder.RecorderListener() {
        public void onRecordingPrepared() {
            events.add("prepared");
        }

        public void onRecordingStarted() {
            events.add("started");
        }

        public void onRecordingFailed(int code, String msg) {
            events.add("failed " + code);
        }

        public void onRecordingWarning(int code, String msg) {
            events.add("warning " + code);
        }

        public void onRecordingTime(int seconds) {
            events.add("time " + seconds);
        }

        public void onRecordingStopped() {
            events.add("stopped");
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        app = SdkTestSupport.readyDevice();
        // Enough memory and storage for every start check to pass unless a test lowers them.
        SdkTestSupport.setRoom(app, 512, 2048);
    }

    @After
    public void tearDown() throws Exception {
        // Stops first, so a recording still running cannot write files or call the listener after
        // the SDK is cleared.
        RecPlay.Recorder.stopRecording();
        ShadowAudioRecord.clearSource();
        SdkTestSupport.freshProcess();
    }

    private void start() {
        RecPlay.initialize(app);
        // The listener is registered only after initialize.
        RecPlay.Recorder.registerListener(listener);
    }

    @Test
    public void recordsTheFileWithEventsAndWakeLock() throws Exception {
        start();
        assertTrue(RecPlay.Recorder.isHDSupported());

        assertTrue(RecPlay.Recorder.startRecording());
        assertTrue(RecPlay.Recorder.isRecording());
        // The wake lock is held from the start of recording and released on stop, as checked after
        // stopping.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Polls up to 100 × 50 ms, about 5 s, for the second time tick.
        for (int i = 0; i < 100 && !events.contains("time 2"); i++) {
            Thread.sleep(50);
        }
        // getRecTime is in milliseconds, so two ticks mean at least 2000.
        assertTrue(RecPlay.Recorder.getRecTime() >= 2000);
        assertTrue(RecPlay.Recorder.stopRecording());

        assertFalse(RecPlay.Recorder.isRecording());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A successful start sends no "prepared" event, and no warnings come in between.
        assertEquals(Arrays.asList("started", "time 1", "time 2", "stopped"), events);
        File file = new File(RecPlay.Recorder.getLastRecordingFile());
        assertEquals(new File(RecPlay.getDefaultDir()), file.getParentFile());
        // With no path given, the file goes in the default dir, named by the app label followed by
        // twelve digits.
        assertTrue(file.getName().matches("HostGame\\d{12}\\.mp4"));
        // More than 10 × 4096 = 40960 bytes were written.
        assertTrue(file.length() > 10 * 4096);
    }

    @Test
    public void pauseLeavesTimeOutAndFollowsTheActivity() throws Exception {
        start();
        String path = RecPlay.getDefaultDir() + "/paused.mp4";
        assertTrue(RecPlay.Recorder.startRecording(path));
        Thread.sleep(300);
        assertTrue(RecPlay.Recorder.pauseRecording());
        assertTrue(RecPlay.Recorder.isPaused());
        // Recording time is frozen while paused: 600 ms later it is unchanged.
        long atPause = RecPlay.Recorder.getRecTime();
        Thread.sleep(600);
        assertEquals(atPause, RecPlay.Recorder.getRecTime());
        assertTrue(RecPlay.Recorder.resumeRecording());
        assertFalse(RecPlay.Recorder.isPaused());

        ActivityController<GameActivity> activity = Robolectric.buildActivity(GameActivity.class).setup();
        // Pausing the activity pauses the recording, and resuming it resumes the recording.
        activity.pause();
        assertTrue(RecPlay.Recorder.isPaused());
        activity.resume();
        assertFalse(RecPlay.Recorder.isPaused());
        RecPlay.Recorder.stopRecording();
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void eachFailedCheckReachesTheListener() throws Exception {
        start();
        // Each check is made to fail alone and restored before the next; the codes expected below
        // follow in this order: library 7, memory 32 MiB gives 9, storage 50 MiB gives 10, a path
        // that cannot be created gives 0.
        Recorder.isLoadSystemLib = false;
        assertFalse(RecPlay.Recorder.startRecording());
        Recorder.isLoadSystemLib = true;

        SdkTestSupport.setRoom(app, 32, 2048);
        assertFalse(RecPlay.Recorder.startRecording());
        SdkTestSupport.setRoom(app, 512, 50);
        assertFalse(RecPlay.Recorder.startRecording());
        SdkTestSupport.setRoom(app, 512, 2048);
        // An empty regular file, so no directory can be made beneath it.
        File plainFile = new File(app.getFilesDir(), "plain");
        new FileOutputStream(plainFile).close();
        assertFalse(RecPlay.Recorder.startRecording(plainFile + "/sub/x.mp4"));

        assertEquals(Arrays.asList("failed 7", "failed 9", "failed 10", "failed 0"), events);
        assertFalse(RecPlay.Recorder.isRecording());
    }

    @Test
    public void audioIsCapturedOnlyWhenEnabled() throws Exception {
        // 512 bytes of one repeated value, a pattern that can be searched for in the recorded
        // file.
        final byte[] sample = new byte[512];
        Arrays.fill(sample, (byte) 0xA5);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20); // a microphone hands out its samples as they come
                } catch (InterruptedException e) {
                    // An interrupted read hands back no bytes.
                    return 0;
                }
                System.arraycopy(sample, 0, data, offset, Math.min(size, sample.length));
                return Math.min(size, sample.length);
            }
        });
        start();
        RecordConfig config = RecordConfig.getConfig(app);
        config.audioEnable = true;
        // Saved so that the next startRecording reads the audio setting.
        config.saveConfig(app);
        String path = RecPlay.getDefaultDir() + "/audio.mp4";
        RecPlay.Recorder.startRecording(path);
        Thread.sleep(300);
        RecPlay.Recorder.stopRecording();
        byte[] content = Files.readAllBytes(new File(path).toPath());
        // Found past the start of the file, so the samples were written into the recording.
        assertTrue(indexOf(content, sample) > 0);

        config.audioEnable = false;
        config.saveConfig(app);
        // The same path is overwritten, so the sample's absence below proves audio was not
        // captured this time.
        RecPlay.Recorder.startRecording(path);
        Thread.sleep(300);
        RecPlay.Recorder.stopRecording();
        assertEquals(-1, indexOf(Files.readAllBytes(new File(path).toPath()), sample));
    }

    @Test
    public void eachClipKeepsItsOwnMetadataUnderItsMd5OnlyWhileRecording() throws Exception {
        start();
        // Set while nothing records, so it is dropped: neither clip's list holds the key
        // "ignored".
        RecPlay.Recorder.setMetadata("ignored", "before start");
        String[] clips = new String[2];
        for (int i = 0; i < 2; i++) {
            String arena = i == 0 ? "frost-keep" : "lava-pit";
            clips[i] = RecPlay.getDefaultDir() + "/" + arena + ".mp4";
            RecPlay.Recorder.startRecording(clips[i]);
            RecPlay.Recorder.setMetadata("arena", arena);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("level", i + 1);
            // A single pair and a map both append in call order, giving arena before level.
            RecPlay.Recorder.setMetadata(map);
            Thread.sleep(200);
            RecPlay.Recorder.stopRecording();
        }

        // Clips are keyed by the MD5 of the finished file, so each lookup runs after
        // stopRecording.
        MetadataMap<String, List<Metadata>> kept = MetadataMap.getMap(app.getPackageName());
        assertEquals("[{\"key\":\"arena\",\"value\":\"frost-keep\"},{\"key\":\"level\",\"value\":1}]",
                new Gson().toJson(kept.get(MD5Utils.getFileMd5(clips[0]))));
        assertEquals("[{\"key\":\"arena\",\"value\":\"lava-pit\"},{\"key\":\"level\",\"value\":2}]",
                new Gson().toJson(kept.get(MD5Utils.getFileMd5(clips[1]))));
    }

    @Test
    public void recorderServiceShowsNotificationAndToasts() throws Exception {
        start();
        // The service is created before recording so that its foreground notification can be read.
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        // a game whose manifest gives its label as plain text, not as a resource
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Dragon Run";
        RecPlay.Recorder.startRecording();
        assertEquals("正在录制...", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertEquals("Dragon Run", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // The label given as plain text also names the default file.
        assertTrue(new File(RecPlay.Recorder.getLastRecordingFile()).getName().matches("Dragon Run\\d{12}\\.mp4"));
        RecPlay.Recorder.stopRecording();
        // Stopping the recording takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        SdkTestSupport.setRoom(app, 512, 50);
        RecPlay.Recorder.startRecording();
        // The 50 MiB storage check fails; its toast is posted to the main thread, so the looper is
        // idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDCard存储空间不足100M,录制失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcastsAreGatedOnCpuSupport() throws Exception {
        start();
        // The service exists, so the broadcast has a receiver; nothing happens only because of the
        // CPU check.
        Robolectric.buildService(RecorderService.class).create();
        // This machine's CPU has no ARMv7 NEON line in /proc/cpuinfo, so the broadcasts do nothing.
        assertEquals(-5, RecPlay.Recorder.isSupported());
        app.sendBroadcast(new Intent(RecorderService.RecorderAction.RECORD_START));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives any recording the broadcast might have started time to report before checking that
        // none did.
        Thread.sleep(300);
        assertFalse(RecPlay.Recorder.isRecording());
        assertTrue(events.isEmpty());
    }

    @Test
    public void whiteListIsDownloadedUntilOneSucceedsThenServedFromTheCache() throws Exception {
        // This test starts its own server, since the others make no network calls.
        RecPlayServer server = SdkTestSupport.startServer();
        server.whiteList.put(android.os.Build.MODEL, "whitelist-v1");
        // The first white list request answers with HTTP 500.
        server.failNext("new_whitelist", 500);
        try {
            start();
            // Waits for the first request, then 300 ms more for it to fail.
            for (int i = 0; i < 100 && server.count("new_whitelist") == 0; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            // the failed download cached nothing, so this call downloads again
            assertEquals("", Recorder.getNetConfig("35", android.os.Build.MODEL));
            File cache = new File(app.getFilesDir(), "V1.0.20_1429/white_list_download");
            // The retried download writes the cache file; polls up to about 5 s until it is
            // non-empty.
            for (int i = 0; i < 100 && cache.length() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals("whitelist-v1", Recorder.getNetConfig("35", android.os.Build.MODEL));
            // isSupported reads the white list from the cache, so the request count stays at two.
            RecPlay.Recorder.isSupported();
            assertEquals("whitelist-v1", Recorder.getNetConfig("35", android.os.Build.MODEL));
            // Exactly two requests: the one that failed and the one that succeeded.
            assertEquals(2, server.count("new_whitelist"));
            assertTrue(Recorder.getConfigPath().endsWith("V1.0.20_1429/white_list.cfg"));
        } finally {
            server.stop();
        }
    }

    /**
     * First index where part occurs in content, or -1 if none, found by comparing each window of
     * part's length in turn.
     */
    private static int indexOf(byte[] content, byte[] part) {
        for (int i = 0; i + part.length <= content.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(content, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
