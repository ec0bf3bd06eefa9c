/*
 * Stand-in for the cloud store's Android client (result of a mkblk or bput request): ctx, offset
 * and host are read from the JSON reply; a reply without them (an error, or another server's
 * answer) leaves them unset.
 */
package com.qiniu.rs;

import org.json.JSONException;
import org.json.JSONObject;

public class ChunkUploadCallRet extends CallRet {
    private String ctx;
    private long offset;
    private String host;

    public ChunkUploadCallRet(CallRet ret) {
        super(ret);
        if (response != null && response.length() != 0) {
            try {
                JSONObject json = new JSONObject(response);
                ctx = json.optString("ctx", null);
                offset = json.optLong("offset");
                host = json.optString("host", null);
            } catch (JSONException e) {
                // not a JSON object: the fields stay unset
            }
        }
    }

    public ChunkUploadCallRet(int statusCode, String response, String message) {
        super(statusCode, response, message);
    }

    public ChunkUploadCallRet(int statusCode, Exception e) {
        super(statusCode, e);
    }

    public String getCtx() {
        return ctx;
    }

    public long getOffset() {
        return offset;
    }

    public String getHost() {
        return host;
    }
}
