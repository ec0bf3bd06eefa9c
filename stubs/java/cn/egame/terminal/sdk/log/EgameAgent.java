/*
 * Stand-in for the carrier billing library's statistics agent (no registry serves it, and its
 * server is out of reach): it logs each session's start and end.
 */
package cn.egame.terminal.sdk.log;

import android.content.Context;
import android.util.Log;

public class EgameAgent {
    public static void onResume(Context context) {
        Log.d("EgameAgent", "session start: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("EgameAgent", "session end: " + context.getClass().getName());
    }
}
