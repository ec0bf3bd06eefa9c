/*
 * Stand-in for the SDK's UI engine, which the real SDK loads from a separate archive through
 * LYContext/LYClassLoader (here the class loader finds it through its parent). It draws nothing:
 * it keeps what it is told, every call in order in calls, and whether its UI shows.
 */
package com.ZaldaTo.ui.engine;

import android.content.Context;
import android.content.Intent;

import com.ZaldaTo.rec.ui.RecPlayUI;

import java.util.ArrayList;
import java.util.List;

public class UIController implements RecPlayUI.IRecPlayUI {
    /** Every call, oldest first, e.g. "showUI 2", "showToolBar". */
    public static final List<String> calls = new ArrayList<String>();
    private static UIController sInstance;

    public final Context context;
    private boolean uiShown;

    private UIController(Context context) {
        this.context = context;
    }

    public static synchronized UIController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UIController(context);
        }
        return sInstance;
    }

    private static synchronized void told(String call) {
        calls.add(call);
    }

    @Override
    public boolean isShowUI() {
        return uiShown;
    }

    @Override
    public void showUI(int type) {
        told("showUI " + type);
        uiShown = true;
    }

    @Override
    public void showUI(int type, Intent intent) {
        told("showUI " + type + " " + (intent == null ? null : intent.getExtras()));
        uiShown = true;
    }

    @Override
    public void dismissUI() {
        told("dismissUI");
        uiShown = false;
    }

    @Override
    public void release() {
        told("release");
        synchronized (UIController.class) {
            sInstance = null;
        }
    }

    @Override
    public void showToolBar() {
        told("showToolBar");
    }

    @Override
    public void removeToolBar() {
        told("removeToolBar");
    }

    @Override
    public void hideToolBar() {
        told("hideToolBar");
    }

    @Override
    public void onResume() {
        told("onResume");
    }

    @Override
    public void onPause() {
        told("onPause");
    }

    @Override
    public void onReveal() {
        told("onReveal");
    }
}
