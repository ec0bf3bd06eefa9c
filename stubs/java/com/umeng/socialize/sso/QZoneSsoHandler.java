// Stand-in for the Umeng social library (not served by any registry): sign-on to QZone through the QQ app.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(activity, SHARE_MEDIA.QZONE, "com.tencent.mobileqq", appId, appKey);
    }
}
