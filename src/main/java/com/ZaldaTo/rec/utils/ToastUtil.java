/*
 * Shows short messages through one shared Toast, posting the work to the main looper so callers on
 * any thread can use it. The first message creates the Toast; later ones only replace its text and
 * duration, so the Toast keeps the Context from that first call. The resource-id variant resolves
 * its text through fallbacks, and noConnectToast sends a fixed message through the text variant.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ui.LYContext;

public class ToastUtil {
    /**
     * Read and written only inside Runnables run on the main looper, so creation and reuse do not
     * race.
     */
    private static Toast toast = null;

    public static void showToast(final Context context, final String text, final int duration) {
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (ToastUtil.toast == null) {
                        Context toastContext = context;
                        // An LYContext is swapped for its container context before the Toast is
                        // created.
                        if (toastContext instanceof LYContext) {
                            toastContext = ((LYContext) toastContext).getContainerContext();
                        }
                        ToastUtil.toast = Toast.makeText(toastContext, text, duration);
                    } else {
                        ToastUtil.toast.setText(text);
                        ToastUtil.toast.setDuration(duration);
                    }
                    ToastUtil.toast.show();
                }
            });
        }
    }

    public static void showToast(final Context context, final int id, final int duration) {
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    String text = null;
                    LogUtils.e("showToast 1");
                    try {
                        text = context.getResources().getString(id);
                        LogUtils.e("showToast 2 msg = " + text);
                    } catch (Resources.NotFoundException e) {
                        LogUtils.e(e.getMessage());
                        // Falls back to RecPlay.context's resources when the caller's context
                        // lacks the id; if RecPlay.context is null, text stays null.
                        try {
                            if (RecPlay.context != null) {
                                text = RecPlay.context.getResources().getString(id);
                            }
                            LogUtils.e("showToast 3 msg = " + text);
                        } catch (Resources.NotFoundException e2) {
                            LogUtils.e(e2.getMessage());
                            // Both lookups failed, so a fixed built-in message is shown instead.
                            text = "\u672a\u77e5\u9519\u8bef";
                            LogUtils.e("showToast 4 msg = " + text);
                        }
                    }
                    if (ToastUtil.toast == null) {
                        Context toastContext = context;
                        if (toastContext instanceof LYContext) {
                            toastContext = ((LYContext) toastContext).getContainerContext();
                        }
                        ToastUtil.toast = Toast.makeText(toastContext, text, duration);
                    } else {
                        ToastUtil.toast.setText(text);
                        ToastUtil.toast.setDuration(duration);
                    }
                    ToastUtil.toast.show();
                    LogUtils.e("showToast 5 msg = " + text);
                }
            });
        }
    }

    public static void noConnectToast(Context context) {
        // RecPlay.context, when set, replaces the argument; if both are null, showToast posts
        // nothing.
        if (RecPlay.context != null) {
            context = RecPlay.context;
        }
        showToast(context, "\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_SHORT);
    }
}
