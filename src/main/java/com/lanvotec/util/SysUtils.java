/*
 * Answers the plug-ins' checks against the host app's own package: reading a meta-data value,
 * testing whether an activity is declared, listing requested permissions that are missing, and
 * testing for a connected network. When a package lookup fails, the methods return null, false or
 * a list with every permission marked missing instead of throwing.
 */
package com.lanvotec.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the plug-ins ask of the host app's manifest and of the device.
 */
public class SysUtils {

    /**
     * The application's meta-data value as text (aapt keeps numeric values as numbers), or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest has no meta-data at all. String.valueOf turns
            // numbers and booleans into text, so an integer value of 100 becomes "100".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("SysUtils", "getMetaData: " + key, e);
            return null;
        }
    }

    /**
     * Whether the manifest declares the activity (full class name).
     */
    public static boolean checkActivity(Context context, String activityName) {
        try {
            // Flags of 0 are enough, since only whether the activity exists matters. An undeclared
            // activity throws NameNotFoundException, which is caught below.
            context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), activityName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The permissions of the list that the manifest does not ask for.
     */
    public static List<String> checkPerssion(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        List<String> requested = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // If the package lookup failed or nothing is requested, requested stays empty and
            // every permission passed in is reported missing.
            if (info.requestedPermissions != null) {
                requested = Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("SysUtils", "checkPerssion", e);
        }
        // permissions must not be null. Matching uses exact string equality on full names, and a
        // duplicate entry that is missing is reported twice.
        for (String p : permissions) {
            if (!requested.contains(p)) {
                missing.add(p);
            }
        }
        return missing;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Having no active network, or having one that is not connected, both count as
        // unavailable.
        return info != null && info.isConnected();
    }
}
