/*
 * Stand-in for the cloud store's Android client (extra values of an upload, sent with mkfile).
 */
package com.qiniu.rs;

import java.util.Map;

public class PutExtra {
    /** Custom values; only keys starting with "x:" are sent. */
    public Map<String, String> params;
    public String mimeType;
}
