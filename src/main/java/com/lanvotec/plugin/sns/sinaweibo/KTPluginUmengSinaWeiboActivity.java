/*
 * Runs one Sina Weibo request through the Umeng social SDK inside a short-lived activity and
 * reports the outcome to a plugin callback. onCreate reads the action extra and routes to
 * authorization, sharing, user info or friends; user info and friends check for stored
 * authorization first and run authorize before fetching when none is found. Results reach callers
 * through KTPluginExecutor's dispatch methods, mostly using the static callback
 * KTPluginUmengSinaWeibo.sSSOCallback, which some paths set to null after dispatching. Each SDK
 * completion or error handler calls finish(), and onActivityResult passes SSO results on to the
 * SDK before finishing.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.util.KTLog;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KTPluginUmengSinaWeiboActivity extends Activity {
	public static final String KEY_ACTION = "action";
	public static final String KEY_APPID = "appid";
	/**
	 * Action values are the key plus a suffix, so an auth request sends "action" mapped to
	 * "action.auth".
	 */
	public static final String KEY_ACTION_AUTH = KEY_ACTION + ".auth";
	public static final String KEY_ACTION_GETINFO = KEY_ACTION + ".getinfo";
	public static final String KEY_ACTION_SHARE = KEY_ACTION + ".share";
	public static final String KEY_ACTION_GETFRIENDS = KEY_ACTION + ".getfriends";
	
	/**
	 * Passed to UMServiceFactory to obtain the social service used by every request in this
	 * activity.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";
	private Context context;
	private UMSocialService socialService;
	/**
	 * Maximum length, in chars, that shareToSina keeps of the combined url and content text.
	 */
	public static final int CHARACTER_LIMIT = 140;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The launching intent must carry extras, since the action is read from them directly; an
		// action matching none of the four keys starts no request.
		Bundle extras = getIntent().getExtras();
		String action = extras.getString(KEY_ACTION);
		// Created before any branch runs because every request method and onActivityResult use
		// this service.
		socialService = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);
		if(KEY_ACTION_AUTH.equals(action)) {
			authorize(KTPluginUmengSinaWeibo.sSSOCallback);
		}else if(KEY_ACTION_GETINFO.equals(action)) {
			getUserInfo();
		}else if(KEY_ACTION_SHARE.equals(action)) {
			shareToSina(extras);
		}else if(KEY_ACTION_GETFRIENDS.equals(action)) {
			getFriends();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sina SSO launches another activity and returns here; the handler registered for this
		// request code must receive the result so the pending auth listener fires.
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
		   ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// The activity finishes after any returned result, whatever the request code.
		finish();
	}
	
	private int countNonZeroChars(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i ++) {
			if (s.charAt(i) > (char) 0) {
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * share to sina
	 * @param extras
	 * extras: title, content, image, url
	 */
	private void shareToSina(Bundle extras) {
		String title = extras.getString("title" );
		String content = extras.getString("content");
		String url = extras.getString("url");
		String imageUrl = extras.getString("image");
		KTLog.d("KTPluginUmengSinaWeiboActivity", "sina share...");
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setTitle(title);	
		// The url comes first so truncation cuts the content rather than the link; for example a
		// 30-char url, a space and 120 chars of content give 151, and the text is cut to its first
		// 140 chars.
		String shareContent = url + " " + content;
		int count = countNonZeroChars(shareContent);
		if (count >= CHARACTER_LIMIT) {
			shareContent = shareContent.substring(0, CHARACTER_LIMIT);
		}
		sinaContent.setShareContent(shareContent);
		// The image extra is passed straight to UMImage as its source.
		sinaContent.setShareImage(new UMImage(this, imageUrl));
		sinaContent.setTargetUrl(url);
		socialService.setShareMedia(sinaContent);
		
	    // A Sina SSO handler is set before sharing so onActivityResult can find it if the SDK
	    // starts an SSO login.
	    socialService.getConfig().setSsoHandler(new SinaSsoHandler());
	    socialService.getConfig().closeToast();
	    socialService.directShare(KTPluginUmengSinaWeiboActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
				// Success requires both status 200 and a non-null entity; anything else is
				// reported with code 10001 and the status in the message.
				if(stCode == 200 && entity != null){
					KTLog.d("KTPluginUmengSinaWeiboActivity", "Share success SHARE_MEDIA: " + platform + " | code: " + stCode + " | content: " + entity.getShareContent());
					KTPluginExecutor.dispatchExecutionSuccess(KTPluginUmengSinaWeibo.sSSOCallback, entity.getShareContent());
					// Cleared after dispatch so a later request cannot reuse this callback.
					KTPluginUmengSinaWeibo.sSSOCallback = null;
				}else {
					KTLog.e("KTPluginUmengSinaWeiboActivity", "Share fail. error code: " + stCode);
					KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengSinaWeibo.sSSOCallback, new KTPluginError(10001, "code: " + stCode, "", "", KTPluginUmengSinaWeiboActivity.this));
					KTPluginUmengSinaWeibo.sSSOCallback = null;
				}
				finish();
			}
		});
	}
	
	/**
	 * authorization by sina weibo api
	 * @param callback
	 */
	private void authorize(final KTPluginExecutor.Callback callback) {
		KTLog.d("KTPluginUmengSinaWeiboActivity", "doAuthorize...");
		KTLog.d("KTPluginUmengSinaWeiboActivity", "sinaweibo authorize....");
		// Registering the SSO handler here makes onActivityResult able to route the login result
		// back to the listener below.
		socialService.getConfig().setSsoHandler(new SinaSsoHandler());
		/*
		 * Disable toast message
		 */
		socialService.getConfig().closeToast();
		socialService.doOauthVerify(this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener(){
			@Override
			public void onStart(SHARE_MEDIA platform) {}
			@Override
			public void onError(SocializeException e,
					SHARE_MEDIA platform) {
				KTLog.e("KTPluginUmengSinaWeiboActivity", "authorize fail. plaform is " + platform.name(), e);
				KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengSinaWeibo.sSSOCallback, new KTPluginError(11006, "authorize fail. plaform is " + platform.name(), "", "", KTPluginUmengSinaWeiboActivity.this));
				finish();
			}

			@Override
			public void onComplete(Bundle data, SHARE_MEDIA platform) {
				// Success is accepted only with a non-empty uid; the token and expiry are stored
				// as given, without checking.
				if( data != null && !TextUtils.isEmpty(data.getString("uid"))) {
					String uid = data.getString("uid");
					String token = data.getString("access_token");
					String expiresIn = data.getString("expires_in");
					KTSNSAccount account = new KTSNSAccount();
					account.setUserId(uid);
					account.setAccessToken(token);
					String snsType = KTPluginUmengSinaWeibo.getSnsName(context);
					account.setSnsId(snsType);
					account.setTokenExitTime(String.valueOf(expiresIn));
					// The account is saved under the SNS name before the callback sees it, so a
					// follow-up request can rely on the stored login.
					KTSNSUtils.saveAccount(KTPluginUmengSinaWeiboActivity.this, account, snsType);
					KTPluginExecutor.dispatchExecutionSuccess(callback, account);
				}else {
					KTLog.e("KTPluginUmengSinaWeiboActivity", "authorize fail. data null or uid null. plaform is " + platform.name());
					// Missing data or uid is reported with code 11006, the same code as an SDK
					// error, but with a detail message; a cancel uses 11005.
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError( 11006, "authorize fail. plaform is " + platform.name(), "data null or uid null", "", KTPluginUmengSinaWeiboActivity.this));
				}
				finish();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", KTPluginUmengSinaWeiboActivity.this));
				finish();
			}
		});
	}
	
	/**
	 * get friends, after authorization. 
	 */
	private void getFriends() {
		KTLog.d("KTPluginUmengSinaWeiboActivity", "do get friends");
		// Captured before authorize so the wrapper below can forward the friends result to the
		// original callback; this path does not set sSSOCallback to null.
		final KTPluginExecutor.Callback callback = KTPluginUmengSinaWeibo.sSSOCallback;
		if (OauthHelper.isAuthenticated(this, SHARE_MEDIA.SINA)) {
			fetchFriends(callback);
		}else {
			KTLog.d("KTPluginUmengSinaWeiboActivity", "not auth, authing...");
			authorize(new KTPluginExecutor.Callback(){
				@Override
				public void onExecutionFailure(KTPluginError pluginError) {
					KTPluginExecutor.dispatchExecutionFailure(callback, pluginError);
				}
				@Override
				public void onExecutionSuccess(Object obj) {
					// authorize dispatches success only with a KTSNSAccount, so this check passes
					// on the normal success path.
					if(obj instanceof KTSNSAccount) {
						fetchFriends(callback);
					}else {
						KTLog.e("KTPluginUmengSinaWeiboActivity", "auth failed... return param is not KTSNSAccount or null");
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(10001, "auth failed... return param is not KTSNSAccount or null", "", "", KTPluginUmengSinaWeiboActivity.this));
					}
				}
				});
		}
	}
	
	/**
	 * get user's info, after authorization.
	 */
	private void getUserInfo() {
		if(OauthHelper.isAuthenticated(this, SHARE_MEDIA.SINA)) {
			// fetchUserInfo has already captured the callback as a parameter, so clearing the
			// static field right after does not affect the later result.
			fetchUserInfo(KTPluginUmengSinaWeibo.sSSOCallback);  
			KTPluginUmengSinaWeibo.sSSOCallback = null;
		}else {
			KTLog.d("KTPluginUmengSinaWeiboActivity", "not auth, authing...");
			authorize(new KTPluginExecutor.Callback(){
				@Override
				public void onExecutionFailure(KTPluginError pluginError) {
					KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengSinaWeibo.sSSOCallback, pluginError);
					KTPluginUmengSinaWeibo.sSSOCallback = null;
				}
				@Override
				public void onExecutionSuccess(Object obj) {
					if(obj instanceof KTSNSAccount) {
						KTSNSAccount account = (KTSNSAccount)obj;
						// authorize reports success only when uid is non-empty, so the account's
						// user id is normally set here.
						if(account.getUserId() != null) {
							fetchUserInfo(KTPluginUmengSinaWeibo.sSSOCallback);
							KTPluginUmengSinaWeibo.sSSOCallback = null;
						}
					}
				}
			});
		}
	}
	
	/**
	 * get user's info
	 * @param callback
	 */
	private void fetchUserInfo(final KTPluginExecutor.Callback callback) {
	    // Re-registers the Sina SSO handler because this path can run without going through
	    // authorize.
	    socialService.getConfig().setSsoHandler(new SinaSsoHandler());
	    socialService.getPlatformInfo(KTPluginUmengSinaWeiboActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener(){
			@Override
			public void onStart() {}
			@Override
			public void onComplete(int stCode, Map<String, Object> map) {
				KTLog.d("KTPluginUmengSinaWeiboActivity", "" + map);
				// A null map or non-200 status is reported as failure code 10001.
				if(stCode == 200 && map != null){
					KTSNSUser user = buildUserFromMap(map);
					KTPluginExecutor.dispatchExecutionSuccess(callback, user);
				}else {
					KTLog.e("KTPluginUmengSinaWeiboActivity", "get UserInfo fail. error code: " + stCode);
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(10001, "code: " + stCode, "", "", KTPluginUmengSinaWeiboActivity.this));
				}
				finish();
			}
	     });
	}
	
	/**
	 * build KTSNSUser from map, logging the keys that are missing.
	 * @param map
	 * @return KTSNSUser
	 */
	private KTSNSUser buildUserFromMap(Map<String,Object> map) {
		KTSNSUser user = new KTSNSUser();
		// Absent or wrongly typed fields are logged and left unset; city is always set to an empty
		// string.
		user.setSnsType(KTPluginUmengSinaWeibo.getSnsName(context));
		Object iconUrl = map.get("profile_image_url");
		if(iconUrl instanceof String) {
			user.setAvatarUrl((String)iconUrl);
		}else {
			KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'profile_image_url' null | not a String");
		}
		Object nickName = map.get("screen_name");
		if(nickName instanceof String) {
			user.setNickname((String)nickName);
			user.setScreenName((String)nickName);
		}else {
			KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'screen_name' null | not a String");
		}
		user.setCity("");
		
		Object uid = map.get("uid");
		if(uid != null) {
			// Any non-null uid is converted with toString, so a numeric id such as a Long becomes
			// its decimal text.
			user.setUserId(uid.toString());
		} else {
			KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'uid' null | not a Long");
		}
		Object gender = map.get("gender");
		// Gender 0 maps to 1 and any other integer to 2, so 1 also becomes 2; a non-Integer value
		// leaves gender unset.
		if(gender instanceof Integer) {
			int g = 0;
			if((Integer)gender == 0) {
				g = 1;
			}else {
				g = 2;
			}
			user.setGender(g);
		}else {
			KTLog.e("KTPluginUmengSinaWeiboActivity", "Request User Info error: params 'gender' null | not a Integer");
		}
		return user;
	}
	
	/**
	 * convert UMFriend list to KTSNSUser list
	 * @param friends
	 * @return KTSNSUser list
	 */
	private ArrayList<KTSNSUser> convertFriends(List<UMFriend> friends){
		ArrayList<KTSNSUser> users = new ArrayList<KTSNSUser>();
		for(UMFriend friend : friends) {
			KTSNSUser user = new KTSNSUser();
			user.setUserId(friend.getUsid());
			// The friend's name fills both screen name and nickname, and each user is tagged with
			// the same SNS name as the account.
			user.setScreenName(friend.getName());
			user.setNickname(friend.getName());
			user.setSnsType(KTPluginUmengSinaWeibo.getSnsName(context));
			users.add(user);
		}
		return users;
	}
	
	/**
	 * fetch friends
	 * @param callback
	 */
	private void fetchFriends(final KTPluginExecutor.Callback callback) {
		socialService.getFriends(KTPluginUmengSinaWeiboActivity.this, new SocializeListeners.FetchFriendsListener(){
			@Override
			public void onStart() {}

			@Override
			public void onComplete(int stCode, List<UMFriend> umFriends) {
				// The friends list is converted only with status 200 and a non-null list; an empty
				// list still succeeds with an empty result.
				if(stCode == 200 && umFriends != null){
					ArrayList<KTSNSUser> users = convertFriends(umFriends);
					KTPluginExecutor.dispatchExecutionSuccess(callback, users);
				}else{
					KTLog.e("KTPluginUmengSinaWeiboActivity", "get friends fail");
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(10001, "code: " + stCode, "", "", KTPluginUmengSinaWeiboActivity.this));
				}
				finish();
			}
		}, SHARE_MEDIA.SINA);
	}
}
