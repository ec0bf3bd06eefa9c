/*
 * Drives HttpUtils's two requests to RecPlayServer, the float-view flag and the error-log upload,
 * each through its default answer, a run of ten refusals and a success. The error folder is
 * emptied after setup and at teardown, so an upload sees only the files a test writes. Ten
 * refusals matches the per-host pool size named in the comments, so the success that follows
 * depends on every refused request handing its connection back.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.rec.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stub.server.RecPlayServer;

/** The float-view flag and the error-log upload: HttpUtils's encrypted requests to the API server. */
@RunWith(RobolectricTestRunner.class)
public class FloatFlagAndErrorLogTest {
    private RecPlayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.readyDevice();
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
        clearErrorFiles();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
        server.stop();
        clearErrorFiles();
    }

    /**
     * listFiles gives null when the folder does not exist, which the loop condition covers; the
     * results of delete are ignored.
     */
    private static void clearErrorFiles() {
        File[] files = new File(FileUtils.ERR_PATH).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    @Test
    public void floatViewFlagIsTheServersSwitchForTheChannel() {
        // The flag is 0 until the server holds a switch of 1 for the channel; a 500 reply also
        // yields 0 rather than an exception.
        assertEquals(0, HttpUtils.requestFloatViewFlag(app));
        // as many refusals as the pool holds connections to one host: each hands its connection back
        Integer[] refusals = new Integer[10];
        Arrays.fill(refusals, 500);
        server.failNext("get_channel_switch", refusals);
        for (int i = 0; i < refusals.length; i++) {
            assertEquals(0, HttpUtils.requestFloatViewFlag(app));
        }
        // host-channel is the channel id the initialize test reads from the preferences after
        // start-up.
        server.channelSwitch.put("host-channel", "1");
        assertEquals(1, HttpUtils.requestFloatViewFlag(app));
    }

    @Test
    public void errorFilesAreZippedAndSentWithContactAndMemo() throws Exception {
        // With no error files yet the upload returns -2.
        assertEquals(-2, HttpUtils.sendErrorLogs(app, "me@example.com", "it froze", true));
        // refused messages hand their connections back, so the upload below still gets one
        Integer[] refusals = new Integer[10];
        Arrays.fill(refusals, 500);
        server.failNext("save_user_error_file_log", refusals);
        for (int i = 0; i < refusals.length; i++) {
            assertEquals(0, HttpUtils.sendErrorLogs(app, "me@example.com", "it froze", false));
        }

        // writeErrorFile puts a stack trace into today's file, so the next upload has something to
        // zip; 1 means the server accepted it.
        FileUtils.writeErrorFile(new StringBuffer("STACK_TRACE\njava.lang.IllegalStateException: boom\n"));
        assertEquals(1, HttpUtils.sendErrorLogs(app, "me@example.com", "it froze", true));
        RecPlayServer.ErrorLog log = server.errorLogs.get(0);
        assertEquals("me@example.com", log.fields.get("contact"));
        assertEquals("it froze", log.fields.get("memo"));
        assertEquals("1", log.fields.get("uid"));
        assertEquals("host-app-id", log.fields.get("ysx_appid"));
        // The uploaded bytes form a zip whose first entry is the daily error file holding the
        // written trace.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log.file));
        ZipEntry entry = zip.getNextEntry();
        assertTrue(entry.getName().endsWith("_error.txt"));
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("IllegalStateException: boom"));
        // No .zip file is left in the SDK's base folder after the upload.
        File[] zips = new File(FileUtils.YOUSHIXIU_PATH).listFiles((dir, name) -> name.endsWith(FileUtils.ZIP_FILE_ENDS));
        assertEquals(0, zips.length);
    }
}
