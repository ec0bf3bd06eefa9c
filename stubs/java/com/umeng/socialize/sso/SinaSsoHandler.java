// Stand-in for the Umeng social library (not served by any registry): sign-on and shares to Sina
// Weibo through the Weibo app, under the app's UMENG_APPKEY.
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfig;

public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler() {
        super(null, SHARE_MEDIA.SINA, "com.sina.weibo", null, null);
    }

    @Override
    public String getAppId(Context context) {
        return DeviceConfig.getMetaData(context, "UMENG_APPKEY");
    }
}
