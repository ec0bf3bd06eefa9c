package com.lanvotec.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a plug-in's result to the caller's callback on the main thread. A null callback is
 * allowed: the plug-ins pass their static callback slots, which may already be cleared.
 */
public class KTPluginExecutor {

    public interface Callback {
        void onExecutionSuccess(Object result);

        void onExecutionFailure(KTPluginError error);
    }

    public static void dispatchExecutionSuccess(final Callback callback, final Object result) {
        if (callback == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onExecutionSuccess(result);
            }
        });
    }

    public static void dispatchExecutionFailure(final Callback callback, final KTPluginError error) {
        if (callback == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onExecutionFailure(error);
            }
        });
    }

    private static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
