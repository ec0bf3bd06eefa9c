/*
 * Stores each account as Gson JSON in one private preferences file, keyed by the plug-in's name.
 * Saving under a name that already has an account replaces it, and clearing removes the key.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps each plug-in's account in the preferences, under the plug-in's name.
 */
public class KTSNSUtils {

    private static final String PREFS_NAME = "lanvotec_sns_accounts";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAccount(Context context, KTSNSAccount account, String name) {
        // commit writes before it returns, so a loadAccount made right after sees the new account.
        prefs(context).edit().putString(name, new Gson().toJson(account)).commit();
    }

    /**
     * null when nothing is saved under that name.
     */
    public static KTSNSAccount loadAccount(Context context, String name) {
        String json = prefs(context).getString(name, null);
        return json == null ? null : new Gson().fromJson(json, KTSNSAccount.class);
    }

    public static void clearAuthorization(Context context, String name) {
        prefs(context).edit().remove(name).commit();
    }
}
