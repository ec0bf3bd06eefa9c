/*
 * Stand-in for the cloud store's Android client (result of a whole upload).
 */
package com.qiniu.rs;

public class UploadCallRet extends CallRet {
    public UploadCallRet(CallRet ret) {
        super(ret);
    }
}
