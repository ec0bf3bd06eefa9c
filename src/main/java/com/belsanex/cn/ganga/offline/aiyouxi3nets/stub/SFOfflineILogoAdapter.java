/*
 * Supplies the logo animation view for this channel and ignores isNeedSoundAsk. The context must
 * be an Activity, because it is cast before SFAnimationView is built.
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.belsanex.cn.ganga.offline.basic.SFAnimationCompleteCallback;
import com.belsanex.cn.ganga.offline.basic.SFILogoAdapter;

public class SFOfflineILogoAdapter implements SFILogoAdapter {
	@Override
	public View getAnimationView(Context context, boolean isNeedSoundAsk,
			SFAnimationCompleteCallback callBack) {
		return new SFAnimationView((Activity) context,
				callBack);
	}
}
