// Stand-in for the Umeng social library (not served by any registry): a share image, as bytes or
// as a path or URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private byte[] data;
    private String url;

    public UMImage(Context context, byte[] data) {
        this.data = data;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public byte[] getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }
}
