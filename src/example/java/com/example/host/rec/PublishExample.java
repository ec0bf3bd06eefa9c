/*
 * One test points the API, share and upload hosts at a local RecPlayServer and marks Wi-Fi as
 * connected and active. It then starts the SDK and waits up to five seconds for its start-up
 * registration. Next it publishes two recordings, then the second again, and syncs a player
 * account, printing what the server stored and received. A SharerListener pushes each terminal
 * upload event (failed, paused or completed) into the ends queue. Each publish is followed by a
 * 30-second poll of that queue, so the printed outcome is the next terminal event after that
 * publish, or null on timeout. Setting server.uploadSwitch to "1" between the publishes switches
 * where the second clip is uploaded.
 */
package com.example.host.rec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ZaldaTo.rec.Authorizer;
import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.RecPlay;
import com.qiniu.conf.Conf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.server.RecPlayServer;

/**
 * The game's part of publishing and the account: the game's servers are the server
 * stand-in on 127.0.0.1; the game records a clip, publishes it to the API server (switch 0) and a
 * second one to the cloud store (switch 1), and syncs its player's account. The phone's state
 * (storage, permission, memory, space, Wi-Fi, its media store) is set through Robolectric, as a device
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishExample {
    /**
     * A blocking queue lets the test thread wait for an event added by whichever thread calls the
     * listener. poll returns null if nothing arrives in time.
     */
    private final BlockingQueue<String> ends = new LinkedBlockingQueue<String>();

    @Test
    public void publishAndSync() throws Exception {
        // All hosts are set before HostDevice.ready and initialize, so every request goes to the
        // local server.
        RecPlayServer server = RecPlayServer.start();
        Constants.API_HOST = server.url();
        Constants.SHARE_HOST = server.url();
        Conf.UP_HOST = server.url();
        Application app = HostDevice.ready();
        // Arguments: state CONNECTED, type TYPE_WIFI, subtype 0, available, connected. The same
        // object is stored as the Wi-Fi entry and as the active network, so both ways of asking
        // report Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        System.out.println("server stand-in: " + server.url());

        RecPlay.initialize(app);
        // The listener is registered after initialize and before the first publish, so no upload
        // event is missed.
        RecPlay.Sharer.registerListener(new RecPlay.Sharer.SharerListener() {
            public void onUploadPreparing(String id) {
                System.out.println("  event: preparing " + id);
            }

            public void onUploadPrepared(String id, String shareUrl) {
                System.out.println("  event: prepared, share URL " + shareUrl);
            }

            public void onUploadStarted(String id) {
                System.out.println("  event: started");
            }

            public void onUploadProgress(String id, float percent) {
                System.out.println("  event: progress " + percent + "%");
            }

            public void onUploadFailed(String id, int code, String msg) {
                System.out.println("  event: failed " + code + " " + msg);
                ends.add("failed " + code);
            }

            public void onUploadPaused(String id) {
                System.out.println("  event: paused");
                ends.add("paused");
            }

            public void onUploadCompleted(String id) {
                System.out.println("  event: completed");
                ends.add("completed");
            }
        });
        // Polls up to 100 times at 50 ms, about five seconds, and does not fail. If registration
        // never finishes, the next line prints null.
        for (int i = 0; i < 100 && RecPlay.getAuthorizer().getUser() == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("start-up check registered: " + RecPlay.getAuthorizer().getUser());

        // record returns the path of the file just written. Its bytes are read before publishing
        // so they can be compared with what the server stores.
        String clip = record("level", 3);
        byte[] bytes = Files.readAllBytes(new File(clip).toPath());
        String id = RecPlay.Sharer.publishVideo(clip, "Boss fight", "Level 3 in one go");
        System.out.println("publishVideo(" + new File(clip).getName() + ", " + bytes.length + " bytes) to the API server: "
                + id + " -> " + ends.poll(30, TimeUnit.SECONDS));
        System.out.println("  server holds " + server.files.get(id).length + " bytes, same as the clip: "
                + Arrays.equals(bytes, server.files.get(id)) + "; title " + server.videos.get(id).get("title")
                + ", metadata " + server.videos.get(id).get("metadata"));

        // Setting the switch before the second publish moves that upload to the other path. Its
        // server record is then printed in full.
        server.uploadSwitch = "1";
        clip = record("boss", "dragon");
        bytes = Files.readAllBytes(new File(clip).toPath());
        id = RecPlay.Sharer.publishVideo(clip, "Dragon", "");
        System.out.println("publishVideo(" + new File(clip).getName() + ", " + bytes.length + " bytes) to the cloud store: "
                + id + " -> " + ends.poll(30, TimeUnit.SECONDS));
        System.out.println("  server holds " + server.files.get(id).length + " bytes, same as the clip: "
                + Arrays.equals(bytes, server.files.get(id)) + "; saved " + server.videos.get(id));
        // Publishes the very same clip a second time; the returned id and the next queued event
        // show how a repeat is handled.
        System.out.println("publishVideo(the same clip again): "
                + RecPlay.Sharer.publishVideo(clip, "Dragon", "") + " -> " + ends.poll(30, TimeUnit.SECONDS));

        // The player has only an open id and a nick. The lines print sync's return value, the
        // authorizer's user afterwards, and how many users the server holds, with the first user's
        // type and open id.
        Authorizer.User player = new Authorizer.User();
        player.setOpenId("player-7");
        player.setNick("Hero");
        System.out.println("sync(player-7): " + RecPlay.sync(player) + ", user " + RecPlay.getAuthorizer().getUser());
        System.out.println("server's users: " + server.users.size() + ", first bound to "
                + server.users.get(0).type + "/" + server.users.get(0).openId);
        System.out.println("server's requests: " + server.requests);
        // The SDK is released before the server stops, so nothing released later talks to a closed
        // server.
        RecPlay.release(app);
        server.stop();
    }

    /** Records about a second with one metadata value and returns the file. */
    private static String record(String key, Object value) throws InterruptedException {
        // Metadata is set after startRecording, while the recording is live. The 1.2 s sleep gives
        // the recording that much real time before stop.
        RecPlay.Recorder.startRecording();
        RecPlay.Recorder.setMetadata(key, value);
        Thread.sleep(1200);
        RecPlay.Recorder.stopRecording();
        return RecPlay.Recorder.getLastRecordingFile();
    }
}
