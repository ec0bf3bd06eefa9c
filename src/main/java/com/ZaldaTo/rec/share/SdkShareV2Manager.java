package com.ZaldaTo.rec.share;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.ShareType;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.utils.LogUtils;

import java.io.File;
import java.util.List;

/**
 * 视频分享管理者
 */
public class SdkShareV2Manager extends ShareManager{

	public SdkShareV2Manager(Context context){
		super(context);
	}
	
	@Override
	public List<Video> getUnFinishedFileList() {
		return super.getUnFinishedFileList();
	}

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 获取视频分享状态
     * 
     * @return 视频的分享状态,没有数据时返回 ShareType.UNKNOW 的值
     * */
    @Override
    public int getVideoStatus(String videoPath) {
    	Video shareFile = getVideoInfo(videoPath);
        return shareFile != null ? shareFile.getShareType()
                : ShareType.UNKNOW.value();
    }

    /**
     * Status is written only for videos the manager already knows. The base callback always runs
     * afterwards.
     */
    @Override
    public void onUploadPrepared(String videoPath, String videoUrl) {
        if (getVideoInfo(videoPath) != null) {
            super.updataVideoStatus(videoPath, ShareType.PREPARED.value());
            super.updateDbForShareUrl(videoUrl, videoPath);
        }
        super.onUploadPrepared(videoPath, videoUrl);
    }

    @Override
    public void onUploadStarted(String videoPath) {
        if (getVideoInfo(videoPath) != null) {
            super.updataVideoStatus(videoPath, ShareType.STARTUPLOAD.value());
        }
        super.onUploadStarted(videoPath);
    }

    /**
     * After marking the video FINISH, its local file is removed from both the media store and the
     * disk.
     */
    @Override
    public void onUploadCompleted(String videoPath) {
    	Video shareFile = getVideoInfo(videoPath);
        if (shareFile != null) {
            super.updataVideoStatus(videoPath, ShareType.FINISH.value());
            File file = new File(shareFile.getVideoUrl());
            if(file.exists()){
                String absPath = file.getAbsolutePath();
                // A path stored as "/sdcard/x.mp4" becomes "<external root>/x.mp4", so the media
                // store query on the DATA column matches the full path.
                if(absPath != null  && absPath.startsWith("/sdcard/")){
                    absPath = absPath.replaceFirst("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                // 同时从媒体库中移除该视频的记录
                ContentResolver resolver = mContext.getContentResolver();
                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                               MediaStore.Video.Media.DATA + "= ?",
                               new String[]{
                                   absPath
                               });
                // A failed delete is only logged. The base completion callback still runs.
                if(file.delete())
                	LogUtils.d("delete file success [url = "+absPath+"]");
                else
                    LogUtils.w("delete file failed [url,videoPath = "+absPath + "," + shareFile.getVideoUrl() +"]");
            }
        }
        super.onUploadCompleted(videoPath);
    }

    @Override
    public void onUploadFailed(String videoPath, int error_code, String message) {
        if (getVideoInfo(videoPath) != null) {
            super.updataVideoStatus(videoPath, ShareType.ERROR.value());
        }
        super.onUploadFailed(videoPath, error_code, message);
    }

    @Override
    public void onUploadPaused(String videoPath) {
        if (getVideoInfo(videoPath) != null) {
            super.updataVideoStatus(videoPath, ShareType.PAUSE.value());
        }
        super.onUploadPaused(videoPath);
    }

    @Override
    public void onUploadPreparing(String videoPath) {
    	// Unlike the other callbacks, PREING is written without first checking that the video is
    	// known.
    	super.updataVideoStatus(videoPath,ShareType.PREING.value());
        super.onUploadPreparing(videoPath);
    }
    
    @Override
    public void release() {
        super.release();
    }

}
