/*
 * Connects a host plugin framework to WeChat friend and Moments sharing, OAuth login and profile
 * lookup through the Umeng social SDK. onCreate must run first: it reads the app id and secret
 * from manifest meta-data, obtains the shared Umeng service, and records integration errors once.
 * Each share or authorize call first passes checkAvailability (network, settings, client
 * installed), then builds a fresh UMWXHandler and hands the work to the SDK. Results reach the
 * caller asynchronously through KTPluginExecutor success or failure dispatches, not through the
 * boolean return value. Saved accounts are keyed by the sns id string resource, which is also what
 * getName returns.
 */
package com.lanvotec.plugin.sns.weixin;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.res.WXRes;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KTPluginUmengWX extends KTPluginSnsBase {

	/**
	 * Service descriptor passed to UMServiceFactory in onCreate to obtain the shared social
	 * service.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";
	/**
	 * Manifest meta-data keys that checkUmengSettings requires to be non-empty; WEIXIN_APP_SECRET
	 * is read in onCreate but is not checked here.
	 */
	private static final String[] metaDataKeys = new String[] { "WEIXIN_APPID", "UMENG_APPKEY", };
	private static final String[] requiredPermissions = new String[] { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, };
	/**
	 * Matched as a suffix of declared activity names, so an app declaring
	 * "com.example.wxapi.WXEntryActivity" passes the check.
	 */
	private static final String[] requiredActivities = new String[] { ".wxapi.WXEntryActivity", };
	private String appId;
	private String appSecret;
	private UMSocialService socialService;
	/**
	 * Filled once in onCreate with every failing setting, since that call passes no callback;
	 * integrationError returns this list as is.
	 */
	private ArrayList<KTPluginError> integrationErrors;
	/**
	 * Built lazily on the first property call; null until then.
	 */
	private HashMap<String, Object> propertyCache;
	/**
	 * Set by doAuthorize before the OAuth request starts; the onError path reports through this
	 * static field rather than the local callback, so it reaches whichever callback the most
	 * recent authorize stored.
	 */
	public static KTPluginExecutor.Callback sSSOCallback = null;

	/**
	 * Used as the saved-account key, the user's sns type and the plugin name, so all three stay
	 * equal.
	 */
	static String getSnsId(Context context) {
		return context.getString(WXRes.string.sns_name);
	}

	private boolean hasActivity(Context context, String activityName) {
		boolean ifHasActivity = false;
		String packageName = context.getPackageName();
		try {
			Log.v("KTPluginUmengWX", packageName);
			// GET_ACTIVITIES is needed for packageInfo.activities to be filled.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activities = packageInfo.activities;
			for (ActivityInfo info : activities) {
				Log.v("KTPluginUmengWX", info.name);
				// Suffix comparison lets relative names such as ".wxapi.WXEntryActivity" match
				// fully qualified declared names.
				if (activityName != null && info.name.endsWith(activityName)) {
					ifHasActivity = true;
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is logged and treated as the activity being absent, so the method
			// returns false.
			KTLog.e("KTPluginUmengWX", "checkActivity NameNotFoundException: " + packageName);
			e.printStackTrace();
		}
		return ifHasActivity;
	}

	private static final byte[] loadShareImage(final Context context, final Object imageObj, final KTPluginExecutor.Callback callback) {
		byte[] imageBytes;
		Bitmap bitmap = null;
		// Only a non-empty String, a Bitmap or a byte[] produces a bitmap; any other type, or an
		// empty path, leaves bitmap null.
		if (imageObj != null) {
			if (imageObj instanceof String) {
				String image = (String) imageObj;
				if (!TextUtils.isEmpty(image)) {
					// Each supported input is scaled to a 128 by 128 bound before JPEG encoding to
					// keep the thumbnail small.
					bitmap = BitmapUtil.optimizeBitmap(image, 128, 128);
				} else {
					KTLog.d("KTPluginUmengWX", "image null");
				}
			} else if (imageObj instanceof Bitmap) {
				bitmap = BitmapUtil.optimizeBitmap((Bitmap) imageObj, 128, 128);
			} else if (imageObj instanceof byte[]) {
				bitmap = BitmapUtil.optimizeBitmap((byte[]) imageObj, 128, 128);
			}
		}

		imageBytes = BitmapUtil.bitmapToJpeg(bitmap);
		// The limit is 32 * 1024 = 32768 bytes; the logged size uses integer division, so 20000
		// bytes shows as 19.
		imageBytes = compressToLimit(imageBytes, 32 * 1024);
		KTLog.e("KTPluginUmengWX", "WeiXin Share(Size): " + (imageBytes == null ? 0 : imageBytes.length / 1024));

		// A failure is dispatched only when a callback is given. On a null or empty result the
		// caller shares nothing.
		if (imageBytes == null || imageBytes.length <= 0) {
			if (callback != null) {
				final String errMsg = context.getString(WXRes.string.error_image_null);
				final String descMsg = context.getString(WXRes.string.error_image_null_desc);

				KTLog.e("KTPluginUmengWX", errMsg + " " + descMsg);
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11003, errMsg, errMsg, descMsg, context));
			}
		}

		return imageBytes;
	}

	private static final byte[] compressToLimit(final byte[] injpegData, final int limit) {
		KTLog.d("KTPluginUmengWX", "cur Size = " + (injpegData == null ? 0 : injpegData.length / 1024) + " KB");
		// Data already under the limit, or null, is returned unchanged without decoding.
		if (injpegData == null || injpegData.length < limit) {
			return injpegData;
		}
		byte[] jpegData = injpegData;
		// Each try uses quality 100 * 0.8^i truncated, giving 80, 64, 51, 40, 32, 26, 20, 16, 13,
		// 10 for i = 1 through 10.
		int deltaQuality = 20;
		int compressTryCount = 10;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
		boolean ifSuccess = false;
		int i = 1;
		while (!ifSuccess && i <= compressTryCount) {
			int curQuality = (int) (100 * Math.pow(1.0 - (deltaQuality / 100.0), i));
			KTLog.d("KTPluginUmengWX", "quality = " + curQuality);

			bitmap.compress(Bitmap.CompressFormat.JPEG, curQuality, bos);
			KTLog.d("KTPluginUmengWX", "WeiXin Thumb Size = " + bos.toByteArray().length / 1024 + " KB");

			// On success the loop exits through the while condition via continue, so i is not
			// advanced and bos keeps the fitting JPEG.
			if (bos.size() < limit) {
				ifSuccess = true;
				continue;
			} else {
				// A try that is too large is discarded so the next quality starts from an empty
				// stream.
				bos.reset();
			}
			i++;
		}

		// If all ten tries exceed the limit, the last reset leaves bos empty and the result is a
		// zero-length array, which loadShareImage then reports as error 11003.
		if (bos != null) {
			jpegData = bos.toByteArray();
			// The decoded bitmap is only needed for recompression, so it is recycled once the
			// bytes are taken.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return jpegData;
	}

	/**
	 * Reads "target", "title", "content", "url" and "image" from args, all but image cast to
	 * String.
	 */
	private void doShare(final Context context, final HashMap args, final KTPluginExecutor.Callback callback) {
		Resources res = context.getResources();
		String shareTargetWeiXinFriend = res.getString(WXRes.string.share_target_friend);

		SHARE_MEDIA platform = null;
		String target = (String) args.get("target");
		String title = (String) args.get("title");
		String content = (String) args.get("content");
		String link = (String) args.get("url");
		Object image = args.get("image");

		KTLog.d("KTPluginUmengWX", "mWXAppId: " + appId + " title: " + title + " content: " + content + " url: " + link + " image: " + image);

		// Only an exact match with the friend target string goes to a friend share; any other
		// value, including null, is shared to Moments.
		if (shareTargetWeiXinFriend.equals(target)) {
			KTLog.d("KTPluginUmengWX", "weixin share");
			UMWXHandler wxHandler = new UMWXHandler(context, appId);
			// The handler is registered with the SDK and set as SSO handler before the content is
			// attached, and both precede directShare.
			wxHandler.addToSocialSDK();
			wxHandler.setTitle(title);
			socialService.getConfig().setSsoHandler(wxHandler);

			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setTitle(title);
			weixinContent.setShareContent(content);
			weixinContent.setTargetUrl(link);

			// With no image the share proceeds with title, text and link only.
			if (image != null) {
				final byte[] imageBytes = loadShareImage(context, image, callback);
				if (imageBytes != null && imageBytes.length > 0) {
					weixinContent.setShareMedia(new UMImage(context, imageBytes));
				} else {
					return; // loadShareImage reported 11003: nothing is shared
				}
			}

			socialService.setShareMedia(weixinContent);
			platform = SHARE_MEDIA.WEIXIN;
		} else {
			KTLog.d("KTPluginUmengWX", "weixin group share...");
			UMWXHandler wxCircleHandler = new UMWXHandler(context, appId);
			// setToCircle makes this handler post to Moments instead of to a chat.
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
			wxCircleHandler.setTitle(title);
			socialService.getConfig().setSsoHandler(wxCircleHandler);

			CircleShareContent circleContent = new CircleShareContent();
			circleContent.setTitle(title);
			circleContent.setShareContent(content);
			circleContent.setTargetUrl(link);

			if (image != null) {
				final byte[] imageBytes = loadShareImage(context, image, callback);
				if (imageBytes != null && imageBytes.length > 0) {
					circleContent.setShareMedia(new UMImage(context, imageBytes));
				} else {
					return; // loadShareImage reported 11003: nothing is shared
				}
			}
			socialService.setShareMedia(circleContent);
			platform = SHARE_MEDIA.WEIXIN_CIRCLE;
		}

		// The boolean returned by postStatus only says the share was started; the outcome arrives
		// here.
		socialService.directShare(context, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
				// Success requires status 200 and a non-null entity; the shared content is passed
				// to the success callback.
				if (stCode == 200 && entity != null) {
					KTLog.d("KTPluginUmengWX", "Share success SHARE_MEDIA: " + platform + " | code: " + stCode + " | content: " + entity.getShareContent());

					KTPluginExecutor.dispatchExecutionSuccess(callback, entity.getShareContent());
				} else {
					KTLog.e("KTPluginUmengWX", "Share fail. error code: " + stCode);
					// Any other status, or a null entity, is reported as 10001 with the status
					// code in the message.
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(10001, "code: " + stCode, "", "", context));
				}
			}
		});
	}

	private void fetchUserInfo(final Context context, final KTPluginExecutor.Callback callback) {
		// Called from requestUserInfo without checkAvailability, so no network, settings or client
		// check precedes this request.
		socialService.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Status 200 with a non-null map is required before the map is converted into a
				// KTSNSUser.
				if (status == 200 && info != null) {
					KTPluginExecutor.dispatchExecutionSuccess(callback, buildUser(info, context));
				} else {
					KTLog.e("KTPluginUmengWX", "get UserInfo fail. error code: " + status);
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(10001, "code: " + status, "", "", context));
				}
			}
		});
	}

	private KTSNSUser buildUser(Map<String, Object> info, final Context context) {
		KTSNSUser snsUser = new KTSNSUser();

		snsUser.setSnsType(getSnsId(context));

		// Each field is checked by type; a missing or mistyped field is logged and left unset
		// instead of failing the whole user.
		Object iconUrl = info.get("headimgurl");
		if (iconUrl instanceof String) {
			snsUser.setAvatarUrl((String) iconUrl);
		} else {
			KTLog.e("KTPluginUmengWX", "Request User Info error: params 'profile_image_url' null | not a String");
		}

		Object nickname = info.get("nickname");
		if (nickname instanceof String) {
			snsUser.setNickname((String) nickname);
			// The nickname fills both nickname and screen name.
			snsUser.setScreenName((String) nickname);
		} else {
			KTLog.e("KTPluginUmengWX", "Request User Info error: params 'screen_name' null | not a String");
		}

		snsUser.setCity("");

		Object userId = info.get("uid");
		// Any non-null uid is accepted and stored as its toString value.
		if (userId != null) {
			snsUser.setUserId(userId.toString());
		} else {
			KTLog.e("KTPluginUmengWX", "Request User Info error: params 'uid' null | not a Long");
		}

		Object sex = info.get("sex");
		if (sex instanceof Integer) {
			// Values above 2 become 0 and all others are kept, so 1 stays 1 and 3 becomes 0.
			snsUser.setGender(((Integer) sex).intValue() > 2 ? 0 : ((Integer) sex).intValue());
		} else {
			KTLog.e("KTPluginUmengWX", "Request User Info error: params 'sex' null | not a Integer");
		}

		return snsUser;
	}

	private void doAuthorize(final Context context, final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginUmengWX", "doAuthorize...");
		KTLog.d("KTPluginUmengWX", "weixin authorize....");
		// Unlike the share paths, this handler gets the app secret, which the OAuth exchange
		// needs.
		UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);
		wxHandler.addToSocialSDK();
		sSSOCallback = callback;
		socialService.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				KTLog.e("KTPluginUmengWX", "authorize fail. plaform is " + platform.name(), e);
				KTPluginExecutor.dispatchExecutionFailure(sSSOCallback, new KTPluginError(11006, "authorize fail. plaform is " + platform.name(), "", "", context));
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A bundle with a non-empty "uid" counts as success; token and expiry are copied
				// without checks and may be null.
				if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
					String uid = value.getString("uid");
					String token = value.getString("access_token");
					String expireIn = value.getString("expires_in");

					KTSNSAccount account = new KTSNSAccount();

					account.setUserId(uid);
					account.setAccessToken(token);
					final String snsId = KTPluginUmengWX.getSnsId(context);
					account.setSnsId(snsId);
					// String.valueOf turns a null expiry into the text "null" instead of throwing.
					account.setTokenExitTime(String.valueOf(expireIn));
					// The account is saved under the sns id before success is dispatched, so
					// account() can load it afterwards.
					KTSNSUtils.saveAccount(context, account, snsId);

					KTPluginExecutor.dispatchExecutionSuccess(callback, account);
				} else {
					KTLog.e("KTPluginUmengWX", "authorize fail. data null or uid null. plaform is " + platform.name());
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006, "authorize fail. plaform is " + platform.name(), "data null or uid null", "",
							context));
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				// Cancellation is reported as failure code 11005 with empty messages.
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
			}
		});
	}

	private ArrayList<KTPluginError> checkUmengSettings(final Context context, final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginUmengWX", "checkUmengSetting...");
		// The three checks run in order: meta-data, then activities, then permissions.
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		{
			String missingKeys = "";
			for (String metaKey : metaDataKeys) {
				String metaValue = SysUtils.getMetaData(context, metaKey);
				if (TextUtils.isEmpty(metaValue)) {
					// Missing keys are joined with newlines and appended to the localized reason
					// text.
					missingKeys += metaKey + "\n";
				}
			}
			if (!TextUtils.isEmpty(missingKeys)) {
				final String errMsg = context.getString(WXRes.string.error_metadata_missing);
				final String reasonMsg = context.getString(WXRes.string.error_metadata_missing_reason);
				final String descMsg = context.getString(WXRes.string.error_metadata_missing_desc);
				KTPluginError e = new KTPluginError(11002, errMsg, reasonMsg + missingKeys, descMsg, context);
				errors.add(e);
				// With a callback the first failure is dispatched and returned at once, so the
				// list then holds one error; with null every failing check is collected.
				if (callback != null) {
					KTPluginExecutor.dispatchExecutionFailure(callback, e);
					return errors;
				}
			}
		}

		{
			String missingActivities = "";
			for (String activityName : requiredActivities) {
				if (!hasActivity(context, activityName)) {
					missingActivities += activityName + "\n";
				}
			}
			if (!TextUtils.isEmpty(missingActivities)) {
				final String errMsg = context.getString(WXRes.string.error_activity_missing);
				final String reasonMsg = context.getString(WXRes.string.error_activity_missing_reason);
				final String descMsg = context.getString(WXRes.string.error_activity_missing_desc);
				KTPluginError e = new KTPluginError(11002, errMsg, reasonMsg + missingActivities, descMsg, context);
				errors.add(e);
				if (callback != null) {
					KTPluginExecutor.dispatchExecutionFailure(callback, e);
					return errors;
				}
			}
		}

		{
			// Every unmatched permission name is appended to the reason, one per line.
			List<String> unmatchedPermissions = SysUtils.checkPerssion(context, requiredPermissions);
			if (unmatchedPermissions != null && !unmatchedPermissions.isEmpty()) {
				final String errMsg = context.getString(WXRes.string.error_permission_missing);
				String reasonMsg = context.getString(WXRes.string.error_permission_missing_reason);
				final String descMsg = context.getString(WXRes.string.error_permission_missing_desc);
				for (String unmatchedPermission : unmatchedPermissions) {
					reasonMsg += unmatchedPermission + "\n";
				}
				KTPluginError e = new KTPluginError(11002, errMsg, reasonMsg, descMsg, context);
				errors.add(e);
				if (callback != null) {
					KTPluginExecutor.dispatchExecutionFailure(callback, e);
					return errors;
				}
			}
		}

		// An empty list means every check passed; checkAvailability relies on this.
		return errors;
	}

	@Override
	public void onCreate(final Context context) {
		// Resource ids in WXRes are resolved first, because getSnsId and all error strings depend
		// on them.
		WXRes.init(context);
		appId = SysUtils.getMetaData(context, "WEIXIN_APPID");
		appSecret = SysUtils.getMetaData(context, "WEIXIN_APP_SECRET");

		socialService = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);

		// The null callback makes every failing check be collected and nothing dispatched during
		// creation.
		integrationErrors = checkUmengSettings(context, null);
	}

	@Override
	public KTSNSAccount account(final Context context, final HashMap optionalConfig, final KTPluginExecutor.Callback callback) {
		// Loads what doAuthorize saved, since getName returns the same sns id used as the save
		// key.
		return KTSNSUtils.loadAccount(context, getName(context));
	}

	@Override
	public ArrayList<KTPluginError> integrationError(final Context context, final HashMap<String, Object> optionalConfig) {
		return integrationErrors;
	}

	@Override
	public void clearAuthorization(final Context context, final HashMap optionalConfig, final KTPluginExecutor.Callback callback) {
		// Clears both the plugin's saved account and the Umeng SDK's stored OAuth data for WeChat.
		KTSNSUtils.clearAuthorization(context, getName(context));
		OauthHelper.remove(context, SHARE_MEDIA.WEIXIN);
		if (callback != null) {
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}
	}

	@Override
	public String getName(final Context context) {
		return getSnsId(context);
	}

	@Override
	public int getPriority(final Context context) {
		return context.getResources().getInteger(WXRes.integer.priority);
	}

	@Override
	public String getVersion(final Context context) {
		return context.getString(WXRes.string.version);
	}

	@Override
	public String region(final Context context, final HashMap args, final KTPluginExecutor.Callback callback) {
		return context.getString(WXRes.string.region);
	}

	@Override
	public String getCategory(final Context context) {
		return context.getString(WXRes.string.category);
	}

	@Override
	public String localizedName(final Context context) {
		// Delegates with null args, which yields the friend name.
		return localizedName(context, null, null);
	}

	@Override
	public String localizedName(final Context context, final HashMap args, final KTPluginExecutor.Callback callback) {
		String ret = null;

		if (context != null) {
			if (args != null) {
				// "size" is read but does not affect the result.
				final String size = (String) args.get("size");
				Resources res = context.getResources();
				final String shareTarget;
				if (args.containsKey("target")) {
					shareTarget = (String) args.get("target");
				} else {
					shareTarget = res.getString(WXRes.string.share_target_circle);// share to circle only
				}
				String shareTargetWeiXinFriend = res.getString(WXRes.string.share_target_friend);

				// The friend name is chosen only when the target equals the friend target string;
				// any other target gives the Moments name.
				if (shareTargetWeiXinFriend.equals(shareTarget)) {
					ret = context.getResources().getString(WXRes.string.name_friend);
				} else {
					ret = context.getResources().getString(WXRes.string.name_circle);
				}
			} else {
				// Without args the friend name is returned.
				ret = context.getResources().getString(WXRes.string.name_friend);
			}
		}
		return ret;
	}

	@Override
	public Drawable localizedIcon(final Context context, final HashMap args, final KTPluginExecutor.Callback callback) {
		Drawable ret = null;

		if (context != null) {
			if (args != null) {
				final String size = (String) args.get("size");
				Resources res = context.getResources();
				final String shareTarget;
				if (args.containsKey("target")) {
					shareTarget = (String) args.get("target");
				} else {
					// With no "target" key, the icon falls back to the circle, as the name and
					// the share do. A null map gives the circle icon too.
					shareTarget = res.getString(WXRes.string.share_target_circle);
				}
				String shareTargetWeiXinFriend = res.getString(WXRes.string.share_target_friend);

				if (shareTargetWeiXinFriend.equals(shareTarget)) {
					ret = context.getResources().getDrawable(WXRes.drawable.weixin_friend);
				} else {
					ret = context.getResources().getDrawable(WXRes.drawable.weixin_circle);
				}
			} else {
				ret = context.getResources().getDrawable(WXRes.drawable.weixin_circle);
			}
		}
		return ret;
	}

	@Override
	public boolean authorize(final Context context, final HashMap optionalConfig, final KTPluginExecutor.Callback callback) {
		boolean ret = true;

		// A failed check returns false; true only means authorization started and the result comes
		// through the callback.
		if (!checkAvailability(context, null, callback)) {
			ret = false;
		} else {
			doAuthorize(context, callback);
		}

		return ret;
	}

	@Override
	public void requestUserInfo(final Context context, final HashMap optionalConfig, final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginUmengWX", "requestUserInfo");
		fetchUserInfo(context, callback);
	}

	@Override
	public String[] shareableTargets(final Context context, final HashMap args, final KTPluginExecutor.Callback callback) {
		// A null context yields null instead of the array resource.
		if (context == null) {
			return null;
		}

		return context.getResources().getStringArray(WXRes.array.share_targets);
	}

	@Override
	public boolean postStatus(final Context context, final HashMap args, final KTPluginExecutor.Callback callback) {
		boolean ret = true;

		// Availability is checked with null options, so args only feed the share itself.
		if (!checkAvailability(context, null, callback)) {
			ret = false;
		} else {
			KTLog.d("KTPluginUmengWX", "KTPluginShareSdk.postStatus");

			doShare(context, args, callback);
		}

		return ret;
	}

	@Override
	public boolean checkAvailability(final Context context, final HashMap optionalConfig, final KTPluginExecutor.Callback callback) {
		boolean isAvailability = true;

		// A null context fails silently because no error strings can be loaded.
		if (context == null) {
			isAvailability = false;
		} else if (!SysUtils.isNetworkAvailable(context)) {
			isAvailability = false;
			final String errMsg = context.getString(WXRes.string.error_network_unavailable);
			final String reasonMsg = context.getString(WXRes.string.error_network_unavailable_reason);
			final String descMsg = context.getString(WXRes.string.error_network_unavailable_desc);
			// Network failure is reported as 11009 before any settings check.
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11009, errMsg, reasonMsg, descMsg, context));
		} else {
			// Settings failures are dispatched inside checkUmengSettings, so this branch only sets
			// the result.
			ArrayList<KTPluginError> errors = checkUmengSettings(context, callback);
			if (!errors.isEmpty()) {
				isAvailability = false;
			} else {
				UMWXHandler wxHandler = new UMWXHandler(context, appId);
				// The installed client check runs last, only after network and settings pass.
				if (!wxHandler.isClientInstalled()) {
					final String errMsg = context.getString(WXRes.string.error_client_not_installed);
					final String reasonMsg = context.getString(WXRes.string.error_client_not_installed_reason);
					final String descMsg = context.getString(WXRes.string.error_client_not_installed_desc);
					KTPluginError e = new KTPluginError(11001, errMsg, reasonMsg, descMsg, context);
					// A missing client makes the result false; it is reported when there is a
					// callback.
					isAvailability = false;
					if (callback != null) {
						KTPluginExecutor.dispatchExecutionFailure(callback, e);
					}
				}
			}
		}

		return isAvailability;
	}

	@Override
	public Object property(final Context context, final String key) {
		// The context is used only on the first call, to read the image type strings; later calls
		// ignore it.
		if (propertyCache == null) {
			propertyCache = new HashMap<String, Object>();
			propertyCache.put("region", "China");
			propertyCache.put("image.type", context.getString(WXRes.string.image_type));
			propertyCache.put("image.path.type", context.getString(WXRes.string.image_path_type));
		}

		// Keys outside "region", "image.type" and "image.path.type" return null.
		return propertyCache.get(key);
	}
}
