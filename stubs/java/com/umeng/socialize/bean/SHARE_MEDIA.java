// Stand-in for the Umeng social library (not served by any registry): the platforms the plug-ins reach.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE
}
