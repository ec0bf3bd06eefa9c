// Stand-in for the Umeng social library (not served by any registry): what a finished share reports back.
package com.umeng.socialize.bean;

public class SocializeEntity {

    private final String shareContent;

    public SocializeEntity(String shareContent) {
        this.shareContent = shareContent;
    }

    /** The text that was shared. */
    public String getShareContent() {
        return shareContent;
    }
}
