/*
 * Share manager that, on each upload callback, writes the matching ShareType to the video's stored
 * entry and then passes the event on to ShareManager. The status write is skipped when
 * getVideoInfo finds no video, except in preparing, which writes it without checking. On
 * completion the uploaded file is also removed from the device media store and deleted from disk.
 */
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
    public int getVideoStatus(String videoId) {
    	Video shareFile = getVideoInfo(videoId);
        return shareFile != null ? shareFile.getShareType()
                : ShareType.UNKNOW.value();
    }

    @Override
    public void onUploadPrepared(String videoId, String shareUrl) {
        // The share URL is stored together with the PREPARED status.
        if (getVideoInfo(videoId) != null) {
            super.updataVideoStatus(videoId, ShareType.PREPARED.value());
            super.updateDbForShareUrl(shareUrl, videoId);
        }
        super.onUploadPrepared(videoId, shareUrl);
    }

    @Override
    public void onUploadStarted(String videoId) {
        if (getVideoInfo(videoId) != null) {
            super.updataVideoStatus(videoId, ShareType.STARTUPLOAD.value());
        }
        super.onUploadStarted(videoId);
    }

    @Override
    public void onUploadCompleted(String videoId) {
    	Video shareFile = getVideoInfo(videoId);
        if (shareFile != null) {
            super.updataVideoStatus(videoId, ShareType.FINISH.value());
            File file = new File(shareFile.getVideoUrl());
            if(file.exists()){
                String absPath = file.getAbsolutePath();
                // Paths under the /sdcard alias are rewritten to the external storage root so that
                // they match the media store DATA column, so /sdcard/a.mp4 becomes <root>/a.mp4.
                if(absPath.startsWith("/sdcard/")){
                    absPath = absPath.replaceFirst("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                // 同时从媒体库中移除该视频的记录
                ContentResolver resolver = mContext.getContentResolver();
                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                               MediaStore.Video.Media.DATA + "= ?",
                               new String[]{
                                   absPath
                               });
                // The file is deleted after its media row is removed, and either outcome is only
                // logged.
                if(file.delete())
                	LogUtils.d("delete file success [url = "+absPath+"]");
                else
                    LogUtils.w("delete file failed [url,videoPath = "+absPath + "," + shareFile.getVideoUrl() +"]");
            }
        }
        // The base callback runs even when the video is unknown.
        super.onUploadCompleted(videoId);
    }

    @Override
    public void onUploadFailed(String videoId, int errorCode, String message) {
        if (getVideoInfo(videoId) != null) {
            super.updataVideoStatus(videoId, ShareType.ERROR.value());
        }
        super.onUploadFailed(videoId, errorCode, message);
    }

    @Override
    public void onUploadPaused(String videoId) {
        if (getVideoInfo(videoId) != null) {
            super.updataVideoStatus(videoId, ShareType.PAUSE.value());
        }
        super.onUploadPaused(videoId);
    }

    @Override
    public void onUploadPreparing(String videoId) {
    	// Unlike the other callbacks, this one does not check that the video exists before writing
    	// the status.
    	super.updataVideoStatus(videoId,ShareType.PREING.value());
        super.onUploadPreparing(videoId);
    }
    
    @Override
    public void release() {
        super.release();
    }

}
