/*
 * Tests run the recording SDK on Robolectric with a stub provider registered under the "media"
 * authority and a shadowed media scanner, and check that the video list follows the files in the
 * default directory. Each test fakes a video by writing bytes to disk and registering its
 * duration, size and frames with ShadowMediaMetadataRetriever. It then drives initialize, release,
 * recording and upload-status calls and reads the results back through RecPlay.Sharer and the
 * share manager. The metadata has to be registered before the SDK reads that path, which is why
 * the helpers do it as they create each file.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.utils.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.media.MediaScannerShadow;
import stub.media.VideoMediaProvider;

/** The video library, kept in step with the video folder through the media store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class VideoLibraryTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        // Registers the stub provider after the reset, so the SDK's media-store queries in every
        // test go to a provider that starts from the same point.
        Robolectric.setupContentProvider(VideoMediaProvider.class, "media");
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the keep count of 6, which the pruning test lowers to 1, before the process is
        // reset.
        RecPlay.setKeepAutoRecVideoCount(6);
        SdkTestSupport.freshProcess();
    }

    /** A video file of the device: its bytes, and the duration and frames its media shadows give. */
    static File videoFile(String name, long durationMs) throws Exception {
        File file = new File(RecPlay.getDefaultDir(), name + ".mp4");
        file.getParentFile().mkdirs();
        // The contents depend on the name, for example "a frames" and "b frames", so each file
        // gets its own MD5, and the tests use that MD5 as the video id.
        Files.write(file.toPath(), (name + " frames").getBytes("UTF-8"));
        media(file.getAbsolutePath(), durationMs);
        return file;
    }

    /** What the device's media framework reads from the video at path: duration, size, frames. */
    static void media(String path, long durationMs) {
        // Width and height are always 320 by 240, which is why the thumbnail check in the
        // recording test expects a width of 320.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Frame times are in microseconds, as MediaMetadataRetriever takes them; for 3000 ms the
        // frames sit at 1,500,000 and 2,000,000 microseconds.
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 * 2 / 3, frame);
    }

    /**
     * Collects the names in the order the SDK lists its videos.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Video video : RecPlay.Sharer.getVideoList()) {
            names.add(video.getVideoName());
        }
        return names;
    }

    /** The game's activities end (release) and it starts the SDK again in the same process. */
    private static void restart(Application app) throws Exception {
        // Waits for SDK work both before release and after initialize, so the start-up sync has
        // finished before the test asserts anything.
        SdkTestSupport.awaitSdkThreads();
        RecPlay.release(app);
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
    }

    @Test
    public void startUpSyncAddsNewFilesAndDropsRemovedOnes() throws Exception {
        Application app = SdkTestSupport.readyDevice();
        RecPlay.initialize(app);
        File a = videoFile("a", 3000);
        File b = videoFile("b", 6000);
        // Files a and b are written while the SDK is running; they are checked in the list only
        // after the restart.
        restart(app);

        assertEquals(2, RecPlay.Sharer.getVideoList().size());
        // The lookup key is the MD5 of b's bytes, because that is the video id.
        Video info = RecPlay.Sharer.getVideoInfo(MD5Utils.getFileMd5(b));
        assertEquals("b", info.getVideoName());
        assertEquals(b.getAbsolutePath(), info.getVideoUrl());
        assertEquals(b.length(), info.getVideoSize());
        assertEquals(6000, info.getVideoDuration());
        assertTrue(new File(info.getVideoIconUrl()).isFile());
        // A video found by the sync starts with the UNKNOW share status.
        assertEquals(ShareType.UNKNOW.value(), RecPlay.Sharer.getVideoStatus(info.getVideoId()));

        // Second round: a is gone, c is new, and broken has no metadata or frames registered, so
        // the next sync must drop a and add c and broken.
        assertTrue(a.delete());
        videoFile("c", 9000);
        File broken = new File(RecPlay.getDefaultDir(), "broken.mp4"); // the platform makes no thumbnail of it
        Files.write(broken.toPath(), "no frames".getBytes("UTF-8"));
        restart(app);
        List<String> names = names();
        assertEquals(3, names.size());
        assertTrue(names.contains("b") && names.contains("c") && names.contains("broken"));
        // The broken video stays listed but gets no .jpg thumbnail beside it.
        assertFalse(new File(RecPlay.getDefaultDir(), "broken.jpg").exists());
    }

    private static String record(String name) throws Exception {
        String path = RecPlay.getDefaultDir() + "/" + name + ".mp4";
        assertTrue(RecPlay.Recorder.startRecording(path));
        // Registers the metadata between start and stop, so it is in place when stopping brings
        // the new file into the library.
        media(path, 5000);
        Thread.sleep(200);
        assertTrue(RecPlay.Recorder.stopRecording());
        SdkTestSupport.awaitSdkThreads();
        return path;
    }

    @Test
    public void recordingJoinsTheLibraryAndOldestAutoRecordingsArePruned() throws Exception {
        Application app = SdkTestSupport.readyDevice();
        SdkTestSupport.setRoom(app, 512, 2048);
        // A keep count of 1 means recording a second video must remove the first.
        RecPlay.setKeepAutoRecVideoCount(1);
        RecPlay.initialize(app);
        String first = record("first");
        assertEquals("first", RecPlay.Sharer.getLastVideo().getVideoName());
        Thread.sleep(1000); // the media store's date_added counts seconds
        String second = record("second");

        assertEquals(1, RecPlay.Sharer.getVideoList().size());
        Video last = RecPlay.Sharer.getLastVideo();
        assertEquals("second", last.getVideoName());
        assertEquals(MD5Utils.getFileMd5(second), last.getVideoId());
        assertEquals(new File(second).length(), last.getVideoSize());
        assertEquals(5000, last.getVideoDuration());
        // The thumbnail path is the video path with .mp4 replaced by .jpg, for example
        // ".../second.mp4" becomes ".../second.jpg".
        assertEquals(second.replace(".mp4", ".jpg"), last.getVideoIconUrl());
        assertTrue(new File(last.getVideoIconUrl()).length() > 0);
        assertEquals(ShareType.UNKNOW.value(), RecPlay.Sharer.getVideoStatus(last.getVideoId()));
        // Pruning removes both the first video and its thumbnail.
        assertFalse(new File(first).exists());
        assertFalse(new File(first.replace(".mp4", ".jpg")).exists());
        assertEquals(320, RecPlay.Recorder.loadThumbnailFromFilePath(second).getWidth());
    }

    @Test
    public void isUploadingOnlyWithATaskInAnOpenStatus() throws Exception {
        RecPlay.initialize(SdkTestSupport.readyDevice());
        Video video = SdkTestSupport.recordedVideo("clip", 1000, 1);
        String id = video.getVideoId();
        ShareManager manager = RecPlay.getShareManager();
        assertFalse(manager.isUploading(id));
        // The task's start and stop methods are empty, so nothing uploads; only the map entry
        // counts.
        manager.getUploadTaskMaps().put(id, new BaseUploadTask(manager, video) {
            public void startUpload() {
            }

            public void stopUpload() {
            }
        });
        assertFalse("unknown", manager.isUploading(id));
        manager.updataVideoStatus(id, ShareType.PROGRESS.value());
        assertTrue(manager.isUploading(id));
        manager.updataVideoStatus(id, ShareType.FINISH.value());
        assertFalse("finished", manager.isUploading(id));
        manager.updataVideoStatus(id, ShareType.ERROR.value());
        assertFalse("failed", manager.isUploading(id));
        manager.updataVideoStatus(id, ShareType.PAUSE.value());
        manager.getUploadTaskMaps().remove(id);
        assertFalse("no task", manager.isUploading(id));
    }
}
