/*
 * Coordinates video uploads: a singleton manager holds a static video database and a queue that
 * three upload threads read from, and it passes upload events on to registered listeners.
 * initialize() must run before videos are published, paused or resumed, because it creates the
 * queue and starts the threads. release() stops the threads, closes the database and drops the
 * singleton. publishVideo() uses the file's MD5 as the video id, stores the title and description,
 * and hands the video to startShare(). startShare() then fails it, replays a stored finished
 * result, or queues it as PREING. The upload threads report back through the SharerListener
 * callbacks, which update mUploadTaskMaps and the database before each event goes to the
 * listeners.
 */
package com.ZaldaTo.rec;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ZaldaTo.rec.db.VideoDb;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.share.SdkShareV2Manager;
import com.ZaldaTo.rec.test.UploadTaskThread;
import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.rec.utils.StatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ShareManager implements RecPlay.Sharer.SharerListener {

    /**
     * Value returned by getAutoRecordNum(). Because it is static, it is shared across manager
     * instances, and setAutoRecordNum() replaces it only with a positive number.
     */
    protected static int sAutoRecordNum = 6;//默认自动录制个数

    /**
     * Static so the static helpers work without a manager instance. It is null before the first
     * constructor call and after release(), and then every helper does nothing or returns null, 0
     * or false.
     */
    private static VideoDb sVideoDb;
    /**
     * Created on the first getInstance() call as an SdkShareV2Manager, and cleared again by
     * release().
     */
    private static ShareManager manager;
    /**
     * Iteration works on a snapshot, so a listener that adds or removes listeners during a
     * callback does not disturb the loop that is notifying it.
     */
    private List<RecPlay.Sharer.SharerListener> shareListeners = new CopyOnWriteArrayList<RecPlay.Sharer.SharerListener>();
    /**
     * Keyed by video id, which is the file MD5. An entry here, or the video waiting in mQueue, makes
     * isUploading() true. Pause, failure and completion remove the entry.
     */
    private Map<String, BaseUploadTask> mUploadTaskMaps = new ConcurrentHashMap<String, BaseUploadTask>();
    protected Context mContext;
    /**
     * Unbounded queue shared with the upload threads. It is null until initialize() runs, so every
     * method that uses it without a null check needs initialize() first; isUploading() is the only
     * one that checks.
     */
    private LinkedBlockingQueue<Video> mQueue = null;
    /**
     * The pool size is fixed: initTask() fills every slot, and clearTasks() asks each filled slot
     * to quit.
     */
    private final int THREAD_NUM = 3;
    private UploadTaskThread[] threads = new UploadTaskThread[THREAD_NUM];

    protected ShareManager(Context context) {
        mContext = context;
        // If UploadService fails to start, the failure is only logged and the manager is still
        // built.
        try {
            context.startService(new Intent(context, UploadService.class));
        } catch (Exception e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        }
        // Assigns the shared static handle, so a later constructor call replaces the database that
        // the static helpers use.
        sVideoDb = new VideoDb(mContext);
        sVideoDb.getVideoDbHelper(mContext).getReadableDatabase(); // 强制调用onCreate或者onUpgrade方法
        LogUtils.i("create or updata video db!");
    }

    protected static void addDataToDb(Video video) {
        if (sVideoDb != null) {
            sVideoDb.insertVideoFromRecord(video);
        }

    }

    /**
     * Slots that are still null, because initialize() never ran, are skipped.
     */
    private void clearTasks() {

        for (int i = 0; i < THREAD_NUM; i++) {
            if (threads[i] != null) {
                threads[i].quitTask();
            }
        }

    }

    public static void deleteAndUpdateDbByPath(String path) {
        if (path != null && sVideoDb != null) {
            sVideoDb.deleteDbByPath(path);
        }
    }

    /**
     * 删除最早的自动录制视频记录,返回其路径
     */
    public static List<String> deleteDataWithEarliest(int num) {
        // Stays null when the database is closed, so callers must handle null as well as an empty
        // list.
        List<String> videoPaths = null;
        if (sVideoDb != null) {
            videoPaths = sVideoDb.deleteEarliestAutoVideo(num);
            LogUtils.d("test", "videoPath.size === " + videoPaths.size());
        }
        return videoPaths;
    }

    protected static int getAutoRecordNum() {
        return sAutoRecordNum;
    }

    /**
     * After the first call the context argument is ignored, and the manager built with the first
     * context is returned.
     */
    protected static ShareManager getInstance(Context context) {
        if (manager == null) {
            manager = new SdkShareV2Manager(context);
        }
        return manager;
    }

    protected static int getNumWithAutoRecord() {
        // The round trip through String turns whatever number the query returns into an int; for
        // example, 4 becomes "4" and then 4.
        return sVideoDb != null ? Integer.valueOf(String.valueOf(sVideoDb.queryVideoWithAutoRecord())) : 0;
    }

    public static List<String> getShowNameOfVideo() {
        return sVideoDb != null ? sVideoDb.queryVideoNameForShow() : null;
    }

    public static String getVideoName(String videoId) {
        return sVideoDb != null ? sVideoDb.queryVideoName(videoId) : null;
    }

    public static int getVideoUploadProgress(String videoId) {
        return sVideoDb != null ? sVideoDb.queryVideoUploadProgress(videoId) : 0;
    }

    /**
     * Each call creates a new queue and three newly started threads, and each thread receives the
     * shared queue, this manager and the context.
     */
    private void initTask() {
        mQueue = new LinkedBlockingQueue<Video>();
        for (int i = 0; i < THREAD_NUM; i++) {
            threads[i] = new UploadTaskThread(mQueue, this, mContext);
            threads[i].setName("UploadTaskThread" + i);
            threads[i].start();
        }
    }

    /**
     * Removes only the first queued video whose id matches, and reports whether one was found.
     */
    private boolean removeVideo(String videoId) {
        boolean isRemove = false;
        Iterator<Video> it = mQueue.iterator();
        while (it.hasNext()) {
            Video video = it.next();
            if (video.getVideoId().equals(videoId)) {
                it.remove();
                isRemove = true;
                break;
            }
        }
        return isRemove;
    }

    /**
     * A null or empty path, or a path with no file behind it, is only logged.
     */
    private void removeVideoIcon(String iconPath) {
        if (!TextUtils.isEmpty(iconPath)) {
            File iconFile = new File(iconPath);
            if (iconFile.exists()) {
                iconFile.delete();
            } else {
                LogUtils.e("the iconPath of file is not existed!");
            }
        } else {
            LogUtils.e("the iconPath is null!");
        }
    }

    /**
     * 根据id更新数据库名字
     */
    public static void renameAndUpdateDb(String videoId, String videoNewName) {
        if (sVideoDb != null) {
            sVideoDb.updateVideoWithRename(videoId, videoNewName);
        }
    }

    private void updateDbBeforeUpload(String title, String description, String videoId) {
        if (sVideoDb != null) {
            sVideoDb.updateDbBeforeUpload(title, description, videoId);
        }
    }

    public static void updateDbWithHandRecord() {
        if (sVideoDb != null) {
            sVideoDb.updateVideoWithHandRecord("0");
        }
    }

    protected static void updateDbWithRecorded(Video video) {
        if (sVideoDb != null) {
            sVideoDb.updateDbWithRecorded(video);
        }
    }

    /**
     * A listener already present, judged by equals(), is not added again, so it receives each
     * event once.
     */
    protected void addShareListener(RecPlay.Sharer.SharerListener listener) {
        if (!shareListeners.contains(listener)) {
            shareListeners.add(listener);
        }
    }

    protected void addVideoFromSDCard(Video video) {
        if (sVideoDb != null) {
            sVideoDb.insertVideoFromSDCard(video);
        }
    }

    /**
     * Returns false only when a context is set and AndroidUtils.checkNetWork rejects the current
     * network, given whether the user allows uploads off WiFi; with no context it returns true.
     */
    public boolean checkNetwork(String networkMsg) {
        // 如果GPRS上传开关没有开启，且WIFI又不可以用的话，直接返回
        if (mContext != null) {
            boolean notWifiAllowed = PreferencesUtils.isNotWifiCanUpload(mContext);
            if (!AndroidUtils.checkNetWork(mContext, notWifiAllowed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs initialize() first, since mQueue is null before it runs.
     */
    public void clearLinkedBlockingQueue() {
        mQueue.clear();
    }

    /**
     * deleteDb() returns the icon path of the removed row. The icon file is deleted only after the
     * row is gone. A null id, or a call after release(), does nothing.
     */
    protected void deleteAndUpdateDb(String videoId) {
        LogUtils.d("test", "deleteAndUpdateDb");
        String iconUrl = null;
        if (videoId != null && sVideoDb != null) {
            iconUrl = sVideoDb.deleteDb(videoId);
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            removeVideoIcon(iconUrl);
        }
    }

    /**
     * Takes the first element of queryVideoForNative(1); an empty list or a closed database gives
     * null.
     */
    public Video getLastVideo() {
        List<Video> videoList = new ArrayList<Video>();
        if (sVideoDb != null) {
            videoList = sVideoDb.queryVideoForNative(1);
        }
        return videoList.size() > 0 ? videoList.get(0) : null;
    }

    /**
     * A key such as "abc" yields SHARE_HOST + "/video/play/abc", and a null or empty key yields
     * null.
     */
    public String getShareUrl(String videoKey) {
        return TextUtils.isEmpty(videoKey) ? null : Constants.SHARE_HOST + "/video/play/" + videoKey;
    }

    protected List<Video> getUnFinishedFileList() {
        return sVideoDb != null ? sVideoDb.getUnFinishVideoList() : null;
    }

    /**
     * Returns the live map itself, so changes made through it are seen by isUploading() and
     * pausePublishVideo().
     */
    public Map<String, BaseUploadTask> getUploadTaskMaps() {
        return mUploadTaskMaps;
    }

    public List<Video> getVideoFromDb() {
        return sVideoDb != null ? sVideoDb.queryVideoForNative(0) : null;
    }

    /**
     * 获取所有视频的md5值
     */
    protected List<String> getVideoIds() {
        return sVideoDb != null ? sVideoDb.queryMd5() : null;
    }

    protected Video getVideoInfo(String videoId) {
        return sVideoDb != null ? sVideoDb.queryVideoInfo(videoId) : null;
    }

    /**
     * 获取所有视频名称集合
     */
    protected List<String> getVideoNames() {
        return sVideoDb != null ? sVideoDb.queryVideoNames() : null;
    }

    /**
     * isUploading() compares the result against the ShareType codes.
     */
    protected abstract int getVideoStatus(String videoId);

    protected List<String> getVideoUrls() {
        return sVideoDb != null ? sVideoDb.queryVideoUrls() : null;
    }

    /**
     * Must run before startShare(), pausePublishVideo() or clearLinkedBlockingQueue(), which use
     * mQueue.
     */
    protected void initialize() {
        initTask();
    }

    /**
     * ERROR, FINISH and UNKNOW always give false. Any other status gives true only when the video
     * is queued or a task for the id is in mUploadTaskMaps.
     */
    public boolean isUploading(String videoId) {
        boolean isUploading = false;
        int status = getVideoStatus(videoId);
        LogUtils.d("test", "videoId == " + videoId + ", status == " + status);
        if (status == ShareType.ERROR.value() || status == ShareType.FINISH.value() || status == ShareType.UNKNOW.value()) {
            isUploading = false;
        } else {
            if (mQueue != null) { // a video still queued is uploading too
                for (Video queued : mQueue) {
                    if (queued.getVideoId().equals(videoId)) {
                        isUploading = true;
                    }
                }
            }
            if (mUploadTaskMaps.containsKey(videoId)) {
                isUploading = true;
            }
        }
        LogUtils.d("test", "uploading == " + isUploading);
        return isUploading;
    }

    public boolean isVideoExist(String md5) {
        return sVideoDb != null ? sVideoDb.isExist(md5) : false;
    }

    /**
     * The task entry is dropped, and the database row and icon are deleted, before listeners are
     * told. Afterwards getVideoInfo() returns null for this id, and resumePublishVideo() has
     * nothing to restart.
     */
    @Override
    public void onUploadCompleted(String videoId) {
        LogUtils.i("onUploadCompleted videoId = " + videoId);
        mUploadTaskMaps.remove(videoId);
        deleteAndUpdateDb(videoId);

        // notify listener
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadCompleted(videoId);
                }
            }
        }
    }

    /**
     * Clearing the entry stops isUploading() from reporting the id unless the video is still
     * queued. startShare() calls this with code -2 when the file is missing.
     */
    @Override
    public void onUploadFailed(String videoId, int errorCode, String errorMsg) {
        LogUtils.e("onUploadFailed videoId = " + videoId + ", errorCode = " + errorCode + ", errorMsg = " + errorMsg);
        if (mUploadTaskMaps.containsKey(videoId)) {
            mUploadTaskMaps.remove(videoId);
        }
        // notify listener
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadFailed(videoId, errorCode, errorMsg);
                }
            }
        }


        StatUtils.onEvent(mContext, "RecPlay_Num_of_Upload_Failed", "Num_of_Upload_Failed");
    }

    /**
     * pausePublishVideo() also calls this for videos taken off the queue, which never had a task
     * entry.
     */
    @Override
    public void onUploadPaused(String videoId) {

        LogUtils.i("onUploadPaused videoId = " + videoId);
        if (mUploadTaskMaps.containsKey(videoId)) {
            mUploadTaskMaps.remove(videoId);
        }
        // notify listener
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadPaused(videoId);
                }
            }
        }
    }

    /**
     * Only logs and forwards; no state changes here.
     */
    @Override
    public void onUploadPrepared(String videoId, String shareUrl) {
        LogUtils.d("onUploadPrepared videoId = " + videoId + " , url = " + shareUrl);

        // notify listener
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadPrepared(videoId, shareUrl);
                }
            }
        }
    }

    @Override
    public void onUploadPreparing(String videoId) {
        LogUtils.d("onUploadPreparing videoId = " + videoId);
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadPreparing(videoId);
                }
            }
        }
    }

    /**
     * The database gets a truncated value, so 42.9 is stored as 42, while listeners receive the
     * exact float.
     */
    @Override
    public void onUploadProgress(String videoId, float percent) {
        LogUtils.d("onUploadProgress videoId = " + videoId + " , progress = " + percent);

        updateDbWithUpload(videoId, (int) percent);

        // notify listener
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadProgress(videoId, percent);
                }
            }
        }

    }

    @Override
    public void onUploadStarted(String videoId) {
        LogUtils.d("onUploadStarted videoId = " + videoId);
        // notify listener
        if (shareListeners != null) {
            for (RecPlay.Sharer.SharerListener listener : shareListeners) {
                if (listener != null) {
                    listener.onUploadStarted(videoId);
                }
            }
        }
    }

    /**
     * An empty id pauses every queued video and stops every active task. A given id is either
     * stopped as an active task or taken out of the queue. Any other state leaves it unchanged.
     */
    protected void pausePublishVideo(String videoId) {
        if (TextUtils.isEmpty(videoId)) { // 传入null或者空字符串在这暂停所有视频的上传
            Video queued;
            while ((queued = mQueue.poll()) != null) { // each queued video is paused as a single pause does
                onUploadPaused(queued.getVideoId());
            }
            clearLinkedBlockingQueue();
            Collection<BaseUploadTask> tasks = mUploadTaskMaps.values();
            for (BaseUploadTask task : tasks) {
                task.stopUpload();
            }
        } else {
            Video video = RecPlay.Sharer.getVideoInfo(videoId);
            if (mUploadTaskMaps.containsKey(videoId)) { // 包含则说明视频正在上传,通过上传接口进行暂停
                // Stopping the task and removing the entry at once lets a resume that follows
                // queue the video again.
                mUploadTaskMaps.get(videoId).stopUpload();
                mUploadTaskMaps.remove(videoId);
            } else if (video.getShareType() == ShareType.PREING.value()) { // 视频处于待上传状态,通过移除队列的方式暂停上传
                if (removeVideo(videoId)) {
                    updataVideoStatus(video.getVideoId(), ShareType.UNKNOW.value());
                    onUploadPaused(videoId);
                }
            }
        }
    }

    /**
     * 分享视频
     *
     * @param videoUri 视频实际路径
     * @return video id,视频的MD5
     */
    protected String publishVideo(String videoUri, String title, String description) {
        // Because the id is the file's MD5, publishing the same content twice reuses one database
        // record.
        String videoId = MD5Utils.getFileMd5(videoUri);
        if (videoId == null) {
            videoId = ""; // no such file: it fails with -2 below, under an empty id
        }
        // An existing record keeps its stored name and path; only a new record takes them from
        // videoUri.
        Video video = getVideoInfo(videoId);
        if (video == null) {
            video = new Video();
            video.setVideoId(videoId);
            File file = new File(videoUri);
            video.setVideoName(file.exists() ? file.getName() : "");
            video.setVideoUrl(videoUri);
        }
        video.setVideoTitle(title);
        video.setVideoDesc(description);
        // Title and description are written before startShare(), so they are stored even when the
        // file check then fails.
        updateDbBeforeUpload(title, description, videoId);
        startShare(video);
        // The id is returned whatever startShare() decides; the outcome arrives through the
        // listener callbacks.
        return videoId;
    }

    protected void release() {
        clearTasks();
        if (sVideoDb != null) {
            sVideoDb.closeDb();
            sVideoDb = null;
        }
        // the next initialize builds a new manager, which opens the database again
        manager = null;
    }

    protected void removeShareListener(RecPlay.Sharer.SharerListener listener) {
        if (shareListeners.contains(listener)) {
            shareListeners.remove(listener);
        }
    }

    /**
     * An empty id restarts every unfinished video that is not already active; a given id restarts
     * only that video. Both go through startShare(), which sends an already finished video
     * straight to completion.
     */
    protected void resumePublishVideo(String videoId) {
        if (TextUtils.isEmpty(videoId)) {
            List<Video> videos = getUnFinishedFileList();
            if (videos != null) {
                for (Video video : videos) {
                    String videoKey = video.getVideoId();
                    if (!mUploadTaskMaps.containsKey(videoKey) && !isUploading(videoKey)) {
                        startShare(video);
                    }
                }
            }
        } else if (!mUploadTaskMaps.containsKey(videoId) && !isUploading(videoId)) {
            Video video = getVideoInfo(videoId);
            if (video != null) { // a completed upload's record is gone: nothing to resume
                startShare(video);
            }
        }

    }

    protected void setAutoRecordNum(int number) {
        // Zero or a negative number is logged and ignored; for example, 0 leaves the default of 6
        // in place.
        if (number <= 0) {
            LogUtils.e("set auto record num error: num == " + number);
        } else {
            LogUtils.i("set auto record num successful: num == " + number);
            sAutoRecordNum = number;
        }

    }

    /**
     * 启动上传
     *
     * @return 视频文件不存在时返回false,否则返回true
     */
    protected boolean startShare(Video video) {
        boolean ret = false;
        String videoId = video.getVideoId();
        String videoUri = video.getVideoUrl();
        if (TextUtils.isEmpty(videoUri)) {
            onUploadFailed(videoId, -2, "SHARE_FILE_NOT_EXISTS");
        } else {
            File file = new File(videoUri);
            if (!file.exists()) {
                onUploadFailed(videoId, -2, "SHARE_FILE_NOT_EXISTS");
            } else {
                // Re-reads the database, so a video passed in with an out-of-date status still
                // sees a stored FINISH. That path reports the stored share URL and then completes,
                // which deletes the record.
                Video newVideo = getVideoInfo(video.getVideoId());
                if (newVideo != null && newVideo.getShareType() == ShareType.FINISH.value()) {
                    onUploadPrepared(videoId, newVideo.getVideoShareUrl());
                    onUploadCompleted(videoId);
                    ret = true;
                } else if (isUploading(videoId)) {
                    // 该视频已经在上传队列中了哦
                    ret = true;
                } else {
                    // The queue has no capacity limit, so offer() fails only at Integer.MAX_VALUE
                    // items. On success the status becomes PREING, the state pausePublishVideo()
                    // checks to find queued videos.
                    if (mQueue.offer(video)) {
                        updataVideoStatus(video.getVideoId(), ShareType.PREING.value());
                        onUploadPreparing(video.getVideoId());
                    }
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Writes a ShareType code. pausePublishVideo() sets UNKNOW so that isUploading() reports false
     * afterwards.
     */
    public void updataVideoStatus(String videoId, int status) {
        if (sVideoDb != null) {
            sVideoDb.updateVideoUploadStatus(videoId, status);
        }
    }

    protected void updateDbForShareUrl(String shareUrl, String videoId) {
        if (sVideoDb != null) {
            sVideoDb.updateDbForShareUrl(shareUrl, videoId);
        }
    }

    protected void updateDbWithUpload(String videoId, int progress) {
        if (sVideoDb != null) {
            sVideoDb.updateDbWithUpload(videoId, progress);
        }
    }

}
