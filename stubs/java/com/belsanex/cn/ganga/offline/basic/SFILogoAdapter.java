/*
 * Stand-in for the pay framework's logo adapter: the view the framework shows as the channel's
 * splash.
 */
package com.belsanex.cn.ganga.offline.basic;

import android.content.Context;
import android.view.View;

public interface SFILogoAdapter {
    View getAnimationView(Context context, boolean isNeedSoundAsk, SFAnimationCompleteCallback callBack);
}
