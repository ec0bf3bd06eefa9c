/*
 * Stand-in for the pay framework's basic adapter: the game's lifecycle, exit and extras, handed on
 * to the channel.
 */
package com.belsanex.cn.ganga.offline.basic;

import android.content.Context;

import com.belsanex.cn.ganga.offline.helper.SFGameExitListener;

public interface SFBasicAdapter {
    void onInit(Context context);

    void onDestroy(Context context);

    void onPause(Context context);

    void onResume(Context context);

    void onExit(Context context, SFGameExitListener listener);

    boolean isMusicEnabled(Context context);

    void viewMoreGames(Context context);
}
