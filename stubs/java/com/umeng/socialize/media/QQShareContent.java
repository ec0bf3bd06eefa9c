// Stand-in for the Umeng social library (not served by any registry): a share to QQ.
package com.umeng.socialize.media;

public class QQShareContent extends ShareContent {

    public QQShareContent(String targetUrl) {
        setTargetUrl(targetUrl);
    }
}
