/*
 * Sends each message to logcat and hands the same line to write. write appends it to a daily file
 * once setPath has run. The one-argument forms use the tag RecPlay. write is synchronized and
 * opens, appends and closes the file for every line, so whole lines from different threads never
 * mix within the file.
 */
package com.ZaldaTo.rec.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logging for the whole SDK. Every line goes to logcat; once setPath has named a folder, it is
 * also appended to that day's file there, named prefix + yyyy-MM-dd + "." + extension.
 */
public class LogUtils {
    private static final String TAG = "RecPlay";

    private static String sDir;
    private static String sPrefix;
    private static String sExtension;

    /**
     * sDir is set before the folder is made, and the result of mkdirs is not checked. If the
     * folder cannot be made, each later write fails and reports the failure only in logcat.
     */
    public static void setPath(String dir, String prefix, String extension) {
        sDir = dir;
        sPrefix = prefix;
        sExtension = extension;
        new File(dir).mkdirs();
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        write("V", tag, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    /**
     * The stack trace goes on a new line after the message, as one log entry.
     */
    public static void w(String msg, Throwable tr) {
        w(TAG, msg + "\n" + getStackTraceString(tr));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * With no folder set, lines go to logcat only. One timestamp serves for both the file name and
     * the line, so a line written at midnight lands in the file for the date it shows. With prefix
     * "rec_" and extension "log", the file is named "rec_", then the YMD_FORMAT date, then ".log".
     */
    private static synchronized void write(String level, String tag, String msg) {
        if (sDir == null) {
            return;
        }
        long now = System.currentTimeMillis();
        File file = new File(sDir, sPrefix + DateUtil.formatDate(now, DateUtil.YMD_FORMAT) + "." + sExtension);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(DateUtil.formatDate(now, DateUtil.DEF_FORMAT) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Reported with Log.w, not LogUtils.w, because LogUtils.w would call write again and
            // hit the same failure.
            Log.w(TAG, "write log file failed. " + e.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
