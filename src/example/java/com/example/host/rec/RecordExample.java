/*
 * One test starts the SDK on a prepared device, registers a listener that prints every recorder
 * event and prints the support queries. It then records twice: once with the default name
 * including a pause, and once to an explicit path in the default dir. Each call's return value and
 * the resulting file's name and size are printed. The listener is unregistered and the SDK
 * released at the end, so neither stays attached for later tests in the process.
 */
package com.example.host.rec;

import android.app.Application;

import com.ZaldaTo.rec.RecPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The game's part of recording: start the SDK, listen, record with the default name
 * and with a path, pause, resume, attach metadata, stop. The phone's state (storage mounted, the
 * write permission, free memory and space) is set through Robolectric, as a device would have it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

    @Test
    public void record() throws Exception {
        Application app = HostDevice.ready();

        RecPlay.initialize(app);
        RecPlay.Recorder.RecorderListener listener = new RecPlay.Recorder.RecorderListener() {
            public void onRecordingPrepared() {
                System.out.println("  event: prepared");
            }

            public void onRecordingStarted() {
                System.out.println("  event: started");
            }

            public void onRecordingFailed(int code, String msg) {
                System.out.println("  event: failed " + code + " " + msg);
            }

            public void onRecordingWarning(int code, String msg) {
                System.out.println("  event: warning " + code + " " + msg);
            }

            public void onRecordingTime(int seconds) {
                System.out.println("  event: time " + seconds + " s");
            }

            public void onRecordingStopped() {
                System.out.println("  event: stopped");
            }
        };
        RecPlay.Recorder.registerListener(listener);
        System.out.println("isSupported: " + RecPlay.Recorder.isSupported() + ", isHDSupported: "
                + RecPlay.Recorder.isHDSupported() + ", type: " + RecPlay.Recorder.getType());

        // Timeline: 1.5 s recording, 0.5 s paused, 0.8 s resumed, so 2.8 s pass on the clock. If
        // the pause is excluded, getRecTime should be near 1500 + 800 = 2300 ms.
        System.out.println("startRecording(): " + RecPlay.Recorder.startRecording());
        RecPlay.Recorder.setMetadata("level", 3);
        Thread.sleep(1500);
        System.out.println("pauseRecording(): " + RecPlay.Recorder.pauseRecording() + ", isPaused: "
                + RecPlay.Recorder.isPaused());
        Thread.sleep(500);
        System.out.println("resumeRecording(): " + RecPlay.Recorder.resumeRecording());
        Thread.sleep(800);
        // The time is read just before stopRecording, while the recording is still active.
        long time = RecPlay.Recorder.getRecTime();
        System.out.println("stopRecording(): " + RecPlay.Recorder.stopRecording() + ", recorded " + time
                + " ms (the pause left out)");
        printFile(RecPlay.Recorder.getLastRecordingFile());

        // An explicit path inside the default dir. printFile later checks that exact path.
        String path = RecPlay.getDefaultDir() + File.separator + "boss-fight.mp4";
        System.out.println("startRecording(path): " + RecPlay.Recorder.startRecording(path));
        Thread.sleep(1200);
        System.out.println("stopRecording(): " + RecPlay.Recorder.stopRecording());
        printFile(path);
        // The listener is unregistered before release, so no further events reach it.
        RecPlay.Recorder.unRegisterListener(listener);
        RecPlay.release(app);
    }

    /**
     * File.length returns 0 for a missing file, so a failed recording prints 0 bytes.
     */
    private static void printFile(String path) {
        File file = new File(path);
        System.out.println("  file: " + file.getName() + ", " + file.length() + " bytes");
    }
}
