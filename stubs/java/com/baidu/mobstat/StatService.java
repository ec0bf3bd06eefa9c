/*
 * Stand-in for the statistics library's StatService (no registry serves that library, and its
 * server is out of reach). It keeps what it is told: the key, channel, send strategy, switches,
 * the session state of each context, and every event in order, so a caller can read them back.
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    public static String appKey;
    public static String appChannel;
    public static SendStrategyEnum sendStrategy;
    public static boolean debugOn;
    public static int exceptionSwitch;
    /** Each event as "id:label", oldest first. */
    public static final List<String> events = new ArrayList<String>();
    /** The contexts between onResume and onPause. */
    public static final List<Context> resumed = new ArrayList<Context>();

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppChannel(Context context, String channel, boolean autoActivate) {
        appChannel = channel;
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
        sendStrategy = strategy;
    }

    public static void setDebugOn(boolean on) {
        debugOn = on;
    }

    public static void setOn(Context context, int what) {
        exceptionSwitch = what;
    }

    public static synchronized void onResume(Context context) {
        resumed.add(context);
    }

    public static synchronized void onPause(Context context) {
        resumed.remove(context);
    }

    public static synchronized void onEvent(Context context, String id, String label) {
        events.add(id + ":" + label);
    }
}
