package com.lanvotec.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one session per analytics id and hands events to the log (tag "AnalyticsAgent"), with the
 * id, the event and its parameters; no analytics server exists.
 */
public class AnalyticsAgent {

    private static final String TAG = "AnalyticsAgent";

    /** analytics id -> session start (elapsed real time) */
    private static final Map<String, Long> sessions = new HashMap<String, Long>();

    public static synchronized void startSession(Context context, String id) {
        if (!sessions.containsKey(id)) {
            sessions.put(id, SystemClock.elapsedRealtime());
            Log.i(TAG, "session start: " + id);
        }
    }

    public static synchronized void endSession(Context context, String id) {
        Long start = sessions.remove(id);
        if (start != null) {
            Log.i(TAG, "session end: " + id + ", " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static synchronized void logEvent(Context context, String id, String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event: " + id + ", " + eventId + (parameters == null ? "" : ", " + parameters));
    }
}
