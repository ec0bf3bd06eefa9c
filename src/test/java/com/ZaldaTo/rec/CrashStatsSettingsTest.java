/*
 * Checks three side channels after a normal start-up: a silent crash report written to the daily
 * error file, the events the SDK logs with the statistics library, and the setting that lets
 * sharing run without wifi. StatService.events is cleared before initialize, so the recorded list
 * holds only the events from this start and the test's own calls.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.ZaldaTo.rec.utils.DateUtil;
import com.ZaldaTo.rec.utils.FileUtils;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stub.server.RecPlayServer;

/** Crash reports, statistics and settings. */
@RunWith(RobolectricTestRunner.class)
public class CrashStatsSettingsTest {
    private RecPlayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.readyDevice();
        StatService.events.clear();
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
        server.stop();
    }

    @Test
    public void crashReportReachesTheDailyErrorFile() throws Exception {
        // The nanoTime suffix makes the message unique, so text an earlier run left in today's
        // file cannot pass the check; split keeps only the part after the class name as the
        // exception message.
        String crash = "IllegalStateException: crash " + System.nanoTime();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(crash.split(": ")[1]));
        // The file name is the current day in yyyy-MM-dd followed by _error.txt.
        File daily = new File(FileUtils.ERR_PATH,
                DateUtil.getDateFormat(System.currentTimeMillis(), "yyyy-MM-dd") + "_error.txt");
        String text = "";
        // The file is reread every 20 ms for up to 10 seconds until it holds the message, and
        // reads as empty while it does not yet exist.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !text.contains(crash); Thread.sleep(20)) {
            text = daily.exists() ? new String(Files.readAllBytes(daily.toPath()), "UTF-8") : "";
        }
        assertTrue(text.contains("STACK_TRACE\njava.lang." + crash));
    }

    @Test
    public void sdkEventsReachTheStatisticsLibrary() throws Exception {
        // Initialize set up the library with the app key, the package name as channel and sending
        // at app start.
        assertEquals("YOUR_APP_KEY", StatService.appKey);
        assertEquals(app.getPackageName(), StatService.appChannel);
        assertEquals(SendStrategyEnum.APP_START, StatService.sendStrategy);
        // With uhd quality, the list runs from the two start-up events (new user, anonymous
        // register) to the UHD recording event and the recording count.
        SdkTestSupport.setRoom(app, 512, 2048);
        RecPlay.Recorder.setVideoQuality("uhd");
        RecPlay.Recorder.startRecording();
        RecPlay.Recorder.stopRecording();
        assertEquals("[RecPlay_Num_of_New_User:Num_of_New_User, youshixiu_anonymous_register:anonymous_register, "
                + "youshixiu_UHD_record:UHD_record, youshixiu_record_num:record_num]", StatService.events.toString());
    }

    @Test
    public void settingsAreKeptWhereTheSdkReadsThem() {
        // On mobile data checkNetwork refuses; once setNotWifiAllowShare(true) is stored, the same
        // check passes.
        SdkTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(RecPlay.getShareManager().checkNetwork(null));
        RecPlay.Sharer.setNotWifiAllowShare(true);
        assertTrue(RecPlay.getShareManager().checkNetwork(null));
    }
}
