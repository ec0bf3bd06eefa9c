/*
 * Checks how uploads respond to connectivity broadcasts and to UploadService starting, using the
 * Events listener from PublishTest. Setup starts on mobile data with the media store provider
 * registered, so a publish is refused with -4 until wifi connects or the not-wifi setting allows
 * it. broadcast sets the network, sends CONNECTIVITY_ACTION and idles the main looper, so the
 * receivers have run before the test goes on.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import stub.media.VideoMediaProvider;
import stub.server.RecPlayServer;

/** ConnectionChangeReceiver and UploadService pause or resume uploads as the network changes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
    /**
     * Each test instance has its own listener, registered with Sharer only after initialize.
     */
    private final PublishTest.Events events = new PublishTest.Events();
    private RecPlayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.readyDevice();
        Robolectric.setupContentProvider(VideoMediaProvider.class, "media"); // the device's media store
        // Starting on mobile data makes a publish fail with -4 until wifi connects or
        // setNotWifiAllowShare(true) is set.
        SdkTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
        RecPlay.Sharer.registerListener(events);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
        server.stop();
    }

    private void broadcast(int network) {
        SdkTestSupport.network(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the queued broadcast before broadcast returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadRefusedOnMobileDataResumesWhenWifiConnects() throws Exception {
        // The bytes are read before publishing, because a completed upload deletes the file, as
        // PublishTest checks.
        Video video = SdkTestSupport.recordedVideo("net", PublishTest.MB, 1);
        byte[] bytes = Files.readAllBytes(new File(video.getVideoUrl()).toPath());
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        events.await("failed -4");
        // The refusal comes before any chunk is requested.
        assertEquals(0, server.count("get_chunk"));

        broadcast(-1); // no network: nothing to resume
        // Losing the network and returning to mobile data resumes nothing: get_chunk is still 0
        // once the SDK threads settle.
        broadcast(ConnectivityManager.TYPE_MOBILE);
        SdkTestSupport.awaitSdkThreads();
        assertEquals(0, server.count("get_chunk"));

        // Wifi resumes the refused upload, and the server ends up with the whole file.
        broadcast(ConnectivityManager.TYPE_WIFI);
        events.await("completed");
        assertArrayEquals(bytes, server.files.get(video.getVideoId()));
    }

    @Test
    public void lostNetworkPausesTheRunningUpload() throws Exception {
        // Mobile uploads are allowed here, so only the network loss can stop this one.
        RecPlay.Sharer.setNotWifiAllowShare(true);
        Video video = SdkTestSupport.recordedVideo("lost", 3 * PublishTest.MB, 2);
        CountDownLatch progressed = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        // The first progress report signals the test and then blocks the uploading thread until
        // goOn is released, so the network loss arrives while the upload is held.
        events.onProgress = () -> {
            progressed.countDown();
            try {
                goOn.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        progressed.await();
        // The no-network broadcast pauses from a thread of its own, which is awaited before the
        // upload is released; it then stops before its next chunk, so upload_to_location is
        // counted once.
        broadcast(-1);
        SdkTestSupport.awaitSdkThreads(); // the receiver's pausing thread
        goOn.countDown();
        events.await("paused");
        assertEquals(1, server.count("upload_to_location"));
        assertEquals(ShareType.PAUSE.value(), RecPlay.Sharer.getVideoStatus(video.getVideoId()));
    }

    @Test
    public void uploadServiceResumesOnMobileDataOnceAllowed() throws Exception {
        Video video = SdkTestSupport.recordedVideo("svc", PublishTest.MB, 3);
        RecPlay.Sharer.publishVideo(video.getVideoUrl(), "t", "d");
        events.await("failed -4");

        // With mobile data now allowed, creating UploadService resumes the upload that was refused
        // earlier.
        RecPlay.Sharer.setNotWifiAllowShare(true);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        events.await("completed");
        assertTrue(server.files.containsKey(video.getVideoId()));
        // Ends the service's lifecycle before teardown resets the process.
        service.destroy();
    }
}
