/*
 * Stand-in for the pay framework's base of basic adapters: onInit keeps the game's context as the
 * framework's own (SFUtilsInterface.getCtx); the other lifecycle steps have nothing of the
 * framework's to do here.
 */
package com.belsanex.cn.ganga.offline.basic;

import android.content.Context;

public abstract class SFBasicAdapterBase implements SFBasicAdapter {
    @Override
    public void onInit(Context context) {
        SFUtilsInterface.ctx = context.getApplicationContext();
    }

    @Override
    public void onDestroy(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void onResume(Context context) {
    }
}
