/*
 * Stand-in for the cloud store's Android client (upload callback).
 */
package com.qiniu.rs;

import com.qiniu.resumableio.SliceUploadTask;

public abstract class CallBack {
    public abstract void onProcess(long current, long total);

    public abstract void onSuccess(UploadCallRet ret);

    public abstract void onFailure(CallRet ret);

    public void onBlockSuccess(SliceUploadTask.Block block) {
    }
}
