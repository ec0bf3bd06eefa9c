/*
 * Background service that watches connectivity changes and pauses or resumes every upload through
 * RecPlay.Sharer. It checks once on creation, registers a receiver that repeats the check on each
 * change, and on destruction pauses everything and unregisters. The binder exposes only the
 * service instance.
 */
package com.ZaldaTo.rec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.PreferencesUtils;

public class UploadService extends Service {

    private ConnectivityManager mConnMgr;
    private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.i("mUploadReceiver action = " + intent.getAction());
            checkAndUpload();
        }
    };
    private UploadBinder myBinder = new UploadBinder();

    /**
     * On mobile data, uploads resume when non-WiFi upload is allowed and are paused otherwise. On
     * WiFi, they resume only when the auto-upload preference is set, and are otherwise left alone.
     * Other network types, or no connection, change nothing.
     */
    private void checkAndUpload() {
        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeNetworkInfo = mConnMgr.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    if (PreferencesUtils.isNotWifiCanUpload(this)) {
                        RecPlay.Sharer.resumePublishVideo(null);
                    } else {
                        RecPlay.Sharer.pausePublishVideo(null);
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    if (PreferencesUtils.isAutoUploadUnfinishedFile(this)) {
                        RecPlay.Sharer.resumePublishVideo(null);
                    }

                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d("onCreate service");
        IntentFilter filter = new IntentFilter(); // 检测网络变化监听
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        UploadService.this.registerReceiver(mUploadReceiver, filter);

        checkAndUpload(); // 检测是否需要恢复上传
    }

    @Override
    public void onDestroy() {
        // Pausing comes before the receiver is unregistered. Clearing the field afterwards makes a
        // repeated onDestroy skip unregistering.
        RecPlay.Sharer.pausePublishVideo(null);
        if (mUploadReceiver != null) {
            unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
        LogUtils.e("Service onDestroy!");
        super.onDestroy();
    }

    public class UploadBinder extends Binder {

        public UploadService getUploadService() {
            return UploadService.this;
        }
    }

}
