/*
 * Publishes recordings through RecPlay.Sharer and checks the order of listener callbacks and what
 * RecPlayServer received, on both paths: chunked upload_to_location calls to the API server when
 * the upload switch is 0, and block uploads (mkblk, bput, mkfile) to the cloud store when it is 1.
 * Each test starts on wifi with the media store provider registered, a fresh SDK and the Events
 * listener attached. File sizes are multiples of MB, so the chunk and percent counts in the
 * assertions follow from them, and server.failNext scripts refusals to test the resend rules.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.ZaldaTo.rec.utils.MetadataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.media.VideoMediaProvider;
import stub.server.RecPlayServer;

/** Sharer.publishVideo of a recording to the API server (switch 0) and to the cloud store (switch 1). */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    /**
     * 1048576 bytes, the size of each API chunk: a 3.5 MB file sends four chunks.
     */
    static final int MB = 1048576;
    private final Events events = new Events();
    private RecPlayServer server;

    /** What the game's SharerListener hears; can pause an upload once its progress passes a mark. */
    static class Events implements RecPlay.Sharer.SharerListener {
        /**
         * Copy-on-write, so the test thread can read and clear it while upload threads append.
         */
        final List<String> list = new CopyOnWriteArrayList<String>();
        /**
         * Float.MAX_VALUE means never pause; after the single pause it is set back so the resumed
         * upload runs on.
         */
        volatile float pauseAbove = Float.MAX_VALUE;
        /**
         * The id passed to pausePublishVideo; left null, it pauses every upload.
         */
        volatile String pauseId;
        /**
         * Runs once, on the uploading thread, at the next progress report, and can block that
         * thread.
         */
        volatile Runnable onProgress;

        public void onUploadPreparing(String id) {
            list.add("preparing");
        }

        public void onUploadPrepared(String id, String url) {
            list.add("prepared " + url);
        }

        public void onUploadStarted(String id) {
            list.add("started");
        }

        public void onUploadProgress(String id, float percent) {
            list.add("progress " + (int) percent);
            // Read and cleared before it runs, so the action fires once even when it blocks or
            // throws.
            Runnable action = onProgress;
            onProgress = null;
            if (action != null) {
                action.run();
            }
            // With pauseAbove 0 the first report (28) pauses; with 40 the fourth block report (44)
            // does.
            if (percent > pauseAbove) {
                pauseAbove = Float.MAX_VALUE;
                RecPlay.Sharer.pausePublishVideo(pauseId);
            }
        }

        public void onUploadFailed(String id, int code, String msg) {
            list.add("failed " + code);
        }

        public void onUploadPaused(String id) {
            list.add("paused");
        }

        public void onUploadCompleted(String id) {
            list.add("completed");
        }

        /** Waits for the event and returns every event heard so far, then forgets them. */
        List<String> await(String event) throws InterruptedException {
            // The wait is capped at thirty seconds, and the failure message lists what was heard.
            long end = System.currentTimeMillis() + 30000;
            while (!list.contains(event)) {
                if (System.currentTimeMillis() > end) {
                    fail("no " + event + " in " + list);
                }
                Thread.sleep(10);
            }
            // The snapshot is copied before the list is cleared, so the caller keeps it and the
            // next await starts empty.
            List<String> heard = Arrays.asList(list.toArray(new String[0]));
            list.clear();
            return heard;
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        server = SdkTestSupport.startServer();
        Application app = SdkTestSupport.readyDevice();
        Robolectric.setupContentProvider(VideoMediaProvider.class, "media"); // the device's media store
        SdkTestSupport.network(ConnectivityManager.TYPE_WIFI);
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
        RecPlay.Sharer.registerListener(events);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
        server.stop();
    }

    @Test
    public void publishToApiServerPausesResumesFromHeldChunksAndSendsMetadata() throws Exception {
        // 3.5 MB gives four 1 MB chunks, reported as 28, 57, 85 and 100: 1/3.5 = 28.57 and 2/3.5 =
        // 57.14, each cut down to an int by Events.
        Video video = SdkTestSupport.recordedVideo("clip", 3 * MB + MB / 2, 1);
        String id = video.getVideoId();
        byte[] bytes = Files.readAllBytes(new File(video.getVideoUrl()).toPath());
        // what a stop after Recorder.setMetadata("level", 3) keeps under the file's MD5
        MetadataMap.getMap(RecPlay.PACKAGE_NAME).put(id, Collections.singletonList(new Metadata("level", 3)));
        // Pause this video at its first progress report.
        events.pauseId = id;
        events.pauseAbove = 0;

        assertEquals(id, RecPlay.Sharer.publishVideo(video.getVideoUrl(), "Boss fight", "Level 3"));
        String url = server.url() + "/video/play/" + id;
        // preparing is heard twice before prepared, once when the video is queued and once when a
        // worker takes it, and the play url is the server address, /video/play/ and the id.
        assertEquals(Arrays.asList("preparing", "preparing", "prepared " + url, "started", "progress 28", "paused"),
                events.await("paused"));
        assertEquals(ShareType.PAUSE.value(), RecPlay.Sharer.getVideoStatus(id));
        // Only the first chunk went out before the pause.
        assertEquals(1, server.count("upload_to_location"));

        // Publishing the paused file again resumes it: the reports start over at 28, but
        // upload_to_location rises only from 1 to 4, so the chunk already held is not sent again.
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "Boss fight", "Level 3");
        assertEquals(Arrays.asList("preparing", "preparing", "prepared " + url, "started", "progress 28", "progress 57",
                "progress 85", "progress 100", "completed"), events.await("completed"));
        assertEquals(4, server.count("upload_to_location"));
        assertArrayEquals(bytes, server.files.get(id));
        Map<String, String> sent = server.videos.get(id);
        assertEquals("Boss fight", sent.get("title"));
        assertEquals("Level 3", sent.get("content"));
        assertEquals("4", sent.get("chunks"));
        assertEquals("1", sent.get("uid"));
        // The metadata kept under the id is sent as a JSON array of key and value objects.
        assertEquals("[{\"key\":\"level\",\"value\":3}]", sent.get("metadata"));
        // After completion the local file and the SDK's record of the video are both gone.
        assertFalse(new File(video.getVideoUrl()).exists());
        assertNull(RecPlay.Sharer.getVideoInfo(id));
        RecPlay.Sharer.resumePublishVideo(id); // its record is gone: nothing to resume

        // the same content again: the server holds it (1061), so it completes without uploading
        Video copy = SdkTestSupport.recordedVideo("copy", 3 * MB + MB / 2, 1);
        RecPlay.Sharer.publishVideo(copy.getVideoUrl(), "again", "");
        // No started or progress events: the upload completes right after prepared, and no chunk
        // is sent.
        assertEquals(Arrays.asList("preparing", "preparing", "prepared " + url, "completed"), events.await("completed"));
        assertEquals(4, server.count("upload_to_location"));
    }

    @Test
    public void publishToCloudStorePausesAllAndResumesFromRecordedBlocks() throws Exception {
        // A switch of 1 sends the upload through the cloud-store path.
        server.uploadSwitch = "1";
        // At 9 MB each 1 MB piece adds about 11 percent; the counts fit 4 MB blocks, each opened
        // by an mkblk that carries its first piece: blocks of 4, 4 and 1 MB give 3 mkblk and 3 + 3
        // + 0 bput.
        Video video = SdkTestSupport.recordedVideo("cloud", 9 * MB, 2);
        String id = video.getVideoId();
        byte[] bytes = Files.readAllBytes(new File(video.getVideoUrl()).toPath());
        // The resume record for the upload is named by the id; it exists while the upload is
        // paused and is removed on completion.
        File record = new File(Environment.getExternalStorageDirectory(), "youshixiu/._qn_upload_cache/" + id);
        events.pauseAbove = 40; // the first block ends at 44%; pauseId null pauses all

        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "Cloud", "");
        // subList(4, 9) skips the four events before the first block report and keeps the reports
        // up to the pause.
        assertEquals(Arrays.asList("progress 11", "progress 22", "progress 33", "progress 44", "paused"),
                events.await("paused").subList(4, 9));
        assertTrue(record.exists());

        // Resuming starts from the recorded block: after started, the first report is 44 rather
        // than 11.
        RecPlay.Sharer.resumePublishVideo(id);
        List<String> heard = events.await("completed");
        assertEquals(Arrays.asList("started", "progress 44", "progress 55"), heard.subList(3, 6));
        // Three mkblk and six bput are exactly one pass over the file, so nothing in the recorded
        // first block was sent twice.
        assertEquals(3, server.count("mkblk"));
        assertEquals(6, server.count("bput"));
        assertArrayEquals(bytes, server.files.get(id));
        Map<String, String> saved = server.videos.get(id);
        assertEquals("bb", saved.get("x:a"));
        assertEquals(id, saved.get("key"));
        assertEquals(id, saved.get("hash")); // the server's MD5 of what it put together
        assertEquals("p1", saved.get("persistentId"));
        assertFalse(record.exists());

        // each upload's report hands its connection back: ten more, as many as the pool holds for one host
        for (int i = 0; i < 10; i++) {
            // Each small video gets a different third argument from the others and from the 9 MB
            // video.
            Video small = SdkTestSupport.recordedVideo("small" + i, 1000, 20 + i);
            RecPlay.Sharer.publishVideo(small.getVideoUrl(), "t", "");
            events.await("completed");
        }
        // One report for the 9 MB video and one for each of the ten small ones.
        assertEquals(11, server.count("save_qiniu_data"));
    }

    @Test
    public void aQueuedVideoIsNotQueuedTwiceAndPauseAllPausesIt() throws Exception {
        Video[] videos = new Video[4];
        for (int i = 0; i < videos.length; i++) {
            videos[i] = SdkTestSupport.recordedVideo("queued" + i, MB, 10 + i);
        }
        synchronized (server) { // the server answers nobody yet: three workers wait on it, one video stays queued
            for (Video video : videos) {
                RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
            }
            awaitCount("preparing", 4 + 3); // once when queued, once when a worker takes it
            // Publishing the still-queued video again neither queues it twice nor adds a preparing
            // event.
            RecPlay.Sharer.publishVideo(videos[3].getVideoUrl(), "t", "d");
            // With all three workers blocked on the server, pausing everything reaches only the
            // queued video, so one paused event is heard.
            RecPlay.Sharer.pausePublishVideo(null);
            assertEquals(1, count("paused"));
            assertEquals(ShareType.PAUSE.value(), RecPlay.Sharer.getVideoStatus(videos[3].getVideoId()));
        }
        // Leaving the synchronized block lets the server answer, and the three running uploads
        // finish.
        awaitCount("completed", 3);
        RecPlay.Sharer.resumePublishVideo(videos[3].getVideoId());
        awaitCount("completed", 4);
        SdkTestSupport.awaitSdkThreads();
        // Nine preparing events: four at queueing, three when workers took videos, and two when
        // the paused fourth was resumed and taken; its second publish added none.
        assertEquals(4 + 3 + 2, count("preparing"));
        assertEquals(4, count("completed"));
    }

    private long count(String event) {
        // Counts over the live list; this test never calls Events.await, which would clear it.
        return events.list.stream().filter(event::equals).count();
    }

    /** Waits, as Events.await does, until the event was heard n times, keeping what was heard. */
    private void awaitCount(String event, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (count(event) < n) {
            if (System.currentTimeMillis() > end) {
                fail(n + " " + event + " not in " + events.list);
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void missingFileAndServerRefusalFail() throws Exception {
        // A path with no file behind it fails with -2, the first event heard.
        RecPlay.Sharer.publishVideo(RecPlay.getDefaultDir() + "/gone.mp4", "t", "d");
        assertEquals("failed -2", events.await("failed -2").get(0));

        // A chunk reply with result code 1009 fails the upload with that code before any chunk is
        // sent.
        server.chunkResultCode = 1009;
        Video video = SdkTestSupport.recordedVideo("refused", MB, 3);
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        assertEquals(Arrays.asList("preparing", "preparing", "failed 1009"), events.await("failed 1009"));
        assertEquals(0, server.count("upload_to_location"));

        // a file cut short while it uploads: its next chunk cannot be read
        server.chunkResultCode = 1;
        final Video cut = SdkTestSupport.recordedVideo("cut", 3 * MB, 7);
        // Truncating the file at the first progress report leaves the next chunk unreadable, and
        // the upload fails with -1.
        events.onProgress = () -> {
            try {
                new FileOutputStream(cut.getVideoUrl()).close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        };
        RecPlay.Sharer.publishVideo(cut.getVideoUrl(), "t", "d");
        events.await("failed -1");
    }

    @Test
    public void requestsAreResentOn5xx406996AFailedJsonReplyAndABlockOn701() throws Exception {
        Video video = SdkTestSupport.recordedVideo("retry", MB + 1, 4);
        // 503, 406 and 996 are each resent: MB + 1 bytes makes two chunks, so two accepted sends
        // plus three refused ones give five.
        server.failNext("upload_to_location", 503, 406, 996);
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        events.await("completed");
        assertEquals(2 + 3, server.count("upload_to_location"));
        assertEquals(MB + 1, server.files.get(video.getVideoId()).length);

        // a 2xx reply whose result_code is not 1 counts as failed; after three resends the upload fails
        video = SdkTestSupport.recordedVideo("bad", MB, 5);
        // Four 200 replies that fail on result_code: the first send and three resends all fail, so
        // the count grows by 4 to 9 and the upload fails with -1.
        server.failNext("upload_to_location", 200, 200, 200, 200);
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        events.await("failed -1");
        assertEquals(5 + 4, server.count("upload_to_location"));

        server.uploadSwitch = "1";
        video = SdkTestSupport.recordedVideo("cloudretry", 2 * MB, 6);
        byte[] bytes = Files.readAllBytes(new File(video.getVideoUrl()).toPath());
        server.failNext("bput", 500, 701); // 701: the whole block is sent again, from its first byte
        // mkfile refused with 503 and then 400 is resent both times, three calls in all.
        server.failNext("mkfile", 503, 400);
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        events.await("completed");
        // Two MB fits in one block of two pieces: mkblk; bput refused with 500 and resent; that
        // resend refused with 701, so the block restarts with mkblk and one bput; in all, 2 mkblk
        // and 3 bput.
        assertEquals(2, server.count("mkblk"));
        assertEquals(3, server.count("bput"));
        assertEquals(3, server.count("mkfile"));
        assertArrayEquals(bytes, server.files.get(video.getVideoId()));
    }
}
