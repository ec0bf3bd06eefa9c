// Stand-in for the Umeng social library (not served by any registry): sign-on and shares to WeChat
// (friend, or the circle after setToCircle). The WeChat app answers a sign-on by starting the host's
// <package>.wxapi.WXEntryActivity (named in the request's "callback" extra), see WXAnswerActivity.
package com.umeng.socialize.weixin.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.ServiceConfig;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private String title;

    public UMWXHandler(Context context, String appId) {
        this(context, appId, null);
    }

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(context, SHARE_MEDIA.WEIXIN, "com.tencent.mm", appId, appSecret);
    }

    public void setToCircle(boolean toCircle) {
        platform = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Makes this the library's handler for its platform. */
    public void addToSocialSDK() {
        ServiceConfig.register(this);
    }

    @Override
    protected void startClient(Context context, Intent request) {
        request.putExtra("callback", context.getPackageName() + ".wxapi.WXEntryActivity");
        if (!(context instanceof Activity)) {
            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(request);
    }
}
