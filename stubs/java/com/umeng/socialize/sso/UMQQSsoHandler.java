// Stand-in for the Umeng social library (not served by any registry): sign-on and shares to QQ.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(activity, SHARE_MEDIA.QQ, "com.tencent.mobileqq", appId, appKey);
    }
}
