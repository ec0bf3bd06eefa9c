/*
 * Pauses or resumes video publishing through RecPlay.Sharer whenever a connectivity broadcast
 * arrives. onReceive reads the mobile and Wi-Fi state and pauses when neither is connected. It
 * resumes on Wi-Fi, and on mobile only when a stored preference allows uploading without Wi-Fi.
 * Each pause or resume runs on its own new thread.
 */
package com.ZaldaTo.rec.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.utils.PreferencesUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private ShareManager mShareManager = null;

    public ConnectionChangeReceiver(ShareManager shareManager) {
        this.mShareManager = shareManager;
    }

    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // a device without a given network type reports null for it
        boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
        boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
        // Wi-Fi is tested before mobile, so with both connected the upload resumes whatever the
        // preference says.
        if (!mobConnected && !wifiConnected) {
            //暂停上传
            suspendedUpload();
        } else if (wifiConnected) {
            resumeUpload();
        } else if (mobConnected) {
            // If the preference forbids mobile upload, nothing is called and the current upload
            // state is left as it was.
            if (PreferencesUtils.isNotWifiCanUpload(context)) {
                resumeUpload();
            }
        }
    }

    public void resumeUpload() {
        // The Sharer call runs on a separate thread so onReceive does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecPlay.Sharer.resumePublishVideo(null);//恢复上传
            }
        }).start();
    }

    public void suspendedUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecPlay.Sharer.pausePublishVideo(null);//暂停上传
            }
        }).start();
    }
}
