/*
 * Connects the base adapter's lifecycle hooks to the EgamePay and EgameAgent SDK calls. These
 * cover init at startup, pause and resume reporting, the SDK's exit dialog and its more-games
 * page. The context passed to init, exit and more-games must be an Activity, because each of them
 * casts it.
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.belsanex.cn.ganga.offline.basic.SFBasicAdapterBase;
import com.belsanex.cn.ganga.offline.helper.SFGameExitListener;

public class SFOfflineBasicAdapter extends SFBasicAdapterBase {
	private SFGameExitListener listener;

	public SFOfflineBasicAdapter() {

	}

	@Override
	public void onInit(Context context) {
		super.onInit(context);
		EgamePay.init((Activity) context);
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
		EgameAgent.onPause(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		EgameAgent.onResume(context);
	}

	@Override
	public void onExit(final Context context,
			final SFGameExitListener sfGameExitListener) {
		// Kept in a field so the anonymous listener reads whatever the latest onExit call stored.
		listener = sfGameExitListener;
		EgamePay.exit((Activity) context, new EgameExitListener() {
			public void cancel() {
				// 确认不退出
				if (listener != null) {
					listener.onGameExit(false);
				}
			}

			public void exit() {
				// 确认退出
				if (listener != null) {
					listener.onGameExit(true);
				} else {
					// With no listener set, confirming exit ends the process directly.
					System.exit(0);
				}
			}

		});
	}

	@Override
	public boolean isMusicEnabled(Context context) {
		// Always true; music is never reported as disabled.
		return true;
	}

	@Override
	public void viewMoreGames(Context context) {
		EgamePay.moreGame((Activity) context);
	}

	public void openUrl(Context context, String url) {
		try {
			if (context != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Targets one fixed browser activity. If that activity is missing, startActivity
				// throws and the catch below only prints the stack trace.
				ComponentName comp = new ComponentName("com.android.browser",
						"com.android.browser.BrowserActivity");
				intent.setComponent(comp);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
