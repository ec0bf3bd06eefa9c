/*
 * A short-lived Activity that carries out one WeChat operation through the Umeng social SDK:
 * authorize, fetch user info, or share. The caller picks it with the "action" intent extra.
 * onCreate reads the WeChat app id and secret from manifest meta-data, then hands off to the
 * matching method. Each SDK listener reports through KTPluginExecutor and then calls finish().
 * Results go to the static KTPluginUmengWX.sSSOCallback, which the caller must set before starting
 * the Activity, and the share path clears it afterwards.
 */
package com.lanvotec.plugin.sns.weixin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.weixin.res.R;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.Map;

public class KTPluginUmengWXActivity extends Activity {

    /**
     * Values of the KEY_ACTION extra, compared in onCreate to choose the operation.
     */
    public static final String KEY_ACTION_AUTH = "action.auth";
    public static final String KEY_ACTION_GETINFO = "action.getinfo";
    public static final String KEY_ACTION_SHARE = "action.share";
    public static final String KEY_ACTION_GETFRIENDS = "action.getfriends";

    public static final String KEY_ACTION = "action";
    public static final String KEY_TARGET = "target";

    public static final String KEY_APPID = "appid";

    /**
     * Descriptor passed to UMServiceFactory to get the social service every operation here uses.
     */
    public static final String DESCRIPTOR = "com.umeng.share";
    private UMSocialService socialService;

    private Context context;

    /**
     * Read from meta-data in onCreate before dispatch, because each UMWXHandler is built from
     * them.
     */
    private String appId;
    private String appSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        socialService = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);
        context = this;
        Intent intent = this.getIntent();
        String action = intent.getStringExtra(KEY_ACTION);
        String target = intent.getStringExtra(KEY_TARGET);
        // The whole extras bundle goes to share, which reads only its title, content, url and
        // image keys.
        Bundle data = intent.getExtras();

        appId = SysUtils.getMetaData(this, "WEIXIN_APPID");
        appSecret = SysUtils.getMetaData(this, "WEIXIN_APP_SECRET");

        if (KEY_ACTION_AUTH.equals(action)) {
            // The static callback is read at dispatch time and bound into the listener.
            authorize(KTPluginUmengWX.sSSOCallback);
        } else if (KEY_ACTION_GETINFO.equals(action)) {
            fetchUserInfo(KTPluginUmengWX.sSSOCallback);
        } else if (KEY_ACTION_SHARE.equals(action)) {
            share(target, data);
        } else if (KEY_ACTION_GETFRIENDS.equals(action)) {
        }
    }

    private void authorize(final KTPluginExecutor.Callback callback) {
        KTLog.d("KTPluginUmengWXActivity", "doAuthorize...");

        // 微信平台
        KTLog.d("KTPluginUmengWXActivity", "weixin authorize....");
        // The WeChat handler is added to the SDK before doOauthVerify so that the WEIXIN platform
        // has credentials.
        UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);
        wxHandler.addToSocialSDK();

        socialService.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // Success needs a bundle with a non-empty uid. A bundle holding only access_token
                // counts as failure 11006.
                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                    // uid
                    String userId = value.getString("uid");

                    // token
                    String accessToken  = value.getString("access_token");
                    String expiresIn  = value.getString("expires_in");

                    // 缓存token的参数
                    KTSNSAccount accountInfo = new KTSNSAccount();
                    accountInfo.setUserId(userId);
                    accountInfo.setAccessToken(accessToken);
                    // The same sns id is stored in the account and used as the key that
                    // saveAccount stores it under.
                    String snsId = KTPluginUmengWX.getSnsId(context);
                    accountInfo.setSnsId(snsId);
                    // expiresIn is a String, so String.valueOf(Object) is chosen, which turns a
                    // missing value into the text "null".
                    accountInfo.setTokenExitTime(String.valueOf(expiresIn));
                    KTSNSUtils.saveAccount(context, accountInfo, snsId);
                    KTPluginExecutor.dispatchExecutionSuccess(callback,
                            accountInfo);
                } else {
                    KTLog.e("KTPluginUmengWXActivity", "authorize fail. data null or uid null. plaform is " + platform.name());
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(11006, "authorize fail. plaform is " + platform.name(),
                                    "data null or uid null", "", KTPluginUmengWXActivity.this));
                }
                // Runs after either branch, so the Activity closes whatever the result.
                finish();
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                KTLog.e("KTPluginUmengWXActivity", "authorize fail. plaform is " + platform.name(), e);
                // This path reports through the static field, not the callback parameter. Both
                // refer to the object read in onCreate unless the field has been reassigned
                // meanwhile.
                KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengWX.sSSOCallback,
                        new KTPluginError(11006, "authorize fail. plaform is " + platform.name(),
                                "", "", KTPluginUmengWXActivity.this));
                finish();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                // Cancellation uses code 11005, which callers can tell apart from failure code
                // 11006.
                KTPluginExecutor.dispatchExecutionFailure(callback,
                        new KTPluginError(11005, "", "", "", KTPluginUmengWXActivity.this));
                finish();
            }
        });
    }

    /**
     * shareParam must be non-null. A target matching neither localized name falls to the last
     * branch, which shares to the circle.
     */
    private void share(String target, final Bundle shareParam) {

        Resources res = getResources();

        // Target is matched against these localized strings, so the caller must pass the same
        // display text the resources hold.
        String weixin = res.getString(R.string.weixin);
        String wechatCircle = res.getString(R.string.weixin_circle);

        String title = shareParam.getString("title");
        String content = shareParam.getString("content");
        String url = shareParam.getString("url");
        // Optional image bytes. When they are null, each branch shares text and url only.
        byte[] media = shareParam.getByteArray("image");

        SHARE_MEDIA platform;
        // Friend chat share: the handler becomes the SSO handler and the content is a
        // WeiXinShareContent.
        if (weixin.equals(target)) {
            KTLog.d("KTPluginUmengWXActivity", "weixin share");
            UMWXHandler weixinHandler = new UMWXHandler(this, appId, appSecret);
            weixinHandler.addToSocialSDK();
            weixinHandler.setTitle(title);
            socialService.getConfig().setSsoHandler(weixinHandler);

            WeiXinShareContent shareContent = new WeiXinShareContent();
            shareContent.setTitle(title);
            shareContent.setShareContent(content);
            shareContent.setTargetUrl(url);
            if (media != null) {
                shareContent.setShareMedia(new UMImage(this, media));
            }
            socialService.setShareMedia(shareContent);
            platform = SHARE_MEDIA.WEIXIN;
        } else if (wechatCircle.equals(target)) {
            // The circle branch sets neither an SSO handler nor a handler title, unlike the other
            // two branches.
            UMWXHandler circleHandler = new UMWXHandler(this, appId, appSecret);
            circleHandler.setToCircle(true);
            circleHandler.addToSocialSDK();

            CircleShareContent shareContent = new CircleShareContent();
            shareContent.setShareContent(content);
            shareContent.setTitle(title);
            if (media != null) {
                shareContent.setShareMedia(new UMImage(this, media));
            }
            shareContent.setTargetUrl(url);
            socialService.setShareMedia(shareContent);
            platform = SHARE_MEDIA.WEIXIN_CIRCLE;
        } else {
            KTLog.d("KTPluginUmengWXActivity", "weixin group share...");
            UMWXHandler weixinHandler = new UMWXHandler(this, appId, appSecret);
            weixinHandler.setToCircle(true);
            weixinHandler.addToSocialSDK();
            weixinHandler.setTitle(title);
            socialService.getConfig().setSsoHandler(weixinHandler);

            CircleShareContent shareContent = new CircleShareContent();
            shareContent.setTitle(title);
            shareContent.setShareContent(content);
            shareContent.setTargetUrl(url);
            if (media != null) {
                shareContent.setShareMedia(new UMImage(this, media));
            }
            socialService.setShareMedia(shareContent);
            platform = SHARE_MEDIA.WEIXIN_CIRCLE;
        }

        // Toasts are turned off, so this Activity reports the outcome only through the callback.
        socialService.getConfig().closeToast();
        socialService.directShare(this, platform, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
                // Only status 200 with a non-null entity counts as success. For example, 200 with
                // no entity gives failure 10001 with message "code: 200".
                if (stCode == 200 && entity != null) {
                    KTLog.d("KTPluginUmengWXActivity", "Share success SHARE_MEDIA: " + platform + " | code: " + stCode + " | content: " + entity.getShareContent());
                    KTPluginExecutor.dispatchExecutionSuccess(KTPluginUmengWX.sSSOCallback, entity.getShareContent());
                    // The static callback is cleared after each share result, so a later operation
                    // cannot send to this caller. The caller must set it again before the next
                    // share.
                    KTPluginUmengWX.sSSOCallback = null;
                } else {
                    KTLog.e("KTPluginUmengWXActivity", "Share fail. error code: " + stCode);
                    KTPluginExecutor.dispatchExecutionFailure(KTPluginUmengWX.sSSOCallback,
                            new KTPluginError(10001, "code: " + stCode, "", "", KTPluginUmengWXActivity.this));
                    KTPluginUmengWX.sSSOCallback = null;
                }
                finish();
            }
        });
    }

    private void fetchUserInfo(final KTPluginExecutor.Callback callback) {

        // No WeChat handler is added here, so this depends on one already being registered with
        // the SDK.
        socialService.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int resCode, Map<String, Object> value) {
                // Needs status 200 and a non-null map. Missing fields inside the map do not cause
                // failure, because buildUserInfo only logs them.
                if (resCode == 200 && value != null) {
                    KTPluginExecutor.dispatchExecutionSuccess(callback,
                            buildUserInfo(value));
                } else {
                    KTLog.e("KTPluginUmengWXActivity", "get UserInfo fail. error code: " + resCode);
                    KTPluginExecutor.dispatchExecutionFailure(callback,
                            new KTPluginError(10001, "code: " + resCode, "", "", KTPluginUmengWXActivity.this));
                }
                finish();
            }
        });
    }

    /**
     * Maps the platform's key/value result onto a KTSNSUser. Each field is set only when its value
     * has the expected type. Otherwise the field is left unset and an error is logged.
     */
    private KTSNSUser buildUserInfo(Map<String, Object> value) {
        KTSNSUser ret = new KTSNSUser();
        ret.setSnsType(KTPluginUmengWX.getSnsId(context));

        Object headImgUrl = value.get("headimgurl");
        if (headImgUrl instanceof String) {
            ret.setAvatarUrl((String) headImgUrl);
        } else {
            KTLog.e("KTPluginUmengWXActivity", "Request User Info error: params 'profile_image_url' null | not a String");
        }

        Object nickname = value.get("nickname");
        if (nickname instanceof String) {
            ret.setNickname((String) nickname);
            ret.setScreenName((String)nickname);
        } else {
            KTLog.e("KTPluginUmengWXActivity", "Request User Info error: params 'screen_name' null | not a String");
        }

        // City is always set to an empty string.
        ret.setCity("");

        Object uid = value.get("uid");
        if (uid != null) {
            // Any non-null uid is accepted and converted with toString(), whatever its type.
            ret.setUserId(uid.toString());
        } else {
            KTLog.e("KTPluginUmengWXActivity", "Request User Info error: params 'uid' null | not a Long");
        }

        Object sex = value.get("sex");
        if (sex instanceof Integer) {
            // Values above 2 become 0, while 1 and 2 are kept. For example, 1→1, 2→2, 5→0. Values
            // of 0 or below pass through unchanged.
            ret.setGender(((Integer)sex > 2 ? 0 : (Integer)sex));
        } else {
            KTLog.e("KTPluginUmengWXActivity", "Request User Info error: params 'sex' null | not a Integer");
        }

        return ret;
    }
}
