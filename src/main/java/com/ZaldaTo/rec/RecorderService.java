/*
 * Receives recording-control broadcasts, plus screen-on and screen-off, and turns each one into a
 * message on a background Handler that calls RecPlay.Recorder to start, stop, pause or resume. The
 * service also registers itself as a recorder listener. Through those callbacks it updates
 * isRecording, enters or leaves the foreground state, and toasts warnings and failures. mHandler
 * is created in onCreate, so the receiver only works after that. onDestroy queues a last STOP and
 * waits until the handler thread has taken it from the queue, then quits the thread and
 * unregisters the receiver.
 */
package com.ZaldaTo.rec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.ToastUtil;

/**
 * Service that runs RecPlay.Recorder start, stop, pause and resume on its own handler thread in
 * response to broadcasts, and shows a foreground notification while a recording is active.
 */
public class RecorderService extends Service implements RecPlay.Recorder.RecorderListener {
    /**
     * Generated once when the class loads, so every action string below changes with each process.
     * Senders must use the RecorderAction constants from the same process rather than a hard-coded
     * string.
     */
    private static final String UUID = java.util.UUID.randomUUID().toString();
    /**
     * what codes read by mThreadHandlerCallback; the values only need to be distinct from each
     * other.
     */
    private final static int START = 3;
    private final static int STOP = 4;
    private final static int PAUSE = 5;
    private final static int RESUME = 6;
    private Handler mHandler;
    private HandlerThread mHandlerThread = null;
    private RecordBinder myBinder = new RecordBinder();
    /**
     * Set by the started and time callbacks and cleared by the stopped callback. onRecordingFailed
     * reads it to choose between the "will stop" and "failed" texts for codes 9 and 10.
     */
    private boolean isRecording = false;

    /**
     * Action names that the receiver registered in onCreate filters on; each one ends with the
     * per-process UUID.
     */
    public static class RecorderAction {
        public static final String RECORD_START = "action_record_start_" + UUID;
        public static final String RECORD_STOP = "action_record_stop_" + UUID;
        public static final String RECORD_PAUSE = "action_record_pause_" + UUID;
        public static final String RECORD_RESUME = "action_record_resume_" + UUID;
    }

    /**
     * Returned from onBind, so a client bound in the same process gets the service object itself.
     */
    public class RecordBinder extends Binder {
        public RecorderService getRecorderService() {
            return RecorderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.e("------onCreate service");
        // Recorder start, stop, pause and resume run on this thread instead of the main thread, so
        // onReceive returns without waiting for them.
        mHandlerThread = new HandlerThread("Recorder");
        mHandlerThread.start();
        // The callback runs on the HandlerThread's looper, so each recorder call runs there one at
        // a time, in the order the messages were sent.
        mHandler = new Handler(mHandlerThread.getLooper(), mThreadHandlerCallback);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(RecorderAction.RECORD_START);
        filter.addAction(RecorderAction.RECORD_STOP);
        filter.addAction(RecorderAction.RECORD_RESUME);
        filter.addAction(RecorderAction.RECORD_PAUSE);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mRecordReceiver, filter);

        RecPlay.Recorder.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the notification id appInfo.icon, which is the same id that startForeground
        // posts under.
        clearNotification();
        LogUtils.e("Service onDestroy!");
        RecPlay.Recorder.unRegisterListener(this);
        mHandler.sendEmptyMessage(STOP);
        // Spins until STOP has been taken off the queue, so it is dispatched before quit() drops
        // any messages still pending.
        while (mHandler.hasMessages(STOP)) {
        }
        mHandlerThread.quit();

        // mRecordReceiver is set to null after unregistering, so a second pass skips this block.
        if (null != mRecordReceiver) {
            unregisterReceiver(mRecordReceiver);
            mRecordReceiver = null;
        }
    }

    private void clearNotification() {
        ApplicationInfo appInfo = getApplicationInfo();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(appInfo.icon);
    }

    @SuppressWarnings("deprecation")
    private void startForeground() {
        ApplicationInfo appInfo = RecPlay.context.getApplicationInfo();
        // Uses the application logo when it has one (a resource id above zero), and falls back to
        // the icon.
        int icon = (appInfo.logo > 0) ? appInfo.logo : appInfo.icon;
        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(icon)
                .setTicker(appInfo.loadLabel(getPackageManager())).setWhen(System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        // Type 0 shows the recording text; every other type shows the live-broadcast text.
        if (RecPlay.Recorder.getType() == 0) {
            builder.setContentTitle(appInfo.loadLabel(getPackageManager())).setContentText("正在录制...").setContentIntent(contentIntent);
        } else {
            builder.setContentTitle(appInfo.loadLabel(getPackageManager())).setContentText("正在直播...").setContentIntent(contentIntent);
        }
        // The notification id is appInfo.icon, which clearNotification cancels on destroy.
        startForeground(appInfo.icon, builder.build());
    }

    private void stopForeground() {
        stopForeground(true);
    }

    @Override
    public void onRecordingStarted() {
        isRecording = true;
        startForeground();
    }

    @Override
    public void onRecordingPrepared() {

    }

    @Override
    public void onRecordingTime(int time) {
        // Each time tick sets the flag again, so it reads true during a recording even if the
        // started callback was missed.
        isRecording = true;
    }

    @Override
    public void onRecordingStopped() {
        isRecording = false;
        stopForeground();
    }

    @Override
    public void onRecordingWarning(int code, String msg) {
        String message = "";
        // Code 9 and code 6 get a message, code 5 returns with no toast, and any other code leaves
        // the message empty, so no toast is shown.
        switch (code) {
        case 9:
            message = "可用内存低于64M，将停止录制";
            break;
        case 5:
            return;
        case 6:
            message = "录制时长已达最大允许录制时长，将停止录制";
        }
        // Any type other than 0 swaps the recording wording for the live wording.
        // onRecordingFailed applies the same swap only for type 1.
        if (RecPlay.Recorder.getType() != 0) {
            message = message.replaceAll("录制", "直播");
        }
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onRecordingFailed(int errCode, String errMsg) {
        // Leaves the foreground whatever the error code is.
        stopForeground();
        String message = "录制失败";
        // Codes not listed keep the generic failure text. Codes 9 and 10 pick their text from
        // isRecording. For example, code 10 during a recording gives the "below 30M, will stop"
        // text, and before a recording it gives the "below 100M, failed" text.
        switch (errCode) {
        case -1:
            message = "网络中断，请检查网络后重新开启直播";
            break;
        case -2:
            message = "网络连接异常，请稍后再试";
            break;
        case 9:
            if (isRecording) {
                message = "可用内存低于10M，将停止录制";
            } else {
                message = "可用内存低于64M，录制失败";
            }
            break;
        case 10:
            if (isRecording) {
                message = "SDCard存储空间不足30M,将停止录制";
            } else {
                message = "SDCard存储空间不足100M,录制失败";
            }
            break;
        }
        if (RecPlay.Recorder.getType() == 1) {
            message = message.replaceAll("录制", "直播");
        }
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
        }
    }

    /**
     * 子线程handler的回调函数
     */
    private final Handler.Callback mThreadHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Codes not listed are ignored. Returning true stops the Handler from calling its own
            // handleMessage.
            switch (msg.what) {
            case START:
                RecPlay.Recorder.startRecording();
                break;
            case STOP:
                RecPlay.Recorder.stopRecording();
                break;
            case PAUSE:
                RecPlay.Recorder.pauseRecording();
                break;
            case RESUME:
                RecPlay.Recorder.resumeRecording();
                break;
            }
            return true;
        }
    };
    private BroadcastReceiver mRecordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.i("recordReceiver action = " + action);
            // Every action is dropped while isSupported() is negative, including screen events.
            if (RecPlay.Recorder.isSupported() >= 0) {
                if (RecorderAction.RECORD_START.equals(action)) {
                    // 点击 开始录制机视的广播地址
                    mHandler.sendEmptyMessage(START);
                } else if (RecorderAction.RECORD_STOP.equals(action)) {
                    // 点击停止录制的广播地址
                    mHandler.sendEmptyMessage(STOP);
                } else if (RecorderAction.RECORD_PAUSE.equals(action)) {
                    mHandler.sendEmptyMessage(PAUSE);
                } else if (RecorderAction.RECORD_RESUME.equals(action)) {
                    mHandler.sendEmptyMessage(RESUME);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // 主动锁屏 或 手机屏幕时间停止后面的广播地址
                    mHandler.sendEmptyMessage(PAUSE);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // 主动开屏广播地址
                    mHandler.sendEmptyMessage(RESUME);
                } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                }
            }
        }
    };
}
