// Stand-in for the Umeng social library (not served by any registry): signs in through the
// platform's handler and client app, hands shares to the client app, and answers user info and
// friends from the authorization the client app gave (kept by OauthHelper).
// Status codes: 200 done, 400 no handler or nothing to share, 401 not authorized, 404 no client app.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.ServiceConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

    private final ServiceConfig config = new ServiceConfig();
    private ShareContent shareMedia;

    public ServiceConfig getConfig() {
        return config;
    }

    public void setShareMedia(ShareContent content) {
        shareMedia = content;
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        UMSsoHandler handler = ServiceConfig.handlerFor(platform);
        if (handler == null) {
            listener.onError(new SocializeException("no handler for " + platform), platform);
        } else {
            handler.authorize(context, listener);
        }
    }

    /** Starts the platform's client app with the share content (ACTION_SEND). */
    public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        UMSsoHandler handler = ServiceConfig.handlerFor(platform);
        ShareContent content = shareMedia;
        if (handler == null || content == null) {
            listener.onComplete(platform, 400, null);
            return;
        }
        if (!handler.isClientInstalled(context)) {
            listener.onComplete(platform, 404, null);
            return;
        }
        // Unlike the real library, which shares through each platform's own SDK, this stub only
        // sends an ACTION_SEND intent to the client app. It then reports 200 as soon as that
        // activity starts, without learning whether the share went through.
        Intent send = new Intent(Intent.ACTION_SEND).setPackage(handler.getClientPackage())
                .putExtra("platform", platform.name())
                .putExtra("appid", handler.getAppId(context))
                .putExtra(Intent.EXTRA_TITLE, content.getTitle())
                .putExtra(Intent.EXTRA_TEXT, content.getShareContent())
                .putExtra("url", content.getTargetUrl());
        if (content.getImage() != null) {
            send.putExtra("image", content.getImage().getData());
            send.putExtra("image_url", content.getImage().getUrl());
        }
        if (!(context instanceof Activity)) {
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(send);
        if (config.isToastShown()) {
            Toast.makeText(context, "Shared to " + platform, Toast.LENGTH_SHORT).show();
        }
        listener.onComplete(platform, 200, new SocializeEntity(content.getShareContent()));
    }

    /** The signed-in user; WeChat names its fields nickname, headimgurl and sex. */
    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        // User info and friends here come only from the authorization kept on the device, with no
        // request to the platform as the real library makes.
        JSONObject auth = OauthHelper.isAuthenticated(context, platform) ? OauthHelper.load(context, platform) : null;
        if (auth == null) {
            listener.onComplete(401, null);
            return;
        }
        boolean weixin = platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE;
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", auth.optString("uid"));
        info.put(weixin ? "nickname" : "screen_name", auth.optString("screen_name", null));
        info.put(weixin ? "headimgurl" : "profile_image_url", auth.optString("profile_image_url", null));
        if (auth.has("gender")) {
            info.put(weixin ? "sex" : "gender", auth.optInt("gender"));
        }
        listener.onComplete(200, info);
    }

    public void getFriends(Context context, SocializeListeners.FetchFriendsListener listener, SHARE_MEDIA platform) {
        listener.onStart();
        JSONObject auth = OauthHelper.isAuthenticated(context, platform) ? OauthHelper.load(context, platform) : null;
        if (auth == null) {
            listener.onComplete(401, null);
            return;
        }
        List<UMFriend> friends = new ArrayList<UMFriend>();
        JSONArray list = auth.optJSONArray("friends");
        for (int i = 0; list != null && i < list.length(); i++) {
            // "usid:name"
            String f = list.optString(i);
            int colon = f.indexOf(':');
            friends.add(new UMFriend(f.substring(0, Math.max(colon, 0)), f.substring(colon + 1)));
        }
        listener.onComplete(200, friends);
    }
}
