/*
 * Declares what each social network plug-in must implement: a setup call, calls that describe the
 * plug-in (name, category, version, priority, region, localized name and icon, shareable targets,
 * properties) and jobs (integration check, availability, authorization, posting status, user info,
 * account, clearing authorization). Every method takes a Context first. Most jobs also take an
 * argument map and a KTPluginExecutor.Callback for their outcome.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor.Callback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A social network plug-in. The framework creates it, calls onCreate with the game's activity,
 * then asks for its description and runs its jobs; results arrive through the callbacks.
 */
public abstract class KTPluginSnsBase {

    public abstract void onCreate(Context context);

    public abstract String getName(Context context);

    public abstract String getCategory(Context context);

    public abstract String getVersion(Context context);

    public abstract int getPriority(Context context);

    public abstract String region(Context context, HashMap<String, Object> args, Callback callback);

    public abstract String localizedName(Context context);

    public abstract String localizedName(Context context, HashMap<String, Object> args, Callback callback);

    public abstract Drawable localizedIcon(Context context, HashMap<String, Object> args, Callback callback);

    public abstract String[] shareableTargets(Context context, HashMap<String, Object> args, Callback callback);

    public abstract Object property(Context context, String key);

    /**
     * Returns the problems found in the host app's setup as KTPluginError values; the
     * optionalConfig map carries extra settings for the check.
     */
    public abstract ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> optionalConfig);

    public abstract boolean checkAvailability(Context context, HashMap<String, Object> optionalConfig, Callback callback);

    public abstract boolean authorize(Context context, HashMap<String, Object> optionalConfig, Callback callback);

    public abstract boolean postStatus(Context context, HashMap<String, Object> args, Callback callback);

    public abstract void requestUserInfo(Context context, HashMap<String, Object> optionalConfig, Callback callback);

    public abstract KTSNSAccount account(Context context, HashMap<String, Object> optionalConfig, Callback callback);

    public abstract void clearAuthorization(Context context, HashMap<String, Object> optionalConfig, Callback callback);
}
