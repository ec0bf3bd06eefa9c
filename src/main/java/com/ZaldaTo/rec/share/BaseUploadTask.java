/*
 * Abstract upload task that binds one Video to the ShareManager given at construction, and
 * subclasses supply startUpload and stopUpload.
 */
package com.ZaldaTo.rec.share;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;

public abstract class BaseUploadTask {
	static final boolean SINGLE_THREAD_UPLOAD = false;
	protected final Video mShareFile;
	protected final ShareManager mShareManager; 
	
	boolean DEBUG = true;

	public BaseUploadTask(ShareManager shareManager,Video shareFile) {
		mShareManager = shareManager;
		mShareFile = shareFile;
	}
	
	public abstract void startUpload();
	public abstract void stopUpload();
}
