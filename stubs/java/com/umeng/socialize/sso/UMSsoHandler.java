// Stand-in for the Umeng social library (not served by any registry): single sign-on through a
// platform's client app. authorize starts the client app (ACTION_AUTHORIZE, extras "appid",
// "request_code"); the client answers through authorizeCallBack with RESULT_OK and the user's
// "uid" (and "screen_name", "gender", "profile_image_url", "friends" as "usid:name" each), or
// RESULT_CANCELED. A granted authorization gets a token and is kept by OauthHelper.
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.OauthHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public abstract class UMSsoHandler {

    public static final String ACTION_AUTHORIZE = "com.umeng.socialize.action.AUTHORIZE";
    /** seconds a token lasts */
    static final long EXPIRES_IN = 90L * 24 * 3600;

    protected final Context context;
    protected final String appId;
    protected SHARE_MEDIA platform;
    private final String clientPackage;
    private Context authContext;
    private UMAuthListener listener;

    protected UMSsoHandler(Context context, SHARE_MEDIA platform, String clientPackage, String appId, String appKey) {
        this.context = context;
        this.platform = platform;
        this.clientPackage = clientPackage;
        // The appKey argument is ignored in this stub, while the real handlers use it when signing
        // in.
        this.appId = appId;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public int getRequestCode() {
        return 5650 + platform.ordinal();
    }

    public String getClientPackage() {
        return clientPackage;
    }

    public String getAppId(Context context) {
        return appId;
    }

    public boolean isClientInstalled() {
        return isClientInstalled(context);
    }

    public boolean isClientInstalled(Context context) {
        return context != null && DeviceConfig.isAppInstalled(clientPackage, context);
    }

    public void authorize(Context context, UMAuthListener listener) {
        String id = getAppId(context);
        if (TextUtils.isEmpty(id)) {
            listener.onError(new SocializeException("no app id for " + platform), platform);
        } else if (!isClientInstalled(context)) {
            listener.onError(new SocializeException(clientPackage + " is not installed"), platform);
        } else {
            this.authContext = context.getApplicationContext();
            this.listener = listener;
            startClient(context, new Intent(ACTION_AUTHORIZE).setPackage(clientPackage).putExtra("appid", id)
                    .putExtra("request_code", getRequestCode()));
        }
    }

    /** The client answers to the activity that asked (onActivityResult). */
    protected void startClient(Context context, Intent request) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(request, getRequestCode());
        } else {
            context.startActivity(request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        UMAuthListener l = listener;
        if (l == null || requestCode != getRequestCode()) {
            return;
        }
        listener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            l.onCancel(platform);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            l.onError(new SocializeException("client answered " + resultCode), platform);
            return;
        }
        Bundle values = new Bundle();
        String uid = data == null ? null : data.getStringExtra("uid");
        if (!TextUtils.isEmpty(uid)) {
            // The token is a random value made on the device, not one issued by the platform as in
            // the real library, so no platform server would accept it.
            String token = UUID.randomUUID().toString().replace("-", "");
            values.putString("uid", uid);
            values.putString("access_token", token);
            values.putString("expires_in", String.valueOf(EXPIRES_IN));
            values.putString("appid", getAppId(authContext));
            try {
                JSONObject auth = new JSONObject().put("uid", uid).put("access_token", token)
                        .put("expires_at", System.currentTimeMillis() + EXPIRES_IN * 1000)
                        .put("screen_name", data.getStringExtra("screen_name"))
                        .put("profile_image_url", data.getStringExtra("profile_image_url"));
                if (data.hasExtra("gender")) {
                    auth.put("gender", data.getIntExtra("gender", 0));
                }
                String[] friends = data.getStringArrayExtra("friends");
                if (friends != null) {
                    auth.put("friends", new JSONArray(java.util.Arrays.asList(friends)));
                }
                OauthHelper.save(authContext, platform, auth);
            } catch (JSONException e) {
                l.onError(new SocializeException(e.toString()), platform);
                return;
            }
        }
        l.onComplete(values, platform);
    }
}
