/*
 * Tests how the SDK's UI layer follows the host game's activity lifecycle, reading
 * UIController.calls as the log of what the engine was asked to do. Each test starts from a
 * cleared SDK and a new local server, and startGame initializes the SDK and sets up GameActivity
 * while holding the server's monitor, so the toolbar flag cannot be answered until the activity
 * exists and, if asked, is paused. It then waits for the SDK's threads and idles the main looper,
 * so the flag's effect has landed before anything is asserted. The first test covers call order,
 * the overlay UI, fore/background callbacks, rotation and the release when the last activity goes;
 * the second covers each condition the toolbar needs.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.ZaldaTo.rec.test.ConnectionChangeReceiver;
import com.ZaldaTo.rec.ui.RecPlayUI;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.ui.engine.UIController;
import com.example.host.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.RecPlayServer;

/** RecPlayUI driving the UI engine, and the SDK's release with the last activity. */
@RunWith(RobolectricTestRunner.class)
public class RecPlayUITest {
    /**
     * Its channelSwitch map decides the flag the server answers for each channel; with no entry
     * the flag is 0, as the second test's first case shows.
     */
    private RecPlayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        // The server must start before RecPlay.initialize (called in startGame), because starting
        // it points the SDK's hosts at it.
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.readyDevice();
    }

    @After
    public void tearDown() throws Exception {
        // The callback is static, so it is cleared here; otherwise a later test's lifecycle would
        // keep adding to this test's list.
        RecPlay.setEnterForeOrBackCallback(null);
        SdkTestSupport.freshProcess();
        server.stop();
    }

    /** Starts the SDK and the game's activity; the server answers the flag only once the block has run. */
    private ActivityController<GameActivity> startGame(boolean pauseBeforeFlag) throws Exception {
        // Reset on every call because the second test starts the game four times within one test
        // method.
        SdkTestSupport.freshProcess();
        UIController.calls.clear();
        RecPlay.initialize(app);
        ActivityController<GameActivity> game;
        // While this monitor is held the flag reply waits, so the check below proves the toolbar
        // is not shown before the flag, and a requested pause lands before the flag arrives.
        synchronized (server) {
            game = Robolectric.buildActivity(GameActivity.class).setup();
            assertFalse(UIController.calls.contains("showToolBar"));
            if (pauseBeforeFlag) {
                game.pause();
            }
        }
        SdkTestSupport.awaitSdkThreads();
        // Runs the main-thread work posted once the flag arrived, which is where showToolBar is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    @Test
    public void lifecycleDrivesTheEngineAndLastActivityReleasesTheSdk() throws Exception {
        final List<String> foreBack = new ArrayList<String>();
        RecPlay.setEnterForeOrBackCallback(new RecPlayUI.IEnterForeOrBackCallback() {
            public void onEnterForeground() {
                foreBack.add("foreground");
            }

            public void onEnterBackground() {
                foreBack.add("background");
            }
        });
        // Turns the flag on for this game's channel before the SDK asks for it.
        server.channelSwitch.put("host-channel", "1");
        ActivityController<GameActivity> game = startGame(false);
        // On the first start the toolbar comes last, since it waits for the flag after onResume
        // and onReveal.
        assertEquals(Arrays.asList("onResume", "onReveal", "showToolBar"), UIController.calls);

        RecPlayUI ui = RecPlayUI.getInstance(game.get());
        ui.showUI(RecPlayUI.IRecPlayUI.TYPE_MY_VIDEO, new Intent().putExtra("videoId", "v1"));
        assertTrue(ui.isShowUI());
        ui.dismissUI();
        assertFalse(ui.isShowUI());
        // Showing the UI sends the game to the background and dismissing it brings it back, in
        // that order.
        assertEquals(Arrays.asList("background", "foreground"), foreBack);
        UIController.calls.clear();
        game.pause().resume();
        // Once the flag is known, resume calls showToolBar before onReveal, unlike the first
        // start; pause hides the toolbar after onPause.
        assertEquals(Arrays.asList("onPause", "hideToolBar", "onResume", "showToolBar", "onReveal"),
                UIController.calls);

        // a rotation destroys the only activity and starts it again: the SDK stays
        Configuration rotated = new Configuration(app.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation destroys and recreates the only activity; the SDK must not release, since a
        // new instance follows.
        game.configurationChange(rotated);
        assertFalse(UIController.calls.contains("release"));
        assertNotNull(RecPlay.getShareManager());

        // Destroying the last activity releases the engine, clears the ShareManager, stops both
        // services and unregisters the connection receiver.
        game.pause().stop().destroy();
        assertTrue(UIController.calls.contains("release"));
        assertNull(RecPlay.getShareManager());
        ShadowApplication shadowApp = shadowOf(app);
        // getNextStoppedService returns services in the order they were stopped: RecorderService
        // first, then UploadService.
        assertEquals(RecorderService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(UploadService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        for (ShadowApplication.Wrapper receiver : shadowApp.getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof ConnectionChangeReceiver);
        }
    }

    @Test
    public void toolbarNeedsTheServersFlagAMarkedActivityAndNoPause() throws Exception {
        startGame(false).pause().stop().destroy();
        assertFalse("flag 0", UIController.calls.contains("showToolBar"));

        server.channelSwitch.put("host-channel", "1");
        // Paused inside startGame's block, so the flag arrives while paused; pause is not repeated
        // before stop.
        startGame(true).stop().destroy();
        assertFalse("paused", UIController.calls.contains("showToolBar"));

        for (ActivityInfo info : shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).activities) {
            // An empty bundle drops every activity's meta-data, including the marker the toolbar
            // needs.
            info.metaData = new Bundle();
        }
        startGame(false).pause().stop().destroy();
        assertFalse("no RECPLAY_UI", UIController.calls.contains("showToolBar"));

        // A saved preference keyed by the activity's class name with ".RECPLAY_UI" takes the place
        // of the meta-data marker.
        PreferencesUtils.putBoolean(app, GameActivity.class.getName() + ".RECPLAY_UI", true);
        startGame(false).pause().stop().destroy();
        assertTrue("RECPLAY_UI saved", UIController.calls.contains("showToolBar"));
    }
}
