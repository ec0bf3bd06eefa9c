// Stand-in for the Umeng social library (not served by any registry): keeps each platform's
// authorization (uid, token, expiry and the user the client app answered with) in preferences.
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
    }

    /** An authorization is kept and has not expired. */
    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        JSONObject auth = load(context, platform);
        return auth != null && auth.optLong("expires_at") > System.currentTimeMillis();
    }

    public static void remove(Context context, SHARE_MEDIA platform) {
        prefs(context).edit().remove(platform.name()).commit();
    }

    public static void save(Context context, SHARE_MEDIA platform, JSONObject auth) {
        prefs(context).edit().putString(platform.name(), auth.toString()).commit();
    }

    public static JSONObject load(Context context, SHARE_MEDIA platform) {
        String json = prefs(context).getString(platform.name(), null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
