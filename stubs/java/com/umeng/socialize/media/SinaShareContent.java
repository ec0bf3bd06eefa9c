// Stand-in for the Umeng social library (not served by any registry): a share to Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent extends ShareContent {

    public void setShareImage(UMImage image) {
        setShareMedia(image);
    }
}
