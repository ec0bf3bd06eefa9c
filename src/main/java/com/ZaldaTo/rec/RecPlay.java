/*
 * Static entry point for a screen-recording and video-sharing SDK. initialize checks storage,
 * copies app credentials from manifest metadata, creates the record, share and authorizer
 * managers, and starts background work for an authorization check and a sync between the sdcard
 * and the DB. All state lives in static fields shared by the nested Recorder and Sharer facades,
 * which forward to those managers and return defaults such as false, null, -1 or 0 while the
 * managers are null. Activity lifecycle callbacks pause and resume recording with the foreground
 * activity, and they call release once every tracked activity class is destroyed. Internal
 * recorder and share listeners hold a screen-dim wake lock during recording, record stats events,
 * and pass each event to Unity by reflection when the Unity delegate flag is on.
 */
package com.ZaldaTo.rec;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ZaldaTo.rec.share.AuthorizerException;
import com.ZaldaTo.rec.test.ConnectionChangeReceiver;
import com.ZaldaTo.rec.ui.RecPlayUI;
import com.ZaldaTo.rec.utils.ACRAUtil;
import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.FileUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MD5Utils;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.ZaldaTo.rec.utils.StatUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * ALL API.
 */
public class RecPlay {
    public static final String A_KX_NB89D3_FCGENKC = "AKxNB89D3Fcgenkc";

    /**
     * Used in getVideo's selection, so only media store rows with this MIME type are matched.
     */
    private static final String VIDEO_MIME_TYPE = "video/mp4";

    public static boolean USE_BAIDU_STAT = true;

    /**
     * basic setting
     */
    public static Context context;

    /**
     * Set true only at the very end of initialize, after every manager and task is in place, and
     * cleared by release. It blocks a second initialize and makes isSupported return -100 until
     * then.
     */
    private static boolean isInitialize = false;
    /**
     * When false, sendMsgToUnity3D only logs. It is set only by setUnityRecordingDelegate and
     * cleared by release.
     */
    private static boolean isUnityDelegate = false;
    /**
     * Name of the receiving Unity object, passed as the first argument of every reflected
     * UnitySendMessage call.
     */
    private static String unity3dObj = "RecPlayPrefab";
    /**
     * Reflected static method, invoked with a null target. It stays null until
     * setUnityRecordingDelegate finds the Unity player class, and release clears it.
     */
    private static Method toUnityMethod;

    /**
     * Read only once, when initialize hands it to ShareManager. Setting 10 before initialize gives
     * the manager 10. Setting it afterwards changes this field but not the running manager until
     * the next initialize.
     */
    private static int autoRecordNum = 6;

    /**
     * Set in initialize from the Application. It names the log folder and forms part of
     * getDefaultDir.
     */
    public static String PACKAGE_NAME;

    /**
     * Stored by setEnterForeOrBackCallback. It is public, so the UI code outside this class can
     * read it.
     */
    public static RecPlayUI.IEnterForeOrBackCallback mEnterForeOrBackCallback = null;
    /**
     * Created and registered at the end of initialize, and unregistered and cleared in release.
     */
    private static ConnectionChangeReceiver sConnectionReceiver = null;

    /**
     * Managers
     */
    private static RecordManager sRecordManager;
    /**
     * Singletons from getInstance, kept here so the facades can test them for null. release sets
     * each to null, which sends every facade call back to its default result.
     */
    private static ShareManager sShareManager;
    private static Authorizer sAuthorizer;


    /**
     * Keeps a set of the activity classes that are started and releases the whole SDK when none is
     * left. It does this only where registerActivityLifecycleCallbacks succeeded.
     */
    @SuppressLint("NewApi")
    private static Application.ActivityLifecycleCallbacks sActivityCallback = new Application.ActivityLifecycleCallbacks() {
        // Used as a set: keys are activity class names and values are always null, so two live
        // instances of one class count once. Example: A and B start, size 2; B is destroyed, size
        // 1; A is destroyed, the map is empty and release runs.
        HashMap<String, String> map = new HashMap<String, String>();

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Each started activity becomes the UI's current activity and gets the toolbar, then
            // its class joins the tracked set.
            RecPlayUI ui = RecPlayUI.getInstance(activity);
            ui.setCurrentActivity(activity.getClass().getCanonicalName());
            ui.showToolBar();
            String className = activity.getClass().getName();
            map.put(className, null);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Pairs with onActivityPaused: a recording that was paused when an activity left the
            // foreground resumes when one comes back.
            RecPlayUI instance = RecPlayUI.getInstance(activity);
            instance.onResume();
            if (Recorder.isPaused()) {
                Recorder.resumeRecording();
            }
            instance.onReveal();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only an active recording is paused, so a stopped recording stays stopped and a
            // paused one is left alone.
            RecPlayUI.getInstance(activity).onPause();
            if (Recorder.isRecording()) {
                Recorder.pauseRecording();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtils.d("huangjun", "onActivityDestroyed");
            // 所有已启动的activity都销毁后释放SDK
            String className = activity.getClass().getName();
            map.remove(className);
            // When the last tracked activity class is destroyed, the whole SDK is released, but
            // not for a rotation, which starts the activity again at once. context holds the
            // Application passed to initialize, which is why the cast holds.
            if (map.isEmpty() && !activity.isChangingConfigurations()) {
                release((Application) context);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };


    /**
     * Activity lifecycle callbacks need API 14. Below it nothing is registered, so the automatic
     * pause, resume and release never happen.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void registerActivityLifecycleCallbacks(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            app.registerActivityLifecycleCallbacks(sActivityCallback);
        }
    }

    /**
     * Called only from release, with the Application context the receiver was registered on.
     */
    private static void unregisterReceiver() {
        context.unregisterReceiver(sConnectionReceiver);
        LogUtils.d("huangjun", "取消监听");
    }

    /**
     * Does nothing unless initialized, so a second call is a no-op. Teardown runs in this order:
     * wake lock, managers, lifecycle callbacks, the two services, UI, network receiver, then the
     * flags. The flags come last, so initialize can run again afterwards.
     */
    @SuppressLint("NewApi")
    public static void release(Application app) {
        LogUtils.i("LYCore.release()");
        if (isInitialize) {

            releaseWakeMode();

            if (sRecordManager != null) {
                // The internal listener is detached before the manager is released, so no late
                // event reaches it while the SDK is half torn down.
                sRecordManager.unRegisterListener(recorderListener);
                sRecordManager.release();
                sRecordManager = null;
            }
            if (sShareManager != null) {
                sShareManager.removeShareListener(shareListener);
                sShareManager.release();
                sShareManager = null;
            }
            if (sAuthorizer != null) {
                sAuthorizer.release();
                sAuthorizer = null;
            }
            if (sActivityCallback != null) {
                app.unregisterActivityLifecycleCallbacks(sActivityCallback);
            }
            // Each stopService has its own try, so a failure on one service is only logged and
            // does not skip the other service or the rest of the cleanup.
            try {
                app.stopService(new Intent(app, RecorderService.class));
            } catch (Exception e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            }
            try {
                app.stopService(new Intent(app, UploadService.class));
            } catch (Exception e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            }

            RecPlayUI.getInstance(app).release();
            // The receiver has to be unregistered while sConnectionReceiver still refers to it, so
            // this comes before the field is cleared.
            unregisterReceiver();
            sConnectionReceiver = null;
            isInitialize = false;
            isUnityDelegate = false;
            toUnityMethod = null;
        }
    }

    /**
     * initialize the SDk environment
     *
     * @param app
     */
    public static void initialize(Application app) {
        // Uses RecordConfig.DEFAULT_PATH as it is now, and an earlier initialize may already have
        // overwritten it with a resolved directory.
        initialize(app, RecordConfig.DEFAULT_PATH);
    }

    /**
     * initialize the SDk environment
     *
     * @param app
     * @param baseDir
     */
    public static void initialize(Application app, String baseDir) {
        // If any of the checks below fails (no sdcard, no write permission, or a directory that
        // cannot be made), the method returns with isInitialize false and nothing registered. A
        // null app or missing credentials throw instead.
        if (isInitialize) {
            LogUtils.i("LyCore already initialized.");
            return;
        }

        if (app == null) {
            throw new RuntimeException("app not allow null.");
        }

        if (!AndroidUtils.hasSdcard()) {
            isInitialize = false;
            LogUtils.e("The device does not have sdcard.");
            return;
        }

        // context has to be set before the permission check, because that check uses it. It stays
        // set even when initialization stops here.
        context = app;
        if (!AndroidUtils.hasPermission(context, permission.WRITE_EXTERNAL_STORAGE)) {
            isInitialize = false;
            LogUtils.e("The device does not have write sdcard permission.");
            return;
        }

        PACKAGE_NAME = app.getPackageName();

        // Replaces a literal /sdcard/ prefix with the real external storage path. Example:
        // "/sdcard/rec" with storage at "/storage/emulated/0" becomes "/storage/emulated/0/rec".
        // The replaceFirst pattern holds no regex metacharacters, so it matches literally.
        if (baseDir.startsWith("/sdcard/")) {
            String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            baseDir = extDir + File.separator + baseDir.replaceFirst("/sdcard/", "");
            LogUtils.i("change /sdcard/ to real external storage directory. baseDir = " + baseDir);
        }

        if (!FileUtils.createDir(baseDir)) {
            LogUtils.e("The directory[" + baseDir + "] is invalid.");
            isInitialize = false;
            return;
        }

        // Logs go to baseDir/packageName/log.
        LogUtils.setPath(baseDir + File.separator + PACKAGE_NAME + File.separator + "log", "", "log");
        // Stores the resolved directory back into the config, so getDefaultDir and later callers
        // see the real path and not the /sdcard/ alias.
        RecordConfig.DEFAULT_PATH = baseDir;

        LogUtils.i("current Sdk version : V1.0.20_1429 model : " + Build.MODEL);
        LogUtils.d("packageName = " + PACKAGE_NAME);

        // save app info.
        parseApplicationMetadata(context);
        // Manifest metadata is saved before the preferences are read. A manifest with both keys
        // overwrites a token stored earlier with setAppToken; otherwise the earlier value stays.
        String appId = PreferencesUtils.getAppId(context);
        String appKey = PreferencesUtils.getAppKey(context);

        // Thrown after context and PACKAGE_NAME are already set, but with no manager, callback or
        // receiver created yet and isInitialize still false.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("You should call method RecPlay.setAppToken first!");
        }

        registerActivityLifecycleCallbacks(app);

        LogUtils.i("initialize managers");

        // init RecordManager
        sRecordManager = RecordManager.getInstance(context);
        sRecordManager.initialize();
        sRecordManager.registerListener(recorderListener);

        sShareManager = ShareManager.getInstance(context);
        sShareManager.addShareListener(shareListener);
        sShareManager.setAutoRecordNum(autoRecordNum);
        sShareManager.initialize();
        sAuthorizer = Authorizer.getInstance(context);

        // Init runs on its own cached thread pool, so it does not queue behind
        // CheckVideoForDbTask, which startScanSdcard starts with the default execute().
        Init init = new Init();
        init.executeOnExecutor(Executors.newCachedThreadPool());

        StatUtils.initialize(context);
        // sync the video files on the sdcard with the DB.
        startScanSdcard();
        isInitialize = true;
        LogUtils.i("LyCore initialized");
        ACRAUtil.init(app);
        // The receiver is built with sShareManager, so it is registered last, once that manager
        // exists.
        registerNetworkStateReceiver();
    }

    /**
     * 从AndroidManifest.xml的meta-data中读取appid/appkey和channel并保存
     */
    private static void parseApplicationMetadata(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return;
            }

            String appId = null;
            if (metaData.containsKey("RECPLAY_APPID")) {
                Object value = metaData.get("RECPLAY_APPID");
                appId = value == null ? "" : value.toString();
            }
            String appKey = null;
            if (metaData.containsKey("RECPLAY_APPKEY")) {
                Object value = metaData.get("RECPLAY_APPKEY");
                appKey = value == null ? "" : value.toString();
            }
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                PreferencesUtils.saveSdkAppToken(context, appId, appKey);
            }

            String channelId = null;
            if (metaData.containsKey("RECPLAY_CHANNELID")) {
                Object value = metaData.get("RECPLAY_CHANNELID");
                channelId = value == null ? "" : value.toString();
            }
            String channelKey = null;
            if (metaData.containsKey("RECPLAY_CHANNELKEY")) {
                Object value = metaData.get("RECPLAY_CHANNELKEY");
                channelKey = value == null ? "" : value.toString();
            }
            if (!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(channelKey)) {
                PreferencesUtils.saveSdkAppChannel(context, channelId, channelKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("Find appid and appkey in AndroidManifest.xml failed.");
        }
    }

    /**
     * 初始化网络变化的监听
     */
    private static void registerNetworkStateReceiver() {
        // Builds the receiver from the current sShareManager. release unregisters it and clears
        // the field.
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        sConnectionReceiver = new ConnectionChangeReceiver(sShareManager);
        context.registerReceiver(sConnectionReceiver, filter);
    }

    public static Authorizer getAuthorizer() {
        return sAuthorizer;
    }

    /**
     * Fills in the default type "cp" when the user has none, then passes the user to the
     * authorizer. It throws when no authorizer exists, which is the case before initialize or
     * after release.
     */
    public static boolean sync(final Authorizer.User user) {
        if (sAuthorizer != null) {
            if (TextUtils.isEmpty(user.getType())) {
                user.setType("cp");
            }
            return sAuthorizer.sync(context, user);
        } else {
            throw new RuntimeException("authorizer not initialize.");
        }
    }

    /**
     * Runs the sync on a new thread and returns true at once, whatever the sync does. The sync's
     * result is discarded, and a RuntimeException from sync ends only that background thread.
     */
    public static boolean oAuthorLogin(final String openId, final String openType, final String nick,
                                       final String avatars) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Authorizer.User user = new Authorizer.User();
                user.setOpenId(openId);
                user.setType(openType);
                user.setNick(nick);
                user.setAvatars(avatars);
                sync(user);
            }
        });
        thread.start();
        return true;
    }

    /**
     * Must be called before initialize, unless the manifest metadata supplies both the app id and
     * the key.
     */
    public static void setAppToken(Context context, String appId, String appKey) {
        PreferencesUtils.saveSdkAppToken(context, appId, appKey);
    }

    public static void setChannel(Context context, String channelId, String channelKey) {
        PreferencesUtils.saveSdkAppChannel(context, channelId, channelKey);
    }

    public static void setEnterForeOrBackCallback(RecPlayUI.IEnterForeOrBackCallback callback) {
        RecPlay.mEnterForeOrBackCallback = callback;
    }

    /**
     * Takes effect only if called before initialize; see autoRecordNum.
     */
    public static void setKeepAutoRecVideoCount(int autoRecordNum) {
        RecPlay.autoRecordNum = autoRecordNum;
    }

    public static void setPlatform(Context context, String platform) {
        // Stored under the preference key "platform" for readers elsewhere; nothing in this class
        // reads it back.
        PreferencesUtils.putString(context, "platform", platform);
    }

    /**
     * 设置是否通过UnitySendMessage把回调消息发送给Unity3D
     */
    private static void setUnityRecordingDelegate(boolean isUnityDelegate) {
        RecPlay.isUnityDelegate = isUnityDelegate;
        try {
            toUnityMethod = Class.forName("com.unity3d.player.UnityPlayer").getDeclaredMethod("UnitySendMessage",
                    String.class, String.class, String.class);
        } catch (Exception e) {
            LogUtils.e("load UnitySendMessage fail " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 显示录屏相关ueinterface.
     *
     * @param context
     * @param isShow
     */
    public static void showRecordToolbar(Context context, boolean isShow) {
        // Only saves the preference under "showRecordToolbar"; this class shows the toolbar from
        // onActivityStarted.
        PreferencesUtils.putBoolean(context, "showRecordToolbar", isShow);
    }

    /**
     * user ShareManager to deal with Share thing.
     *
     * @return
     */
    public static ShareManager getShareManager() {
        return sShareManager;
    }

    /**
     * 上传视频时候会传必要参数给开发者
     */
    public static class Sharer {

        /**
         * The internal shareListener implements this interface to forward each upload event to
         * Unity. Apps can register their own implementation through registerListener.
         */
        public interface SharerListener {
            /**
             * 视频的videoId
             *
             * @param videoId
             */
            public void onUploadPreparing(String videoId);

            /**
             * 视频的videoId
             *
             * @param videoId 视频videoId
             * @param shareUrl 分享链接
             */
            public void onUploadPrepared(String videoId, String shareUrl);

            public void onUploadStarted(String videoId);

            public void onUploadProgress(String videoId, float percent);

            public void onUploadFailed(String videoId, int errCode, String errMsg);

            public void onUploadPaused(String videoId);

            public void onUploadCompleted(String videoId);

        }

        /**
         * set listener to monitor share video action.
         *
         * @param listener SharerListener
         * @see Sharer.SharerListener
         */
        public static void registerListener(SharerListener listener) {
            // A listener registered before initialize is logged and dropped, not queued, so the
            // app must register it again after initialize.
            if (sShareManager != null) {
                sShareManager.addShareListener(listener);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        public static void unRegisterListener(SharerListener listener) {
            if (sShareManager != null) {
                sShareManager.removeShareListener(listener);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        /**
         * 获取最近一次录制的视频
         *
         * @return
         */
        public static Video getLastVideo() {
            if (sShareManager != null) {
                return sShareManager.getLastVideo();
            }
            LogUtils.i("ShareManager not initialized.");
            return null;
        }

        /**
         * 根据视频的id获取视频的信息
         *
         * @param videoId
         * @return
         */
        public static Video getVideoInfo(String videoId) {
            if (sShareManager != null) {
                return sShareManager.getVideoInfo(videoId);
            }
            LogUtils.i("ShareManager not initialized.");
            return null;
        }

        /**
         * 获取本地DB中的视频列表
         *
         * @return
         */
        public static List<Video> getVideoList() {
            if (sShareManager != null) {
                return sShareManager.getVideoFromDb();
            }
            LogUtils.i("ShareManager not initialized.");
            return null;
        }

        /**
         * 获取视频的状态
         *
         * @param videoId
         * @return 视频状态，未初始化时返回-1
         */
        public static int getVideoStatus(String videoId) {
            // -1 is the value for "not initialized", as opposed to any status the manager can
            // return.
            if (sShareManager != null) {
                return sShareManager.getVideoStatus(videoId);
            }
            LogUtils.i("ShareManager not initialized.");
            return -1;
        }

        /**
         * 上传视频
         *
         * @param videoPath
         * @param title
         * @param desc
         * @return
         */
        public static String publishVideo(String videoPath, String title, String desc) {
            // Returns null when not initialized; otherwise it returns whatever the share manager's
            // publishVideo gives back.
            if (sShareManager != null) {
                return sShareManager.publishVideo(videoPath, title, desc);
            }
            LogUtils.i("ShareManager not initialized.");
            return null;
        }

        /**
         * 暂停上传视频
         *
         * @param videoId
         */
        public static void pausePublishVideo(String videoId) {
            if (sShareManager != null) {
                sShareManager.pausePublishVideo(videoId);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        /**
         * 继续上传未完成的视频
         *
         * @param videoId
         */
        public static void resumePublishVideo(String videoId) {
            if (sShareManager != null) {
                sShareManager.resumePublishVideo(videoId);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        /**
         * 非wifi环境是否允许上传
         *
         * @param isAllow
         */
        public static void setNotWifiAllowShare(boolean isAllow) {
            // Goes through preferences, so it needs only context and not the share manager. Before
            // the first initialize sets context, the call is silently ignored.
            LogUtils.i("setNotWifiAllowShare  start allow = " + isAllow);
            if (context != null) {
                PreferencesUtils.setNotWifiCanUpload(context, isAllow);
            }
        }
    }

    /**
     * 使用该methodName方法发送消息给Unity3D对象
     *
     * @param methodName
     */
    private static void sendMsgToUnity3D(String methodName, String jsonMsg) {
        // A null payload is sent as "". Invocation errors are only logged, so a listener callback
        // still goes on to its wake-lock and stats steps.
        if (isUnityDelegate) {
            if (jsonMsg == null) {
                jsonMsg = "";
            }
            if (toUnityMethod == null) {
                LogUtils.e("Cannot send message to Unity3D. Method is null");
                return;
            }
            try {
                toUnityMethod.invoke(null, unity3dObj, methodName, jsonMsg);
            } catch (Exception e) {
                LogUtils.e("Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
            }

        } else {
            LogUtils.v(" isUnityDelegate = false");
        }
    }

    /**
     * 第三方兼容的接口
     */
    public static class Recorder {
        /**
         * Callbacks from RecordManager. The internal recorderListener implements this interface to
         * drive the wake lock and Unity messages.
         */
        public interface RecorderListener {

            /**
             * 视频录制准备开启，但是还没有开启。
             */
            public void onRecordingPrepared();


            /**
             * 视频录制已经成功开启。
             */
            public void onRecordingStarted();

            /**
             * 视频录制失败，给出错误码和错误信息。
             */
            public void onRecordingFailed(int err_code, String errmsg);

            /**
             * 视频录制过程中出现了警告，但是不影响还可以继续录制。
             */
            public void onRecordingWarning(int err_code, String errmsg);

            /**
             * seconds:当前录制的时长。
             */
            public void onRecordingTime(int seconds);

            /**
             * 视频录制成功结束
             */
            public void onRecordingStopped();

        }

        /**
         * Unlike the Sharer version, a call before initialize is dropped without any log.
         */
        public static void registerListener(RecorderListener listener) {
            if (sRecordManager != null) {
                sRecordManager.registerListener(listener);
            }
        }

        public static void unRegisterListener(RecorderListener listener) {
            if (sRecordManager != null) {
                sRecordManager.unRegisterListener(listener);
            }
        }

        /**
         * 检查是否支持录制。
         */
        public static int isSupported() {
            // Checks run in a fixed order and the first failure wins: -4 no sdcard, -3 system
            // version, -5 CPU, -100 not initialized, -6 no record manager; otherwise the manager's
            // own result. Example: an uninitialized SDK on a device without an sdcard returns -4,
            // not -100.
            int result;

            if (!AndroidUtils.hasSdcard()) {
                LogUtils.e("NOT_MOUNTED_SDCARD");
                result = -4;
            } else if (!AndroidUtils.isSysVersionSupported()) {
                LogUtils.e("VERSION_TOO_LOW");
                result = -3;

            } else if (!AndroidUtils.isArmeabiV7aNeon()) {
                LogUtils.e("CPU_NOT_SUPPORT_V7_OR_NEON");
                result = -5;

            } else if (!isInitialize) {
                LogUtils.e("RECPLAY_NOT_INIT");
                result = -100;

            } else {
                if (sRecordManager != null) {
                    result = sRecordManager.isSupported();
                } else {
                    LogUtils.e("sRecordManager is null.");
                    result = -6;
                }
            }
            return result;
        }

        public static int getType() {
            if (sRecordManager != null) {
                return sRecordManager.getType();
            }
            LogUtils.i("RecordManager not initialized.");
            return -1;
        }

        /**
         * Returns false without a manager. onActivityPaused relies on this, so it does nothing
         * once the SDK is released.
         */
        public static boolean isRecording() {
            return sRecordManager != null ? sRecordManager.isRecording() : false;
        }

        /**
         * 是否支持高清录制。
         *
         * @return
         */
        public static boolean isHDSupported() {
            if (sRecordManager != null) {
                return sRecordManager.isHDSupported();
            }
            LogUtils.i("NOT_SUPPORT_UHD");
            return false;
        }

        public static boolean isPaused() {
            return sRecordManager != null ? sRecordManager.isPaused() : false;
        }

        public static void setMetadata(String key, Object value) {
            if (sRecordManager != null) {
                sRecordManager.setMetadata(key, value);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
        }

        public static void setMetadata(HashMap<String, Object> values) {
            // A null or empty map takes the else branch and is dropped, with the same log line as
            // the not-initialized case.
            if (sRecordManager != null && values != null && values.size() > 0) {
                sRecordManager.setMetadata(values);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
        }

        /**
         * 设置录视频的视频品质.<br/>
         * <li>1.sd 标清</li>
         * <li>2.hd 高清</li>
         * <li>3.uhd 1080p</li>
         *
         * @param videoQuality sd hd uhd
         */
        public static void setVideoQuality(String videoQuality) {
            // Writes to the persisted RecordConfig, so it works whenever context is set, even
            // before managers exist. onRecordingStarted compares this string with "uhd".
            if (context != null) {
                RecordConfig config = RecordConfig.getConfig(context);
                config.videoQuality = videoQuality;
                config.saveConfig(context);
            }
        }

        /**
         * to active screen record.
         *
         * @return The success or failure of starting record
         */
        public static boolean startRecording() {
            // false means either the manager refused to start or the SDK is not initialized.
            if (sRecordManager != null) {
                return sRecordManager.startRecording();
            }
            LogUtils.i("RecordManager not initialized.");
            return false;
        }

        /**
         * to active screen record.
         *
         * @param filePath desire save path
         * @return The success or failure of starting record
         */
        public static boolean startRecording(String filePath) {
            if (sRecordManager != null) {
                return sRecordManager.startRecording(filePath);
            }
            LogUtils.i("RecordManager not initialized.");
            return false;
        }

        /**
         * The mode is passed unchanged to startLiveRecording.
         */
        public static boolean startLive(int mode) {
            if (sRecordManager != null) {
                return sRecordManager.startLiveRecording(mode);
            }
            LogUtils.i("RecordManager not initialized.");
            return false;
        }

        public static boolean pauseRecording() {
            if (sRecordManager != null) {
                return sRecordManager.pauseRecording();
            }
            LogUtils.i("RecordManager not initialized.");
            return false;
        }

        public static boolean resumeRecording() {
            if (sRecordManager != null) {
                return sRecordManager.resumeRecording();
            }
            LogUtils.i("RecordManager not initialized.");
            return false;
        }

        public static boolean stopRecording() {
            if (sRecordManager != null) {
                return sRecordManager.stopRecording();
            }
            LogUtils.i("RecordManager not initialized.");
            return false;
        }

        public static String getLastRecordingFile() {
            if (sRecordManager != null) {
                return sRecordManager.getLastRecordingFile();
            }
            LogUtils.i("RecordManager not initialized.");
            return null;
        }

        /**
         * 0 means not initialized, or no time recorded.
         */
        public static long getRecTime() {
            if (sRecordManager != null) {
                return sRecordManager.getRecordTime();
            }
            LogUtils.i("RecordManager not initialized.");
            return 0L;
        }

        /**
         * Calls the utility directly, so it works without initialize.
         */
        public static Bitmap loadThumbnailFromFilePath(String filePath) throws IOException {
            return AndroidUtils.createVideoThumbnail(filePath);
        }

        private static String loadThumbnailFromFilePathFromUnity(String filePath) {
            return AndroidUtils.createVideoThumbnail(filePath, false);
        }

        /**
         * Gson turns a JSON object into a raw HashMap, with JSON numbers becoming Double. Example:
         * {"level":3} gives level=3.0. An empty string is skipped before parsing.
         */
        private static void setMetadatasByUnity(String json) {
            LogUtils.d("setMetadatasByUnity json = " + json);
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                HashMap<String, Object> map = gson.fromJson(json, HashMap.class);
                LogUtils.d("setMetadatasByUnity map size = " + map.size());
                setMetadata(map);
            }
        }
    }

    /**
     * 有网络时在后台检查授权。
     */
    private static class Init extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (AndroidUtils.isConnect(context)) {
                try {
                    getAuthorizer().initAuthorizer();
                } catch (AuthorizerException e) {
                    LogUtils.e("check authorizer failed." + e.getMessage());

                }
            } else {
                LogUtils.e("No active network, cannot check authorizer.");

            }
            return null;
        }
    }

    /**
     * Runs the sdcard/DB sync on an AsyncTask background thread, off the main thread.
     */
    static class CheckVideoForDbTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            checkSdcAndUpdateDb();
            return null;
        }
    }

    /**
     * Directory that checkSdcAndUpdateDb lists for .mp4 files. It is built from DEFAULT_PATH and
     * PACKAGE_NAME by plain concatenation.
     */
    public static String getDefaultDir() {
        return RecordConfig.DEFAULT_PATH + PACKAGE_NAME;
    }

    private static CheckVideoForDbTask checkVideoForDbTask;

    /**
     * The columns below form getVideo's projection, and handleCursor reads from them.
     */
    private static final String MEDIA_ID = MediaStore.Video.Media._ID;
    private static final String MEDIA_DATA = MediaStore.Video.Media.DATA;
    private static final String MEDIA_DATE_MODIFIED = MediaStore.Video.Media.DATE_MODIFIED;

    private static final String MEDIA_BUCKET_ID = MediaStore.Video.Media.BUCKET_ID;
    private static final String MEDIA_TITLE = MediaStore.Video.Media.TITLE;
    private static final String MEDIA_MINI_THUMB_MAGIC = MediaStore.Video.Media.MINI_THUMB_MAGIC;
    private static final String MEDIA_MIME_TYPE = MediaStore.Video.Media.MIME_TYPE;
    private static final String MEDIA_DURATION = MediaStore.Video.Media.DURATION;
    private static final String MEDIA_SIZE = MediaStore.Video.Media.SIZE;

    private static final String MEDIA_DATE_ADDED = MediaStore.Video.Media.DATE_ADDED;

    /**
     * Each call creates a new task, since an AsyncTask can be executed only once. The field keeps
     * only the latest task.
     */
    private static void startScanSdcard() {
        checkVideoForDbTask = new CheckVideoForDbTask();
        checkVideoForDbTask.execute();
    }

    /**
     * Two passes over the data: .mp4 files in the default directory that are missing from the DB
     * are added, then DB entries whose file is gone are deleted. If the directory does not exist,
     * listFiles returns null and the first pass adds nothing.
     */
    private static void checkSdcAndUpdateDb() {
        LogUtils.d("checkSdcAndUpdateDb");

        // 1.先获取默认路径下所有的视频文件
        String filePath = getDefaultDir();
        File defaultDir = new File(filePath);
        File[] videoFiles = defaultDir.listFiles();
        List<File> fileList = new ArrayList<File>();
        if (videoFiles != null && videoFiles.length > 0) {
            for (int i = 0; i < videoFiles.length; i++) {

                if (videoFiles[i].getName().endsWith(".mp4")) {
                    fileList.add(videoFiles[i]);
                }
            }
        }

        // 2. 判断db中是否存在
        List<String> videoNames = sShareManager.getVideoNames();
        if (fileList.size() > 0) {
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                // With no names in the DB at all, every file is added without a name check.
                if (videoNames.size() == 0) {
                    addVideoToDb(file);
                    LogUtils.d("test", "no data in db :addVideoToDb == " + file.getName());
                } else {
                    // Compared by file name without extension. Example: "clip01.mp4" is looked up
                    // as "clip01" among the DB names.
                    String name = file.getName().substring(0, file.getName().lastIndexOf("."));
                    if (!videoNames.contains(name)) { // 表示在sdcard中，不在db中
                        LogUtils.d("test", " there are some data in db :file.getName == " + file.getName());
                        addVideoToDb(file);
                    }
                }
            }
        }

        // 3. db中存在，但是本地视频被删除了
        List<String> videoPaths = sShareManager.getVideoUrls();
        String path;
        File file;
        for (int i = 0; i < videoPaths.size(); i++) {
            path = videoPaths.get(i);
            LogUtils.d("path == " + path);
            file = new File(path);
            if (!file.exists()) {
                LogUtils.d("file.exists ==" + (!file.exists()) + ", path == " + path);
                ShareManager.deleteAndUpdateDbByPath(path);
                continue;
            }

        }

    }

    private static void addVideoToDb(final File file) {
        // The file is scanned first so the media store has a row for it; getVideo then queries
        // that row. The callback runs on the scanner's thread, not on the caller's.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Video fileVideo = getVideo(context, file.getAbsolutePath(),1);
                        if (fileVideo == null) { // the media store holds no video row for it
                            return;
                        }
                        // Sets the id again from an MD5 of the File object itself, which replaces
                        // the id handleCursor derived from the path stored in the row.
                        String fileMd5 = MD5Utils.getFileMd5(file);
                        fileVideo.setVideoId(fileMd5);
                        LogUtils.d("test", fileMd5);
                        sShareManager.addVideoFromSDCard(fileVideo);
                    }
                });
    }

    protected static Video getVideo(Context context, String filePath, int limit) {
        // Returns null for an empty path, a missing file, no matching rows, or a query exception.
        // A non-null cursor returns from inside the try, and finally still closes it.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            LogUtils.i("File(" + filePath + ") is not found");
            return null;
        }

        Cursor cursor = null;
        Video v = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[] { MEDIA_ID, MEDIA_DATA, MEDIA_DATE_MODIFIED, MEDIA_BUCKET_ID,
                    MEDIA_TITLE, MEDIA_MINI_THUMB_MAGIC, MEDIA_MIME_TYPE, MEDIA_DURATION, MEDIA_SIZE, MEDIA_DATE_ADDED };

            // The row limit is appended to the ORDER BY text, so the newest rows by DATE_ADDED
            // come first and at most limit rows are returned.
            String orderBy = MEDIA_DATE_ADDED + " DESC " + " limit " + limit;

            // The selection is a prefix LIKE on the stored path (the path followed by %) together
            // with an exact MIME type match.
            cursor = MediaStore.Images.Media.query(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    MEDIA_DATA + " like ?" + " and " + MEDIA_MIME_TYPE + "=?", new String[] { filePath + "%", VIDEO_MIME_TYPE },
                    orderBy);
            if (cursor != null) {
                // Every row overwrites v, so the last row read is returned. With limit 1, that is
                // the single newest match.
                while (cursor.moveToNext()) {
                    v = handleCursor(cursor, resolver);
                }

                return v;
            }
        } catch (Exception e) {
            LogUtils.e("getVideolist operation is ERROR" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return v;
    }

    private static Video handleCursor(Cursor cursor, ContentResolver resolver) {
        Video v = new Video();

        // DATE_ADDED is in seconds and is scaled to milliseconds. Example: 1,000 s becomes
        // 1,000,000 ms.
        v.setVideoCreateTime(cursor.getLong(cursor.getColumnIndex(MEDIA_DATE_ADDED)) * 1000); // 毫秒
        v.setVideoDuration(cursor.getLong(cursor.getColumnIndex(MEDIA_DURATION)));
        String path = cursor.getString(cursor.getColumnIndex(MEDIA_DATA));
        // The video id is the MD5 of the file's contents at the stored path.
        String fileMd5 = MD5Utils.getFileMd5(path);
        v.setVideoId(fileMd5);
        v.setVideoIconUrl(AndroidUtils.getVideoThumbnail(path));
        v.setVideoUrl(path);
        v.setVideoName(cursor.getString(cursor.getColumnIndex(MEDIA_TITLE)));
        v.setVideoSize(cursor.getLong(cursor.getColumnIndex(MEDIA_SIZE)));
        return v;
    }

    /**
     * At most one lock exists at a time. It is acquired when recording starts, and released on
     * stop, on failure, or in release.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Any earlier lock is released and dropped first, so repeated starts never stack locks. The
     * new lock is not reference counted, so one release frees it.
     */
    private static void startWakeLock(Context context) {
        if (sWakeLock != null) {
            if (sWakeLock.isHeld()) {
                sWakeLock.release();
            }
            sWakeLock = null;
        }
        sWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, RecPlay.class.getName());
        sWakeLock.setReferenceCounted(false);
        if (!sWakeLock.isHeld()) {
            LogUtils.i("Start Recording startWakeLock");
            sWakeLock.acquire();
        }
    }

    /**
     * With no lock this does nothing, so stop, failure and release can all call it.
     */
    private static void releaseWakeMode() {
        if (sWakeLock != null) {
            if (sWakeLock.isHeld()) {
                LogUtils.i("Stop Recording releaseWakeMode");
                sWakeLock.release();
            }
            sWakeLock = null;
        }
    }

    /**
     * Registered with RecordManager in initialize and removed in release. Each event goes to
     * Unity; start and stop also drive the wake lock and stats.
     */
    private static Recorder.RecorderListener recorderListener = new Recorder.RecorderListener() {
        @Override
        public void onRecordingPrepared() {
        }

        @Override
        public void onRecordingStopped() {

            sendMsgToUnity3D("onRecordingStopped", null);

            releaseWakeMode();
            StatUtils.onEvent(context, "youshixiu_record_num", "record_num");
        }

        @Override
        public void onRecordingStarted() {

            sendMsgToUnity3D("onRecordingStarted", null);
            // The wake lock keeps the screen from sleeping for as long as the recording runs.
            startWakeLock(context);

            // The quality is read from the persisted config, so it reflects the last
            // setVideoQuality call.
            if (RecordConfig.getConfig(context).videoQuality.equals("uhd")) {
                StatUtils.onEvent(context, "youshixiu_UHD_record", "UHD_record");
            }
        }

        @Override
        public void onRecordingFailed(int err_code, String errmsg) {
            // UnityMsgJsonBuiler builds the JSON payload; here it carries the error code and the
            // message.
            sendMsgToUnity3D("onRecordingFailed", new UnityMsgJsonBuiler().build().setErrCode(err_code).setErrMsg(errmsg)
                    .create());
            releaseWakeMode();
        }

        @Override
        public void onRecordingWarning(int err_code, String errmsg) {

            sendMsgToUnity3D("onRecordingWarning", new UnityMsgJsonBuiler().build().setErrCode(err_code).setErrMsg(errmsg)
                    .create());

        }

        @Override
        public void onRecordingTime(int seconds) {

            sendMsgToUnity3D("onRecordingTime", new UnityMsgJsonBuiler().build().setSeconds(seconds).create());
        }
    };

    /**
     * Added to ShareManager in initialize and removed in release. Each upload event is sent to
     * Unity with its videoId; failures and completions are also counted in stats.
     */
    private static Sharer.SharerListener shareListener = new Sharer.SharerListener() {

        @Override
        public void onUploadPrepared(String videoId, String url) {

            sendMsgToUnity3D("onUploadPrepared", new UnityMsgJsonBuiler().build().setVideoId(videoId).setShareUrl(url)
                    .create());
        }

        @Override
        public void onUploadPreparing(String videoId) {

            sendMsgToUnity3D("onUploadPreparing", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
        }

        @Override
        public void onUploadFailed(String videoId, int errorCode, String errMsg) {
            /**
             * 上传视频失败
             */

            sendMsgToUnity3D("onUploadFailed",
                    new UnityMsgJsonBuiler().build().setVideoId(videoId).setErrCode(errorCode).setErrMsg(errMsg).create());
            // The error message itself is sent as the stats event value.
            StatUtils.onEvent(context, "youshixiu_upload_failed", errMsg);
        }

        @Override
        public void onUploadCompleted(String videoId) {

            sendMsgToUnity3D("onUploadCompleted", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
            StatUtils.onEvent(context, "youshixiu_upload_file", "upload_success");
        }

        @Override
        public void onUploadProgress(String videoId, float percent) {

            sendMsgToUnity3D("onUploadProgress", new UnityMsgJsonBuiler().build().setVideoId(videoId).setProgress(percent)
                    .create());

        }

        @Override
        public void onUploadStarted(String videoId) {

            sendMsgToUnity3D("onUploadStarted", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());

        }

        @Override
        public void onUploadPaused(String videoId) {

            sendMsgToUnity3D("onUploadPaused", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
        }

    };

}
