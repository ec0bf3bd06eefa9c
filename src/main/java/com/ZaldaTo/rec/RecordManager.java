/*
 * Controls screen recording for the app: it starts RecorderService, checks support, memory and
 * storage before a recording starts, and relays recorder events to every registered listener.
 * getInstance hands out one shared instance, built as a SdkRecordManager. While a recording runs,
 * setMetadata appends entries to mMetadataList. When recording stops, the first .mp4 in the
 * default directory is hashed with MD5 and the entries are stored under that checksum in
 * mMetadataMap. The file then goes to the media scanner, whose callback refreshes the shared
 * database and deletes surplus auto-recorded videos.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.MetadataMap;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RecordManager implements RecPlay.Recorder.RecorderListener {

    /**
     * Parameter keys; Recorder.set compares against KEY_AUDIO_ENABLE and parses its value as an
     * integer to turn audio on or off.
     */
    public static final String KEY_AUDIO_ENABLE = "audioEnable";
    public static final String KEY_BIT_RATE = "videoBitrate";
    public static final String KEY_FRAME_RATE = "videoFramerate";
    public static final String KEY_VIDEO_PATH = "filePath";
    public static final String KEY_VIDEO_QUALITY = "videoDefinition";

    /**
     * Shared instance, filled in on the first getInstance call and not reset anywhere in this
     * class.
     */
    static RecordManager manager;
    protected Context mContext;
    /**
     * Maps the MD5 checksum of a finished recording to the metadata gathered while it ran;
     * obtained from MetadataMap under the package name.
     */
    protected Map<String, List<Metadata>> mMetadataMap;
    /**
     * Target path of the current recording; startRecording(String) sets it, and
     * onRecordingPrepared and onRecordingStopped set it back to null.
     */
    protected String mVideoSavePath;
    /**
     * Metadata for the recording in progress; cleared on start and on failure, and copied into
     * mMetadataMap on stop.
     */
    private List<Metadata> mMetadataList = new ArrayList<Metadata>();
    /**
     * Copy-on-write, so the dispatch loops can iterate while another thread registers or
     * unregisters a listener without a ConcurrentModificationException.
     */
    private List<RecPlay.Recorder.RecorderListener> recorderListeners;

    /**
     * Starts RecorderService before anything else; a failure to start it is only logged, so
     * construction still completes.
     */
    protected RecordManager(Context context) {
        this.mContext = context;
        try {
            context.startService(new Intent(context, RecorderService.class));
        } catch (Exception e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        }
        recorderListeners = new CopyOnWriteArrayList<RecPlay.Recorder.RecorderListener>();
        mMetadataMap = MetadataMap.getMap(mContext.getPackageName());
    }

    /**
     * Creates a SdkRecordManager on the first call only; later calls return that instance and
     * ignore the context they pass.
     */
    protected static RecordManager getInstance(Context context) {
         if (manager == null) {
             manager = new SdkRecordManager(context);
         }
         return manager;
    }

    /**
     * Deletes the recording at mVideoSavePath and its companion file with a .tmp suffix; does
     * nothing when the path is null or empty.
     */
    protected void clearFile() {
        if (!TextUtils.isEmpty(mVideoSavePath)) {
            File file = new File(mVideoSavePath);
            if (file.exists()) {
                file.delete();
            }
            file = new File(mVideoSavePath + ".tmp");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Lists the .mp4 files in DEFAULT_PATH/RecPlay.PACKAGE_NAME and returns the one that
     * FileUtils.sortFileByTime puts first, or null when the directory is missing or holds no .mp4.
     */
    public String getLastRecordingFile() {
        String lastFilePath = null;
        String directory = RecordConfig.DEFAULT_PATH + File.separator + RecPlay.PACKAGE_NAME + File.separator;
        LogUtils.i("getLastRecordingFile directory path = " + directory);
        File dir = new File(directory);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".mp4");
                }
            });
            if (files.length > 0) {
                // Arrays.asList wraps the array without copying, so the sort reorders it in place
                // and get(0) reads the first file after sorting.
                List<File> fileList = Arrays.asList(files);
                FileUtils.sortFileByTime(fileList);
                lastFilePath = fileList.get(0).getAbsolutePath();
            } else {
                LogUtils.e("getLastRecordingFile files length = 0");
            }
        } else {
            LogUtils.e("getLastRecordingFile files not exists or not isDirectory");
        }
        return lastFilePath;
    }

    /**
     * 获取已录制时长，单位毫秒
     */
    public abstract long getRecordTime();

    public int getType() {
        return 0;
    }

    public abstract void initialize();

    public abstract boolean isHDSupported();

    public abstract boolean isPaused();

    public abstract boolean isRecording();

    public abstract int isSupported();

    @Override
    public void onRecordingFailed(int errorCode, String error) {
        mMetadataList.clear();
        if (recorderListeners != null) {
            for (RecPlay.Recorder.RecorderListener listener : recorderListeners) {
                if (listener != null) {
                    listener.onRecordingFailed(errorCode, error);
                }
            }
        }
    }

    @Override
    public void onRecordingPrepared() {
        // Only clears the save path; listeners are not told about this event.
        mVideoSavePath = null;
    }

    @Override
    public void onRecordingStarted() {
        mMetadataList.clear();
        if (recorderListeners != null) {
            for (RecPlay.Recorder.RecorderListener listener : recorderListeners) {
                if (listener != null) {
                    listener.onRecordingStarted();
                }
            }
        }
    }

    @Override
    public void onRecordingStopped() {
        // The finished file is found by scanning the directory, not from mVideoSavePath, which
        // this method clears at its end.
        String lastFilePath = getLastRecordingFile();
        // Metadata is stored only when some was gathered and a checksum was produced; otherwise it
        // stays in mMetadataList until the next start or failure clears it.
        if (!mMetadataList.isEmpty()) {
            String checkSum = MD5Utils.getFileMd5(lastFilePath);
            if (checkSum != null) {
                mMetadataMap.put(checkSum, new ArrayList<Metadata>(mMetadataList));
            }
        }

        if (!TextUtils.isEmpty(lastFilePath)) {
            // The scan is asynchronous, so the pruning in its callback can run after the listeners
            // below have already been told the recording stopped.
            MediaScannerConnection.scanFile(mContext,
                    new String[]{lastFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            LogUtils.i("ScanCompleted path = " + path);
                            // Reloads the recorded videos from DEFAULT_PATH into the shared
                            // database before the auto-recorded entries are counted.
                            ShareManager.updateDbWithRecorded(RecPlay.getVideo(mContext, RecordConfig.DEFAULT_PATH, 1));

                            int dataWithAutoRecord = ShareManager.getNumWithAutoRecord();
                            int autoRecordNum = ShareManager.getAutoRecordNum();
                            LogUtils.d("test", "getAutoRecordNum  === " + autoRecordNum);
                            // Prunes the oldest auto-recorded videos once their count passes the
                            // limit. For example, 12 stored with a limit of 10 gives excess = 2, so the
                            // two earliest entries lose their .mp4 and .jpg files.
                            if (dataWithAutoRecord > autoRecordNum) {
                                LogUtils.d("test", "dataWithAutoRecord = " + dataWithAutoRecord);
                                final int excess = dataWithAutoRecord - autoRecordNum;
                                List<String> videoPaths = ShareManager.deleteDataWithEarliest(excess);
                                LogUtils.d("test", "videoPaths = " + videoPaths.size() + ", x === " + excess);
                                // The loop reads indexes 0 to excess-1 of videoPaths, so
                                // deleteDataWithEarliest must return at least excess paths.
                                for (int i = 0; i < excess; i++) {
                                    String videoPath = videoPaths.get(i);
                                    LogUtils.d("test", "path === " + videoPath + ",position == " + i);
                                    if (!TextUtils.isEmpty(videoPath)) {
                                        File mp4 = new File(videoPath);//获取到数据库该条视频的路径
                                        LogUtils.d("test", "mp4.name == " + mp4.getName());
                                        if (mp4.exists()) {//判断该条视频是否存在
                                            LogUtils.d("test", "mp4.exist = " + mp4.exists());
                                            mp4.delete();
                                        } else {
                                            LogUtils.d("test", "mp4 delete error");
                                        }
                                        File icon = new File(videoPath.replace(".mp4", ".jpg"));
                                        LogUtils.d("test", "icon.name == " + icon.getName());
                                        if (icon.exists()) {
                                            LogUtils.d("test", "icon.exist = " + icon.exists());
                                            icon.delete();//如果存在则删除本地的缩略图
                                        } else {
                                            LogUtils.d("test", "icon delete error");
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
        // Listeners are notified right after the scan is requested, without waiting for it to
        // finish.
        if (recorderListeners != null) {
            for (RecPlay.Recorder.RecorderListener listener : recorderListeners)
                if (listener != null) {
                    listener.onRecordingStopped();
                }
        }
        mVideoSavePath = null;
    }

    @Override
    public void onRecordingTime(int time) {
        if (recorderListeners != null) {
            for (RecPlay.Recorder.RecorderListener listener : recorderListeners) {
                if (listener != null) {
                    listener.onRecordingTime(time);
                }
            }
        }
    }

    @Override
    public void onRecordingWarning(int warning, String content) {
        if (recorderListeners != null) {
            for (RecPlay.Recorder.RecorderListener listener : recorderListeners)
                if (listener != null) {
                    listener.onRecordingWarning(warning, content);
                }
        }
    }

    /**
     * 暂停录制屏幕
     */
    public boolean pauseRecording() {
        // Only checks support: a negative isSupported() reports error 7 and returns false, and any
        // value from 0 up returns true; the message always reads RECORDING_NOT_SUPPORTED [false],
        // because supported is false on this branch.
        boolean supported = isSupported() > -1;
        if (!supported) {
            onRecordingFailed(7,
                "RECORDING_NOT_SUPPORTED [" + supported + "]");
            return false;
        }
        return true;
    }

    /**
     * 注册录屏监听器
     */
    public void registerListener(RecPlay.Recorder.RecorderListener listener) {
        // Locks on this so the contains check and the add happen together, keeping each listener
        // registered at most once.
        synchronized (this) {
            if (recorderListeners != null && !recorderListeners.contains(listener)) {
                recorderListeners.add(listener);
            }
        }
    }

    /**
     * 释放录屏相关资源
     */
    public abstract void release();

    /**
     * 恢复录制屏幕
     */
    public boolean resumeRecording() {
        // Same support check as pauseRecording, with the same error 7 on failure.
        boolean supported = isSupported() > -1;
        if (!supported) {
            onRecordingFailed(7,
                "RECORDING_NOT_SUPPORTED [" + supported + "]");
            return false;
        }
        return true;
    }

    /**
     * Ignores an empty key or a null value, and only logs when isRecording() is false; an entry
     * whose key is already in the list is appended again, not replaced.
     */
    void setMetadata(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        if (!isRecording()) {
            LogUtils.i("set metadata [" + key + "] failed. current not recording.");
            return;
        }
        LogUtils.i("set metadata [" + key + "," + value + "]");
        mMetadataList.add(new Metadata(key, value));
    }

    /**
     * Adds nothing unless recording. Otherwise every entry is appended in the map's iteration
     * order, and unlike the single-key overload, null values are kept.
     */
    void setMetadata(HashMap<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        if (!isRecording()) {
            LogUtils.i("set metadata [" + new Gson().toJson(map) + "] failed. current not recording.");
            return;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            LogUtils.i("set metadata [" + key + "," + value + "]");
            mMetadataList.add(new Metadata(key, value));
        }
    }

    /**
     * 检查是否支持录制以及可用内存是否足够
     *
     * @param liveType 直播类型
     * @return 检查的结果
     */
    public boolean startLiveRecording(int liveType) {
        // Runs the support and memory checks of startRecording(String) but not the storage or
        // folder checks; liveType is not read. For example, an available memory of 50 is below 64
        // and reports error 9.
        boolean supported = isSupported() > -1;
        if (!supported) {
            onRecordingFailed(7,
                "RECORDING_NOT_SUPPORTED [" + supported + "]");
            return false;
        }
        float availableMemory = AndroidUtils.getAvailableMemory(mContext);
        if (availableMemory < 64) {
            onRecordingFailed(9, "AVAILABLE_MEMORY_TOO_LOW [" + 64 + "M]");
            return false;
        }
        return true;
    }

    /**
     * 开始录制屏幕，文件名由应用名和当前时间组成，保存在默认目录
     *
     * @return 开始录制屏幕的结果
     */
    public boolean startRecording() {
        // The name is the app label, then a yyMMddHHmmss timestamp, then .mp4: a label of Demo
        // gives Demo followed by twelve timestamp digits and .mp4.
        String currentFileName = FileUtils.getTimeFileName(System.currentTimeMillis(), "yyMMddHHmmss") + ".mp4";
        if (mContext != null) {
            // loadLabel also reads a label given as plain text, whose labelRes is 0
            currentFileName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()) + currentFileName;
        }
        return startRecording(RecPlay.getDefaultDir() + File.separator + currentFileName);
    }

    /**
     * 开始录制屏幕，并保存到指定的视频文件。
     *
     * @param videoPath 录制视频存放的路径
     * @return 开始录制的结果
     */
    public boolean startRecording(String videoPath) {
        // The path is stored before any check, so it stays set even when a check below fails and
        // returns false.
        mVideoSavePath = videoPath;
        boolean supported = isSupported() > -1;
        if (!supported) {
            onRecordingFailed(7,
                "RECORDING_NOT_SUPPORTED [" + supported + "]");
            return false;
        }
        float availableMemory = AndroidUtils.getAvailableMemory(mContext);
        // Memory below 64, as returned by getAvailableMemory, is reported as error 9.
        if (availableMemory < 64) {
            onRecordingFailed(9, "AVAILABLE_MEMORY_TOO_LOW [" + 64 + "M]");
            return false;
        }
        float sdCardFreeSize = AndroidUtils.getSDAvailableSize();
        // Free SD card space below 100, as returned by getSDAvailableSize, is reported as error
        // 10; for example, 80 fails here after the memory check has passed.
        if (sdCardFreeSize < 100) {
            onRecordingFailed(10, "AVAILABLE_SDCARD_TOO_LOW [" + 100 + "M]");
            return false;
        }
        // Fails with code 0 when FileUtils.makeFolders returns false for the target path.
        if (!FileUtils.makeFolders(videoPath)) {
            onRecordingFailed(0, "maybe videoSavePath is invalid.[videoPath=" + videoPath + "]");
            return false;
        }
        return true;
    }

    /**
     * 停止录制视频
     *
     * @return 当前既不在录制也不在暂停状态时返回 true
     */
    public boolean stopRecording() {
        return !isRecording() && !isPaused();
    }

    /**
     * 注销屏幕录制监听器
     */
    public void unRegisterListener(RecPlay.Recorder.RecorderListener listener) {
        // Locks on this so the contains check and the remove happen together, matching
        // registerListener.
        synchronized (this) {
            if (recorderListeners != null && recorderListeners.contains(listener)) {
                recorderListeners.remove(listener);
            }
        }
    }
}
