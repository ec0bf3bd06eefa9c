/*
 * Wraps the analytics StatService so that each call is a no-op unless the library class is present
 * and RecPlay.USE_BAIDU_STAT is set, a flag fixed once when this class loads. initialize sets the
 * key, channel, send strategy and debug logging in that order, and the lifecycle and event methods
 * are meant to be called after it.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;

import com.ZaldaTo.rec.RecPlay;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

public class StatUtils {
    private static boolean isStatLoad = false;
    private static final String TAG = StatUtils.class.getSimpleName();

    static {
        // Class.forName probes for the library at runtime, so a build without it never calls
        // StatService and every method here stays inert.
        try {
            Class.forName("com.baidu.mobstat.StatService");
            isStatLoad = true;
        } catch (ClassNotFoundException e) {
            LogUtils.d(TAG, "ClassNotFoundException : e = " + e.getMessage());
            isStatLoad = false;
        }
        isStatLoad = isStatLoad && RecPlay.USE_BAIDU_STAT;
        LogUtils.d(TAG, "isStatLoad = " + isStatLoad);
    }

    public static void initialize(Context context) {
        setAppKey("YOUR_APP_KEY");
        // The app's package name is passed as the channel value.
        setAppChannel(context, context.getPackageName(), true);
        setSendLogStrategy(context);
        setLog(context);
    }

    private static void setAppKey(String key) {
        if (isStatLoad) {
            // The key is masked in the log output.
            LogUtils.d(TAG, "setAppKey : key = ******");
            StatService.setAppKey(key);
        }
    }

    private static void setAppChannel(Context context, String channel, boolean autoActivate) {
        if (isStatLoad) {
            LogUtils.d(TAG, "setAppChannel : Channel = " + channel + ", isSave == " + autoActivate);
            StatService.setAppChannel(context, channel, autoActivate);
        }
    }

    private static void setSendLogStrategy(Context context) {
        if (isStatLoad) {
            StatService.setSendLogStrategy(context, SendStrategyEnum.APP_START, 1, false);
        }
    }

    private static void setLog(Context context) {
        if (isStatLoad) {
            StatService.setDebugOn(true);
        }
    }

    public static void onResume(Context context) {
        if (isStatLoad) {
            StatService.onResume(context);
        }
    }

    public static void onPause(Context context) {
        if (isStatLoad) {
            StatService.onPause(context);
        }
    }

    public static void onEvent(Context context, String id, String label) {
        if (isStatLoad) {
            StatService.onEvent(context, id, label);
        }
    }

    public static void setException(Context context) {
        if (isStatLoad) {
            StatService.setOn(context, 1);
        }
    }
}
