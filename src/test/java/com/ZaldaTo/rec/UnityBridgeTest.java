/*
 * Tests the bridge to the Unity engine: SDK methods the engine calls by name are invoked through
 * reflection, and each event the SDK sends is read from UnityPlayer.messages, where every message
 * must target RecPlayPrefab. Each test starts from a cleared SDK, a new local server, ample memory
 * and storage, a Wi-Fi connection and an empty message list. The test drives failed and successful
 * recording starts, metadata and thumbnails, then a publish, and compares the last message of each
 * method, in the order the methods first came, against the expected JSON.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.MetadataMap;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.RecPlayServer;

/** The Unity engine's calls by name, and every event reaching its RecPlayPrefab object. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private RecPlayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.readyDevice();
        SdkTestSupport.setRoom(app, 512, 2048);
        SdkTestSupport.network(ConnectivityManager.TYPE_WIFI);
        // The message list is static, so it is emptied to hold only this test's messages.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
        server.stop();
    }

    /** What the engine does: a private static of the SDK, called by name. */
    static Object engineCalls(Class<?> type, String name, Class<?> param, Object arg) throws Exception {
        // getDeclaredMethod also finds private methods; invoking with null works because they are
        // static.
        Method method = type.getDeclaredMethod(name, param);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    /** The last message of each method the engine got, in the order they first came. */
    private static Map<String, String> heard(String until) throws InterruptedException {
        // A LinkedHashMap keeps each method at its first arrival while later messages overwrite
        // its value, so onUploadProgress ends at 100.0.
        Map<String, String> heard = new LinkedHashMap<String, String>();
        // Rereads the whole list every 10 ms, for at most 10 s, until the awaited method has been
        // heard.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !heard.containsKey(until); Thread.sleep(10)) {
            synchronized (UnityPlayer.class) {
                for (String[] message : UnityPlayer.messages) {
                    assertEquals("RecPlayPrefab", message[0]);
                    heard.put(message[1], message[2]);
                }
            }
        }
        return heard;
    }

    @Test
    public void recorderAndUploadEventsReachTheEngineAsJson() throws Exception {
        RecPlay.initialize(app, "/sdcard/unitygame/");
        // At 32 MiB the start fails, but with no delegate set yet nothing reaches the engine.
        SdkTestSupport.setRoom(app, 32, 2048);
        RecPlay.Recorder.startRecording();
        assertTrue("no delegate yet", UnityPlayer.messages.isEmpty());

        engineCalls(RecPlay.class, "setUnityRecordingDelegate", boolean.class, true);
        // Now the same failure is sent, giving the first expected message.
        RecPlay.Recorder.startRecording();
        // Memory restored, so the next start succeeds.
        SdkTestSupport.setRoom(app, 512, 2048);
        String path = RecPlay.getDefaultDir() + "/unity.mp4";
        RecPlay.Recorder.startRecording(path);
        // The JSON number is kept as 3.0, as the metadata checks below show.
        engineCalls(RecPlay.Recorder.class, "setMetadatasByUnity", String.class, "{\"level\":3}");
        // 1300 ms is long enough for one time tick, seconds 1, before stopping.
        Thread.sleep(1300);
        RecPlay.Recorder.stopRecording();
        String id = MD5Utils.getFileMd5(path);
        assertEquals("[{\"key\":\"level\",\"value\":3.0}]", new Gson().toJson(MetadataMap.getMap(app.getPackageName()).get(id)));
        VideoLibraryTest.media(path, 4000);
        assertEquals(path.replace(".mp4", ".jpg"),
                engineCalls(RecPlay.Recorder.class, "loadThumbnailFromFilePathFromUnity", String.class, path));
        assertTrue(new File(path.replace(".mp4", ".jpg")).length() > 0);
        // a recording the game named otherwise keeps its bytes: the JPEG goes beside it
        File other = new File(RecPlay.getDefaultDir(), "unity.3gp");
        Files.copy(new File(path).toPath(), other.toPath());
        VideoLibraryTest.media(other.getPath(), 4000);
        // Any other extension keeps its name and gets ".jpg" appended, so the video file itself is
        // not overwritten.
        assertEquals(other.getPath() + ".jpg",
                engineCalls(RecPlay.Recorder.class, "loadThumbnailFromFilePathFromUnity", String.class, other.getPath()));
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(other.toPath()));

        RecPlay.Sharer.publishVideo(path, "Boss", "Level 3");
        // Publishing starts the upload; waits until onUploadCompleted is heard.
        Map<String, String> heard = heard("onUploadCompleted");
        List<String> expected = new ArrayList<String>();
        // The memory failure's message names 64M; every JSON carries progress 0.0 and seconds 0
        // unless a value is set.
        expected.add("onRecordingFailed {\"errCode\":9,\"errMsg\":\"AVAILABLE_MEMORY_TOO_LOW [64M]\",\"progress\":0.0,\"seconds\":0}");
        expected.add("onRecordingStarted ");
        expected.add("onRecordingTime {\"errCode\":0,\"progress\":0.0,\"seconds\":1}");
        expected.add("onRecordingStopped ");
        // The tail shared by the upload events, whose videoId is the file's MD5.
        String video = "\"progress\":0.0,\"seconds\":0,\"videoId\":\"" + id + "\"}";
        expected.add("onUploadPreparing {\"errCode\":0," + video);
        // The share URL is the server's URL, then /video/play/, then the video id.
        expected.add("onUploadPrepared {\"errCode\":0,\"progress\":0.0,\"seconds\":0,\"shareUrl\":\""
                + server.url() + "/video/play/" + id + "\",\"videoId\":\"" + id + "\"}");
        expected.add("onUploadStarted {\"errCode\":0," + video);
        expected.add("onUploadProgress {\"errCode\":0,\"progress\":100.0,\"seconds\":0,\"videoId\":\"" + id + "\"}");
        expected.add("onUploadCompleted {\"errCode\":0," + video);
        List<String> actual = new ArrayList<String>();
        for (Map.Entry<String, String> entry : heard.entrySet()) {
            actual.add(entry.getKey() + " " + entry.getValue());
        }
        assertEquals(expected, actual);
        // The server got the same metadata for this video id as was kept on the device.
        assertEquals("[{\"key\":\"level\",\"value\":3.0}]", server.videos.get(id).get("metadata"));
    }
}
