/*
 * Passes each call on unchanged to android.util.Log, at debug or error level, with the given tag.
 */
package com.lanvotec.util;

import android.util.Log;

/**
 * The framework's log.
 */
public class KTLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
