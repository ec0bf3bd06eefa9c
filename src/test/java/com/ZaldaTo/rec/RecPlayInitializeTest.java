/*
 * Checks RecPlay.initialize as a game calls it: what a successful start creates, that release
 * followed by initialize starts the recorder service again, and the conditions under which it
 * refuses. setUp and tearDown only reset the process, so each test prepares the device itself,
 * except the last, which starts from the plain test application.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.ZaldaTo.rec.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** RecPlay.initialize as the game calls it, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class RecPlayInitializeTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
    }

    @Test
    public void initializeMakesFoldersManagersAndStartsServices() throws Exception {
        Application app = SdkTestSupport.readyDevice();

        RecPlay.initialize(app);

        assertNotNull(RecPlay.getShareManager());
        assertNotNull(RecPlay.getAuthorizer());
        File base = new File(Environment.getExternalStorageDirectory(), "youshixiu");
        // DEFAULT_PATH is the base folder on external storage, with a trailing slash.
        assertEquals(base.getAbsolutePath() + "/", RecordConfig.DEFAULT_PATH);
        // The package's log folder holds exactly one non-empty .log file; listFiles gives null if
        // the folder was not made, hence the message.
        File[] logs = new File(base, app.getPackageName() + "/log").listFiles();
        assertNotNull("log folder made", logs);
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".log") && logs[0].length() > 0);
        // Services start in order, RecorderService and then UploadService; getNextStartedService
        // takes them off one at a time.
        assertEquals(RecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // These come from the application's metadata; with empty metadata, initialize throws.
        assertEquals("host-app-id", PreferencesUtils.getAppId(app));
        assertEquals("host-app-key", PreferencesUtils.getAppKey(app));
        assertEquals("host-channel", PreferencesUtils.getChannelId(app));

        // released and initialized again in the same process: the service starts again, recording works
        SdkTestSupport.awaitSdkThreads();
        // Released only after the SDK threads finish; the second initialize must start
        // RecorderService again.
        RecPlay.release(app);
        RecPlay.initialize(app);
        assertEquals(RecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SdkTestSupport.setRoom(app, 512, 2048);
        assertTrue(RecPlay.Recorder.startRecording());
        assertTrue(RecPlay.Recorder.stopRecording());
    }

    @Test
    public void withoutTokenInitializeThrows() throws Exception {
        Application app = SdkTestSupport.readyDevice();
        // Replaces the application's metadata with an empty bundle, so no token can be read from
        // it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = new Bundle();
        try {
            RecPlay.initialize(app);
            fail("no app token");
        } catch (RuntimeException expected) {
            // A failed initialize leaves no share manager behind.
            assertNull(RecPlay.getShareManager());
        }
        // setAppToken supplies the id and key directly, and the stored app id becomes game-id.
        RecPlay.setAppToken(app, "game-id", "game-key");
        RecPlay.initialize(app);
        assertNotNull(RecPlay.getShareManager());
        assertEquals("game-id", PreferencesUtils.getAppId(app));
    }

    @Test
    public void withoutStorageOrPermissionStaysUninitializedUntilBoth() {
        // The plain test application, with no storage mounted and no permission granted.
        Application app = RuntimeEnvironment.getApplication();
        RecPlay.initialize(app);
        assertNull(RecPlay.getShareManager());

        // Mounted storage alone is not enough while WRITE_EXTERNAL_STORAGE is denied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecPlay.initialize(app);
        assertNull(RecPlay.getShareManager());
        assertEquals(PackageManager.PERMISSION_DENIED,
                app.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // readyDevice prepares the same application, and the third initialize succeeds.
        SdkTestSupport.readyDevice();
        RecPlay.initialize(app);
        assertNotNull(RecPlay.getShareManager());
    }
}
