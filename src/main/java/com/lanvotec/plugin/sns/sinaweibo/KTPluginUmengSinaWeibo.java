/*
 * Adapts Sina Weibo to the KTPluginSnsBase plugin interface: checks that the Weibo app, required
 * meta-data, manifest activities, permissions and network are available, then hands authorization,
 * sharing and profile lookup to KTPluginUmengSinaWeiboActivity through an Intent carrying an
 * "action" extra. The caller's callback does not travel in the Intent; it is stored in the public
 * static sSSOCallback just before launch. onCreate loads resources and caches integration problems
 * for integrationError. Saved accounts are read and cleared through KTSNSUtils, keyed by the
 * localized SNS name.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.sinaweibo.res.SinaWeiboResources;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Initialization Requirements:
 * <ul>
 * <li>1. Meta 'UMENG_APPKEY'</li>
 * <li>2. Required Permission | Activity: see {@link #requiredPermissions} and {@link #requiredActivities}</li>
 * </ul>
 * 
 */
public class KTPluginUmengSinaWeibo extends KTPluginSnsBase {
	/**
	 * @ignore
	 */
	public final static String DESCRIPTOR = "com.umeng.share";

	/**
	 * @ignore
	 */
	public static KTPluginExecutor.Callback sSSOCallback = null;

	/**
	 * Filled only by onCreate, so integrationError returns null if called before onCreate.
	 */
	private ArrayList<KTPluginError> integrationErrors;
	/**
	 * Built lazily on the first property call.
	 */
	private HashMap<String, Object> propertyMap;

	private static final String[] metaDataKeys = new String[] { "UMENG_APPKEY" };
	/**
	 * Passed to SysUtils.checkPerssion; any entry it reports missing becomes one line of the
	 * permission error message.
	 */
	private static final String[] requiredPermissions = new String[] { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, };

	/**
	 * Each entry is checked with SysUtils.checkActivity and must be declared for the plugin to be
	 * usable.
	 */
	private static final String[] requiredActivities = new String[] { "com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeiboActivity" };

	/**
	 * Static so it needs only a Context; getName, and through it the account storage key, use this
	 * value.
	 */
	static String getSnsName(Context context) {
		return context.getString(SinaWeiboResources.StringResources.snsName);
	}

	/**
	 * The static slot holds one callback, so starting a second action before the first reports
	 * back replaces the earlier callback.
	 */
	private void startAuthActivity(Context context, final KTPluginExecutor.Callback callback) {
		Intent intent = new Intent();
		intent.putExtra("action", "action.auth");
		intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
		sSSOCallback = callback;
		context.startActivity(intent);
	}

	/**
	 * Each of the four params entries must be a String or absent; the image is forwarded as a
	 * String, and a null param map throws before the activity starts.
	 */
	private void startShareActivity(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		Intent intent = new Intent();
		intent.putExtra("action", "action.share");
		Bundle bundle = new Bundle();
		bundle.putString("title", (String) param.get("title"));
		bundle.putString("content", (String) param.get("content"));
		bundle.putString("url", (String) param.get("url"));
		bundle.putString("image", (String) param.get("image"));
		intent.putExtras(bundle);
		intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
		sSSOCallback = callback;
		context.startActivity(intent);
	}

	private void startUserInfoActivity(Context context, final KTPluginExecutor.Callback callback) {
		Intent intent = new Intent();
		intent.putExtra("action", "action.getinfo");
		intent.setClass(context, KTPluginUmengSinaWeiboActivity.class);
		sSSOCallback = callback;
		context.startActivity(intent);
	}

	/**
	 * Runs three checks in order (meta-data, activities, permissions), each producing one 11002
	 * error that lists missing items one per line. With a callback, the first failing check is
	 * dispatched and returned, so the list has at most one entry; with a null callback, as in
	 * onCreate, all three run and up to three errors are collected.
	 */
	private ArrayList<KTPluginError> collectIntegrationErrors(Context context, final KTPluginExecutor.Callback callback) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		String missingItems = "";
		for (String s : metaDataKeys) {
			// Appends each missing key plus a newline. If UMENG_APPKEY is absent, missingItems is
			// "UMENG_APPKEY\n", and an empty string means every key is present.
			missingItems = (TextUtils.isEmpty(SysUtils.getMetaData(context, s)) ? missingItems + s + "\n" : missingItems);
		}
		if (!TextUtils.isEmpty(missingItems)) {
			String originError = context.getString(SinaWeiboResources.StringResources.metaDataError);
			String message = context.getString(SinaWeiboResources.StringResources.metaDataMessage);
			String suggestion = context.getString(SinaWeiboResources.StringResources.metaDataSuggestion);
			KTPluginError e = new KTPluginError(11002, originError, message + missingItems, suggestion, context);
			errors.add(e);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, e);
				return errors;
			}
		}

		// Reset so the activity error lists only missing activities, not meta-data keys from the
		// loop above.
		missingItems = "";
		for (String s : requiredActivities) {
			missingItems = (!SysUtils.checkActivity(context, s) ? missingItems + s + "\n" : missingItems);
		}
		if (!TextUtils.isEmpty(missingItems)) {
			String originError = context.getString(SinaWeiboResources.StringResources.activityError);
			String message = context.getString(SinaWeiboResources.StringResources.activityMessage);
			String suggestion = context.getString(SinaWeiboResources.StringResources.activitySuggestion);
			KTPluginError e = new KTPluginError(11002, originError, message + missingItems, suggestion, context);
			errors.add(e);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, e);
				return errors;
			}
		}

		List<String> missingPermissions = SysUtils.checkPerssion(context, requiredPermissions);
		// A null result is treated the same as no missing permissions.
		if (missingPermissions != null && !missingPermissions.isEmpty()) {
			String originError = context.getString(SinaWeiboResources.StringResources.permissionError);
			String message = context.getString(SinaWeiboResources.StringResources.permissionMessage);
			String suggestion = context.getString(SinaWeiboResources.StringResources.permissionSuggestion);
			for (String permission : missingPermissions) {
				message += permission + "\n";
			}
			KTPluginError e = new KTPluginError(11002, originError, message, suggestion, context);
			errors.add(e);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, e);
				return errors;
			}
		}

		return errors;
	}

	/**
	 * @ignore
	 */
	@Override
	public KTSNSAccount account(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		// Reads the account KTSNSUtils saved under this plugin's name; null context or missing
		// storage behaviour is decided by KTSNSUtils.
		return KTSNSUtils.loadAccount(context, this.getName(context));
	}

	/**
	 * @ignore
	 */
	@Override
	public boolean authorize(Context context, HashMap param, KTPluginExecutor.Callback callback) {
		// Any failure has already been dispatched to the callback, so the activity is launched
		// only when every availability check passes.
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		KTLog.d("KTPluginUmengSns", "KTPluginShareSdk.authorize");
		startAuthActivity(context, callback);
		return true;
	}

	/**
	 * @ignore
	 */
	@Override
	public boolean checkAvailability(Context context, HashMap param, KTPluginExecutor.Callback callback) {
		// Checks run in order: null context returns false with no dispatch; missing Weibo app
		// gives 11001; integration errors give 11002; no network gives 11009. With a null callback
		// the app and network checks are skipped, so a device without Weibo still returns true
		// when integration is complete.
		if (null == context) {
			return false;
		} else if (!DeviceConfig.isAppInstalled("com.sina.weibo", context) && callback != null) {
			KTPluginExecutor.dispatchExecutionFailure(
					callback,
					new KTPluginError(11001, context.getString(SinaWeiboResources.StringResources.unavailableError), context
							.getString(SinaWeiboResources.StringResources.unavailableMessage), context
							.getString(SinaWeiboResources.StringResources.unavailableSuggestion), context));
			return false;
		} else if (!collectIntegrationErrors(context, callback).isEmpty()) {
			return false;
		} else if (!SysUtils.isNetworkAvailable(context) && callback != null) {
			KTPluginExecutor.dispatchExecutionFailure(
					callback,
					new KTPluginError(11009, context.getString(SinaWeiboResources.StringResources.unavailableError), context
							.getString(SinaWeiboResources.StringResources.unavailableMessage), context
							.getString(SinaWeiboResources.StringResources.unavailableSuggestion), context));
			return false;
		}
		return true;
	}

	/**
	 * @ignore
	 */
	@Override
	public void clearAuthorization(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		// Clears both the account stored by this plugin and Umeng's SINA OAuth record, then
		// reports success with a null result.
		KTSNSUtils.clearAuthorization(context, this.getName(context));
		OauthHelper.remove(context, SHARE_MEDIA.SINA);
		if (callback != null) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}
	}

	/**
	 * @ignore
	 */
	@Override
	public String getCategory(Context context) {
		return context.getString(SinaWeiboResources.StringResources.category);
	}

	/**
	 * @ignore
	 */
	@Override
	public String getName(Context context) {
		return getSnsName(context);
	}

	/**
	 * @ignore
	 */
	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(SinaWeiboResources.IntegerResources.priority);
	}

	/**
	 * @ignore
	 */
	@Override
	public String getVersion(Context context) {
		return context.getString(SinaWeiboResources.StringResources.version);
	}

	/**
	 * @ignore
	 */
	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> param) {
		// Returns the list cached by onCreate, not a fresh check.
		return integrationErrors;
	}

	/**
	 * @ignore
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Drawable localizedIcon(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		// A null param returns the default icon; otherwise the icon is returned only when target
		// is empty or equals this plugin's name and size is "medium" in any case, e.g. size
		// "large" returns null.
		if (context == null) {
			return null;
		} else if (param == null) {
			return context.getResources().getDrawable(SinaWeiboResources.DrawableResources.icon);
		}

		String target = (String) param.get("target");
		String size = (String) param.get("size");
		boolean isTarget = (TextUtils.isEmpty(target) || target.equals(this.getName(context)));
		boolean isMedium = "medium".equalsIgnoreCase(size);
		if (isTarget && isMedium) {
			return context.getResources().getDrawable(SinaWeiboResources.DrawableResources.icon);
		} else {
			return null;
		}
	}

	/**
	 * @ignore
	 */
	@Override
	public String localizedName(Context context) {
		return localizedName(context, null, null);
	}

	/**
	 * @ignore
	 */
	@Override
	public String localizedName(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		return context.getString(SinaWeiboResources.StringResources.localizedName);
	}

	/**
	 * @ignore
	 */
	@Override
	public void onCreate(Context context) {
		// Resources are initialized first because the integration error messages are read from
		// SinaWeiboResources ids.
		SinaWeiboResources.init(context);
		this.integrationErrors = this.collectIntegrationErrors(context, null);
	}

	/**
	 * @ignore
	 */
	@Override
	public boolean postStatus(Context context, HashMap param, KTPluginExecutor.Callback callback) {
		// Same gate as authorize: the share activity starts only after every availability check
		// passes.
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		KTLog.d("KTPluginUmengSns", "KTPluginShareSdk.postStatus");
		startShareActivity(context, param, callback);
		return true;
	}

	/**
	 * @ignore
	 */
	@Override
	public Object property(Context context, String propertyKey) {
		// Values come from the context passed on the first call; later calls reuse them regardless
		// of the context given.
		if (propertyMap == null) {
			propertyMap = new HashMap<String, Object>();
			// This property is fixed text, while region() reads its value from a string resource.
			propertyMap.put("region", "China");
			propertyMap.put("image.type", context.getString(SinaWeiboResources.StringResources.imageType));
			propertyMap.put("image.path.type", context.getString(SinaWeiboResources.StringResources.imagePathType));
		}
		return propertyMap.get(propertyKey);
	}

	/**
	 * @ignore
	 */
	@Override
	public String region(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		return context.getString(SinaWeiboResources.StringResources.region);
	}

	/**
	 * @ignore
	 */
	@Override
	public void requestUserInfo(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginUmengSns", "requestUserInfo");
		// Unlike authorize and postStatus, no availability check runs before the activity is
		// started.
		startUserInfoActivity(context, callback);
	}

	/**
	 * @ignore
	 */
	@Override
	public String[] shareableTargets(Context context, HashMap param, final KTPluginExecutor.Callback callback) {
		// A null context returns null instead of throwing.
		if (context != null) {
			return context.getResources().getStringArray(SinaWeiboResources.ArrayResources.shareableTargets);
		}
		return null;
	}

}
