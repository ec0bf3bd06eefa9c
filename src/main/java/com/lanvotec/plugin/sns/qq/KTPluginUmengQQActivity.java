/*
 * Runs one QQ or QZone operation through the Umeng social service, chosen by the "action" extra,
 * and reports the outcome to the static KTPluginUmengQQ.sSSOCallback before finishing. onCreate
 * gets the shared service and reads QQ_APPID and QQ_APPKEY from meta-data, then dispatches to
 * authorize, fetchInfoOrAuthorize or shareToQQ. Each path installs an SSO handler on the service
 * config before its request, and onActivityResult hands the login result back to the handler
 * registered for that request code so the pending listener fires. Many outcome paths clear the
 * static callback after dispatching, so a later action starts with a fresh one.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.Map;

public class KTPluginUmengQQActivity extends Activity {
	/**
	 * @ignore
	 */
	public static final String DESCRIPTOR = "com.umeng.share";

	/**
	 * @ignore
	 */
	public final static String KEY_ACTION = "action";

	/**
	 * @ignore
	 */
	public final static String KEY_ACTION_AUTH = "action.auth";

	/**
	 * @ignore
	 */
	public final static String KEY_ACTION_SHARE = "action.share";

	/**
	 * @ignore
	 */
	public final static String KEY_ACTION_GETINFO = "action.getinfo";

	/**
	 * @ignore
	 */
	public final static String KEY_ACTION_GETFRIENDS = "action.getfriends";

	/**
	 * @ignore
	 */
	public final static String KEY_APPID = "appid";

	/**
	 * @ignore
	 */
	public final static String KEY_TARGET = "target";

	/**
	 * Obtained in onCreate; every request path reconfigures its SSO handler before use, so the
	 * handler left by a previous action does not carry over.
	 */
	private UMSocialService umSocialService;
	private Context context;
	/**
	 * appId and appKey come from the QQ_APPID and QQ_APPKEY meta-data and are passed to every SSO
	 * handler this activity builds.
	 */
	private String appId;
	private String appKey;

	/**
	 * Builds the user from the map delivered by getPlatformInfo; a missing or mistyped avatar,
	 * screen name or gender is logged and left unset instead of failing the request. City is
	 * always set to an empty string.
	 */
	private KTSNSUser toSnsUser(final Map<String, Object> map) {
		KTSNSUser snsUser = new KTSNSUser();
		snsUser.setSnsType(KTPluginUmengQQ.loadAppName(context));
		Object profileImageUrl = map.get("profile_image_url");
		if (profileImageUrl instanceof String) {
			snsUser.setAvatarUrl((String) profileImageUrl);
		} else {
			KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "Request User Info error: params 'profile_image_url' null | not a String");
		}

		Object screenName = map.get("screen_name");
		if (screenName instanceof String) {
			snsUser.setNickname((String) screenName);
			snsUser.setScreenName((String) screenName);
		} else {
			KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "Request User Info error: params 'screen_name' null | not a String");
		}
		snsUser.setCity("");
		snsUser.setUserId((String) map.get("uid"));

		Object gender = map.get("gender");
		if (gender instanceof Integer) {
			// An Integer gender of 0 maps to 1 and any other Integer maps to 2, e.g. 1 gives 2.
			snsUser.setGender(((Integer) gender).intValue() == 0 ? 1 : 2);
		} else {
			KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "Request User Info error: params 'gender' null | not a Integer");
		}
		return snsUser;
	}

	/**
	 * Uses a stored QZone authorization when present; otherwise authorizes first and fetches the
	 * profile only after a successful login that produced a user id.
	 */
	private void fetchInfoOrAuthorize() {
		if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.QZONE)) {
			fetchUserInfo(KTPluginUmengQQ.sSSOCallback);
			// fetchUserInfo already captured the callback reference, so clearing the static field
			// here does not stop the pending result from reaching it.
			KTPluginUmengQQ.sSSOCallback = null;
		} else {
			KTLog.d(KTPluginUmengQQActivity.class.getSimpleName(), "not auth, authing...");
			this.authorize(new KTPluginExecutor.Callback() {

				@Override
				public void onExecutionSuccess(Object result) {
					if (result instanceof KTSNSAccount) {
						KTSNSAccount qqAccount = (KTSNSAccount) result;
						if (qqAccount.getUserId() != null) {
							fetchUserInfo(KTPluginUmengQQ.sSSOCallback);
							KTPluginUmengQQ.sSSOCallback = null;
						}
					}
				}

				@Override
				public void onExecutionFailure(KTPluginError error) {
					// A failed login ends the flow: the profile is never fetched and the caller
					// gets the authorization error.
					KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengQQ.sSSOCallback, error);
					KTPluginUmengQQ.sSSOCallback = null;
				}
			});
		}
	}

	/**
	 * Reads title, content, url and image bytes from the extras; the url serves both as the
	 * content's constructor argument and as its target URL, and an image is attached only when
	 * bytes were supplied. A QQ SSO handler is installed before directShare so the share can go
	 * through the QQ client.
	 */
	private void shareToQQ(Bundle extras) {
		String title = extras.getString("title");
		String content = extras.getString("content");
		String targetUrl = extras.getString("url");
		byte[] image = extras.getByteArray("image");

		KTLog.d(KTPluginUmengQQActivity.class.getSimpleName(), "qq share...");

		QQShareContent qqShareContent = new QQShareContent(targetUrl);

		qqShareContent.setShareContent(content);
		qqShareContent.setTitle(title);
		if (image != null) {
			qqShareContent.setShareMedia(new UMImage(KTPluginUmengQQActivity.this, image));
		}
		qqShareContent.setTargetUrl(targetUrl);
		umSocialService.setShareMedia(qqShareContent);
		umSocialService.getConfig().setSsoHandler(new UMQQSsoHandler(this, appId, appKey));
		umSocialService.getConfig().closeToast();
		umSocialService.directShare(this, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
				// Success needs both status 200 and a non-null entity; any other code, such as 0,
				// becomes error 10001 with the code in its message. The activity finishes in both
				// cases.
				if (stCode == 200 && entity != null) {
					KTLog.d(KTPluginUmengQQActivity.class.getSimpleName(), "Share success SHARE_MEDIA: " + platform + " | code: " + stCode + " | content: "
							+ entity.getShareContent());
					KTPluginExecutor.dispatchExecutionSuccess(KTPluginUmengQQ.sSSOCallback, entity.getShareContent());
					KTPluginUmengQQ.sSSOCallback = null;
				} else {
					KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "Share fail. error code: " + stCode);
					KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengQQ.sSSOCallback, new KTPluginError(10001, "code: " + stCode, "", "",
							KTPluginUmengQQActivity.this));
					KTPluginUmengQQ.sSSOCallback = null;
				}
				finish();
			}
		});
	}

	/**
	 * Runs QZone OAuth and turns the returned bundle into a KTSNSAccount, which is saved and
	 * passed to the callback argument. Cancel yields 11005 and a missing uid yields 11006; every
	 * listener outcome finishes the activity.
	 */
	private void authorize(final KTPluginExecutor.Callback callback) {
		KTLog.d(KTPluginUmengQQActivity.class.getSimpleName(), "doAuthorize...");
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
		umSocialService.getConfig().setSsoHandler(qZoneSsoHandler);
		umSocialService.getConfig().closeToast();
		umSocialService.doOauthVerify(this, SHARE_MEDIA.QZONE, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				// onError reports to the static callback rather than the callback argument, so in
				// the getinfo path the error bypasses the anonymous callback built in
				// fetchInfoOrAuthorize.
				KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "authorize fail. plaform is " + platform.name(), e);
				KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengQQ.sSSOCallback,
						new KTPluginError(11006, "authorize fail. plaform is " + platform.name(), "", "", KTPluginUmengQQActivity.this));
				finish();
			}

			@Override
			public void onComplete(Bundle data, SHARE_MEDIA platform) {
				// only the keys are logged, the bundle holds the access token
				Log.d(KTPluginUmengQQActivity.class.getSimpleName(), "" + (data == null ? null : data.keySet()));
				// An empty uid is treated like a missing bundle because the uid is what identifies
				// the saved account.
				if (data == null || TextUtils.isEmpty(data.getString("uid"))) {
					KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "authorize fail. data null or uid null. plaform is " + platform.name());
					KTPluginExecutor.dispatchExecutionFailure(callback,
							new KTPluginError(11006, "authorize fail. plaform is " + platform.name(), "data null or uid null", "",
									KTPluginUmengQQActivity.this));
				} else {
					String uid = data.getString("uid");
					String token = data.getString("access_token");
					String expires = data.getString("expires_in");
					String openId = data.getString("openid");
					String appinfo = data.getString("appid");
					KTSNSAccount qqAccount = new KTSNSAccount();
					qqAccount.setUserId(uid);
					qqAccount.setAccessToken(token);
					String snsId = KTPluginUmengQQ.loadAppName(context);
					qqAccount.setSnsId(snsId);
					// String.valueOf turns a missing expires_in into the text "null" instead of
					// leaving the field null.
					qqAccount.setTokenExitTime(String.valueOf(expires));
					// Saved under the same name used as snsId, so later loads keyed by that name
					// find this account.
					KTSNSUtils.saveAccount(context, qqAccount, snsId);
					KTPluginExecutor.dispatchExecutionSuccess(callback, qqAccount);
				}
				finish();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", KTPluginUmengQQActivity.this));
				finish();
			}
		});
	}

	/**
	 * Requests the QZone profile; status 200 with a non-null map is converted by toSnsUser,
	 * anything else fails with 10001 and the status code.
	 */
	private void fetchUserInfo(final KTPluginExecutor.Callback callback) {
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, appId, appKey);
		umSocialService.getConfig().setSsoHandler(qZoneSsoHandler);
		umSocialService.getPlatformInfo(KTPluginUmengQQActivity.this, SHARE_MEDIA.QZONE, new SocializeListeners.UMDataListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(int stCode, Map<String, Object> data) {
				KTLog.d(KTPluginUmengQQActivity.class.getSimpleName(), "" + data);
				if (stCode == 200 && data != null) {
					KTPluginExecutor.dispatchExecutionSuccess(callback, toSnsUser(data));
				} else {
					KTLog.e(KTPluginUmengQQActivity.class.getSimpleName(), "get UserInfo fail. error code: " + stCode);
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(10001, "code: " + stCode, "", "", KTPluginUmengQQActivity.this));
				}
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The QQ login returns through this activity; the handler registered for the request code
		// completes the pending OAuth or share listener.
		UMSsoHandler ssoHandler = umSocialService.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// The activity finishes here as well as in the listeners.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// getExtras returns null when the Intent has no extras, so this activity must be launched
		// with at least the action extra.
		Bundle extras = getIntent().getExtras();
		String action = extras.getString(KEY_ACTION);
		umSocialService = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);
		appId = SysUtils.getMetaData(this, "QQ_APPID");
		appKey = SysUtils.getMetaData(this, "QQ_APPKEY");
		// An unrecognised action starts nothing, and the activity stays open with no callback
		// dispatched.
		if (KEY_ACTION_AUTH.equals(action)) {
			authorize(KTPluginUmengQQ.sSSOCallback);
		} else if (KEY_ACTION_GETINFO.equals(action)) {
			fetchInfoOrAuthorize();
		} else if (KEY_ACTION_SHARE.equals(action)) {
			shareToQQ(extras);
		}
	}

}
