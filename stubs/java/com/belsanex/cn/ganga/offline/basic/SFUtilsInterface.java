/*
 * Stand-in for the pay framework's utilities that a channel adapter calls (the framework is not in
 * the project and no registry serves it). Its channel config is in this stand-in's own plain
 * layout, read as written: the resource ba() + cc() + "_<channel>.data" on the class path, holding
 * the U32 token m() and then the pay points (see the adapter's SFOfflineConfigLoader.loadConfig).
 * Pay records are kept (a) and handed on (up) to the file RECORDS in the app's files folder; paid
 * points are granted (s) in the preferences PREFS.
 */
package com.belsanex.cn.ganga.offline.basic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SFUtilsInterface {
    public static final String RECORDS = "sf_records";
    public static final String PREFS = "sf_framework";
    /** Version the framework gives the adapters it loads. */
    public static final int ADAPTER_VERSION = 1;

    /** True while a pay is in progress: the framework sets it, the adapter clears it. */
    public static volatile boolean paying;
    /** The game's context, kept by SFBasicAdapterBase.onInit. */
    static Context ctx;
    private static final List<byte[]> records = new ArrayList<byte[]>();

    public static Context getCtx() {
        return ctx;
    }

    /** Where the host's packaged data sits on its class path (an APK's assets folder). */
    public static String ba() {
        return "/assets/";
    }

    /** The host's config prefix: the system property "sf.config", by default "sfoffline". */
    public static String cc() {
        return System.getProperty("sf.config", "sfoffline");
    }

    /** The token a channel config starts with. */
    public static int m() {
        return 0x53464331;
    }

    /** The stand-in's data is kept plain, so there is nothing to undo: the bytes come back as they are. */
    public static byte[] d(byte[] data, int type) {
        return data;
    }

    public static IPW iw() {
        return new IPW();
    }

    public static IPR ir(byte[] data) {
        return new IPR(data);
    }

    /** An id such as "{A7A2D109-DC93BCDB}": its hex digits as one 64-bit number. */
    public static long pl(String id) {
        return Long.parseUnsignedLong(id.replaceAll("[^0-9A-Fa-f]", ""), 16);
    }

    public static void sp(boolean isPaying) {
        paying = isPaying;
    }

    /** This install's id, made once and kept in the framework's preferences. */
    public static long gi() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long id = prefs.getLong("install_id", 0);
        if (id == 0) {
            id = new Random().nextLong();
            prefs.edit().putLong("install_id", id).apply();
        }
        return id;
    }

    public static int gv(String adapterClass) {
        return ADAPTER_VERSION;
    }

    /** The adapter's channel: its package's folder above "stub". */
    public static String gc(String adapterClass) {
        String[] parts = adapterClass.split("\\.");
        return parts[parts.length - 3];
    }

    /** Keeps the first length bytes of a pay record until up() hands them on. */
    public static synchronized void a(byte[] record, int length) {
        records.add(Arrays.copyOf(record, length));
    }

    /** Appends the kept records to the file RECORDS. */
    public static synchronized void up(Context context) throws Exception {
        FileOutputStream out = context.openFileOutput(RECORDS, Context.MODE_APPEND);
        try {
            for (byte[] record : records) {
                out.write(record);
            }
            records.clear();
        } finally {
            out.close();
        }
    }

    /** Grants a paid point: its pay type and time kept under its id. */
    public static void s(Context context, int id, int payType, int payTime) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("paid_type_" + id, payType).putInt("paid_time_" + id, payTime).apply();
    }
}
