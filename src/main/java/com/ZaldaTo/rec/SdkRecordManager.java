/*
 * Implements RecordManager on top of a native Recorder singleton. initialize() has to run first.
 * It unpacks the bundled raw archive into the files directory when that directory is absent or
 * empty, loads the native library, and sets isSupportRecord from supportRecord(). Until then, the
 * query methods log and return defaults. Start, pause, resume and stop each ask the base class
 * first, then drive the native recorder and a one-second Timer. The Timer calls checkStatus, which
 * reports elapsed seconds, detects that the native side has stopped, and checks free SD space once
 * a minute. A successful start also stores a Video entry through ShareManager.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.content.res.Resources;

import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.rec.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SdkRecordManager extends RecordManager implements RecPlay.Recorder.RecorderListener {

    private static String TAG = SdkRecordManager.class.getSimpleName();

    private Recorder recordJNI;
    /**
     * resumeRecording shifts startTime by the time spent paused. For example, start at 10,000 ms,
     * pause at 40,000 and resume at 55,000 gives a startTime of 25,000.
     */
    private long pauseTime;
    private Context mContext;
    private Timer timer;
    private TimerTask timerTask;
    private long startTime;

    /**
     * Stays false until initialize() finds supportRecord() above -1. It gates getRecordTime,
     * isHDSupported, isPaused and isRecording.
     */
    private boolean isSupportRecord = false;

    @Override
    public long getRecordTime() {
        long recordTime = 0;
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
        } else {
            recordTime = recordJNI != null ? recordJNI.getRecordTime() : 0;
        }
        return recordTime;
    }

    /**
     * 加载librecplay.so库
     * 
     * @param context
     */
    private static void loadCoreLibrary(Context context) {
        LogUtils.i("load librecplay.so");
        try {
            // The library must sit at this ARMv7 path inside the directory that initialize()
            // unpacks.
            String corePath = context.getFilesDir() + File.separator
                    + "V1.0.20_1429/librecplay/libs/armeabi-v7a/librecplay.so";
            File libFile = new File(corePath);
            if (libFile.exists()) {
                System.load(corePath);
                // Static flag on Recorder that records the load result. Both a missing file and an
                // UnsatisfiedLinkError set it to false.
                Recorder.isLoadSystemLib = true;
            } else {
                LogUtils.e("librecplay.so not exists. [path=" + corePath + "]");
                Recorder.isLoadSystemLib = false;
            }
        } catch (java.lang.UnsatisfiedLinkError e) {
            LogUtils.e("load librecplay.so failed , " + e.getMessage());
            Recorder.isLoadSystemLib = false;
        }
    }

    SdkRecordManager(Context context) {
        super(context);
        mContext = context;
        recordJNI = Recorder.getInstance();
    }

    @Override
    public void initialize() {
        String corePath = mContext.getFilesDir() + File.separator + "V1.0.20_1429";
        File coreDir = new File(corePath);
        try {
            // Unpacks only when the directory is missing, unreadable (list() returns null) or
            // empty. A non-empty directory is reused without any check.
            if (!coreDir.exists() || (coreDir.list() == null) || (coreDir.list().length == 0)) {
                Resources r = mContext.getResources();
                int id = r.getIdentifier("librecplay", "raw", mContext.getPackageName());
                // getIdentifier returns 0 for a missing resource, hence the test against zero.
                if (id > 0) {
                    FileUtils.unZipFile(r.openRawResource(id), corePath);
                } else {
                    LogUtils.e("[res/raw/LIBRECPLAY_V1.0.20_1429] not exists.");
                }
            }
        } catch (Resources.NotFoundException e) {
            // Deletes the partial directory so that the next initialize() tries unpacking again,
            // and returns without loading the library.
            LogUtils.e(LogUtils.getStackTraceString(e));
            FileUtils.removeFile(corePath);
            return;
        } catch (IOException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
            FileUtils.removeFile(corePath);
            return;
        }
        // Runs even when the raw resource was missing; supportRecord() then decides whether
        // recording is available.
        loadCoreLibrary(mContext);
        isSupportRecord = recordJNI.supportRecord() > -1;
        if (isSupportRecord) {
            this.onRecordingPrepared();
        }
    }

    @Override
    public boolean isHDSupported() {
        boolean support = false;
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
        } else {
            support = recordJNI.supportHDRecord();
        }
        return support;
    }

    @Override
    public boolean isPaused() {
        boolean pause = false;
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isPaused isSupportRecord not initialize");
        } else {
            pause = recordJNI.isPause();
        }
        return pause;

    }

    @Override
    public boolean isRecording() {
        boolean recording = false;
        if (!isSupportRecord) {
            LogUtils.i(TAG, "isRecording isSupportRecord not initialize");
        } else {
            recording = recordJNI.isRecord();
        }
        return recording;
    }

    @Override
    public int isSupported() {
        // Unlike the other queries, this one calls the native side without checking
        // isSupportRecord.
        return recordJNI.supportRecord();
    }

    @Override
    public boolean pauseRecording() {
        // The base class decides whether pausing is allowed. Only then is the native recorder
        // paused and the timer cancelled, so no ticks arrive while paused.
        boolean result = super.pauseRecording();
        if (result) {
            recordJNI.pauseRecording();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            pauseTime = System.currentTimeMillis();
        }
        return result;
    }

    private void checkStatus() {
        // The native recorder stopped while the timer was running. The timer is torn down and
        // failure code 1 is reported.
        if (!recordJNI.isRecord()) {
            try {
                if (timer != null) {
                    timer.cancel();
                }
                if (timerTask != null) {
                    timerTask.cancel();
                }
            } catch (Exception e) {
            } finally {
                timerTask = null;
                timer = null;
            }
            onRecordingFailed(1, "");
        } else {
            // The native time is in milliseconds; listeners get whole seconds.
            int recordTime = recordJNI.getRecordTime() / 1000;
            onRecordingTime(recordTime);
            // Runs when elapsed whole seconds are a multiple of 60, for example 120 s, which
            // includes the tick at 0 s.
            if (recordTime % 60 == 0) {
                // Stops the recording when the SD free size is below 100, the figure that the
                // warning text labels as megabytes.
                if (AndroidUtils.getSDAvailableSize() < 100) {
                    onRecordingWarning(10,
                            "AVAILABLE_SDCARD_TOO_LOW [" + 100 + "M]");
                    this.stopRecording();
                }
            }
        }
    }

    @Override
    public void release() {
        if (isRecording() || isPaused()) {
            // Uses the error path, which deletes the output through clearFile instead of finishing
            // it.
            this.stopRecordingByError();
        }
        timer = null;
        timerTask = null;
        // the next initialize builds a new manager, which starts RecorderService again
        manager = null;
    }

    @Override
    public boolean resumeRecording() {
        boolean result = super.resumeRecording();
        if (result) {
            // A cancelled java.util.Timer cannot be rescheduled, so resuming builds a new Timer
            // and TimerTask.
            recordJNI.resumeRecording();
            startTime += System.currentTimeMillis() - pauseTime;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    checkStatus();
                }
            };
            // First tick after one second, then every second at a fixed rate, run on the Timer's
            // own thread.
            timer.scheduleAtFixedRate(timerTask, 1000L, 1000L);
        }
        return result;
    }

    private void stopRecordingByError() {
        LogUtils.i("stopRecordingByError");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // clearFile discards the recording output.
        clearFile();
    }

    @Override
    public boolean startRecording(String videoPath) {
        boolean result = super.startRecording(videoPath);
        LogUtils.i("test", "Recording now !  ret == " + result);
        if (result) {
            // When a recording is already running, returns true without reconfiguring anything.
            if (isRecording()) {
                LogUtils.i(TAG, "Recording now !");
                return true;
            }
            RecordConfig config = RecordConfig.getConfig(mContext);
            LogUtils.i(TAG, "startRecording config = " + config.toString());
            // Quality, audio as "1" or "0", and the path come from RecordConfig and are pushed
            // before the native start.
            recordJNI.set(KEY_VIDEO_QUALITY, config.videoQuality);
            recordJNI.set(KEY_AUDIO_ENABLE, (config.audioEnable) ? "1" : "0");
            recordJNI.set(KEY_VIDEO_PATH, videoPath);

            boolean started = recordJNI.startRecording();
            LogUtils.i(TAG, "startRecording = " + started);
            if (started) {
                startTime = System.currentTimeMillis();
                // Any timer left over from an earlier run is cancelled first, so only one
                // checkStatus loop runs.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        checkStatus();
                    }
                };
                timer.scheduleAtFixedRate(timerTask, 1000L, 1000L);
                this.onRecordingStarted();

                File videoFile = new File(videoPath);
                Video video = new Video();
                String name = videoFile.getName();
                // The file name needs an extension. For "/x/clip.mp4" the name becomes "clip"; a
                // name with no dot makes substring(0, -1) throw.
                video.setVideoName(name.substring(0, name.lastIndexOf(".")));
                video.setVideoUrl(videoPath);
                ShareManager.addDataToDb(video);
            } else {
                // Reports failure code 0 and returns false, even though the base class had allowed
                // the start.
                onRecordingFailed(0, "RECORD_STATE_ERROR ["
                        + started + "]");
                return false;
            }
        }
        return result;
    }

    @Override
    public boolean stopRecording() {
        boolean result = super.stopRecording();
        // The native stop and timer teardown run only when the base class returns false. In that
        // case the method returns true whether or not the native stop succeeded.
        if (!result) {
            boolean stopped = recordJNI.stopRecording();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (stopped) {
                // On success the stopped callback fires; otherwise the output is cleared and
                // failure code 1 is reported.
                this.onRecordingStopped();
            } else {
                clearFile();
                onRecordingFailed(1, "CODE_STOP_FAIL [" + stopped + "]");
            }
            result = true;
        }
        return result;
    }
}
