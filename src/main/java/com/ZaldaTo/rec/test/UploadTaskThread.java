/*
 * Runs video uploads one at a time on its own thread: run takes each Video from the shared
 * blocking queue and hands it to startTask. startTask checks the network and whether the video is
 * already uploading, asks the get_chunk API for the file's state, and then either reports
 * prepared, completed or failed to the ShareManager or builds an upload task and starts it.
 * createUploadTask picks YoushixiuTask with the server's list of uploaded chunk indices, or
 * QiNiuTask with the server's token, according to the reply. startUpload is called on this thread,
 * so the next video is taken only after it returns, and quitTask sets a flag and interrupts the
 * thread to end the loop.
 */
package com.ZaldaTo.rec.test;

import android.content.Context;

import com.ZaldaTo.rec.Authorizer;
import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.Metadata;
import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.http.UploadInfoResult;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.MetadataMap;
import com.ZaldaTo.rec.utils.PreferencesUtils;
import com.google.gson.Gson;
import com.qiniu.conf.Conf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class UploadTaskThread extends Thread {
    
    /**
     * Holds the server's choice of uploader and its token for createUploadTask.
     */
    protected class UploadConfig {
        /**
         * 是否使用qiniu: 0 为不使用，1为使用
         */
        public int uploadSwitch = 0;
        /**
         * qiniu token
         */
        public String token;
    }
    
    private LinkedBlockingQueue<Video> taskQueue = null;
    private ShareManager mShareManager = null;
    private Context mContext = null;
    private boolean mIsQuit = false;
    
    public UploadTaskThread(LinkedBlockingQueue<Video> queue, ShareManager shareManager, Context context) {
        taskQueue = queue;
        mShareManager = shareManager;
        mContext = context;
        mIsQuit = false;
    }
    
    /**
     * The thread holds its own monitor for its whole life. An interrupt while waiting in take ends
     * the thread only if quitTask has set mIsQuit; otherwise the loop goes back to waiting.
     */
    @Override
	public void run() {
        synchronized (this) {
            while (true) {
                try {
                    Video video = taskQueue.take();
                    startTask(video);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if(mIsQuit) {
                        return;
                    }
                }
            }
        }
    }
    
    public boolean isUploading() {
    	return false;
    }
    
    /**
     * The flag is set before the interrupt so that run sees it when take throws
     * InterruptedException.
     */
    public void quitTask() {
            mIsQuit = true;
            interrupt();
    }
    
    /**
     * Result code 1061 is reported as prepared and then at once as completed, with no task; 1
     * leads to a new task; any other code, including -1 from a failed request, is passed to
     * onUploadFailed.
     */
    public void startTask(Video video) {
    	String videoId = video.getVideoId();
        if (!mShareManager.checkNetwork(videoId)) {
            mShareManager.onUploadFailed(videoId, -4, "SHARE_NETWORK_NOT_ALLOW_UPLOAD");
        } else {
            if (!mShareManager.isUploading(videoId)) {
                mShareManager.onUploadPreparing(videoId);
                UploadInfoResult infoResult = getFileUploadInfo(video);
                
                int resultCode = infoResult.getResult_code();
                String shareUrl = getShareUrl(video);
                if (resultCode == 1061) {
                    mShareManager.onUploadPrepared(videoId, shareUrl);
                    mShareManager.onUploadCompleted(videoId);
                } else if(resultCode == 1){  
                    mShareManager.onUploadPrepared(videoId, shareUrl);
                    UploadConfig uploadConfig = new UploadConfig();
                    uploadConfig.uploadSwitch = infoResult.useQiniu();
                    uploadConfig.token = infoResult.getQiniuToken();
                    
                    if (!mShareManager.isUploading(videoId)) {
                        ArrayList<String> uploadChunks = infoResult.getChunks();
                        mShareManager.onUploadStarted(video.getVideoId());
                        
                        // 根据switch开关决定是否用qiniu分切上传
                        BaseUploadTask task = createUploadTask(video, uploadChunks, uploadConfig);
                        // The task goes into the map before startUpload runs, so it is there for
                        // the whole upload.
                        mShareManager.getUploadTaskMaps().put(videoId, task);
                        task.startUpload();
                    }
                } else {//failed
                    mShareManager.onUploadFailed(videoId, resultCode, "SHARE_FAILED_UNKNOWN[result_code = " + resultCode +"]");
                }
            }
        }
    }

    public void pausePublishVideo() {
    }
    
    /**
     * Create an upload task according to uploadSwitch:
     * 0 -> YoushixiuTask, otherwise -> QiNiuTask (using the qiniu token).
     * 
     * @param video
     * @param uploadChunks indices of chunks already uploaded
     * @param uploadConfig
     * @return
     */
    private BaseUploadTask createUploadTask(Video video, List<String> uploadChunks,
            UploadConfig uploadConfig) {
        // Chunk strings are parsed as decimal integers; a null list gives YoushixiuTask an empty
        // list, which it treats as nothing uploaded.
        BaseUploadTask task = null;
        if (uploadConfig.uploadSwitch == 0) {
            List<Integer> chunks = new ArrayList<Integer>();
            if (uploadChunks != null) {
                for (String chunk : uploadChunks) {
                    chunks.add(Integer.parseInt(chunk));
                }
            }
            task = new YoushixiuTask(mShareManager, video, chunks);
        } else {
            task = new QiNiuTask(mShareManager, video, uploadConfig.token);
        }
        return task;
    }
    
    /**
     * Posts a UTF-8 form describing the file and its owner to get_chunk and parses a 200 reply
     * into an UploadInfoResult. Any exception gives result code -1, and any other status gives a
     * fresh UploadInfoResult with that class's default code.
     */
    private UploadInfoResult getFileUploadInfo(Video video) {
        String url = Constants.API_HOST+"/video/get_chunk";
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        File f = new File(video.getVideoUrl());
        // File.length returns 0 for a missing file, so the size and chunk count sent are then 0.
        long size = f.length();
        String md5Key = video.getVideoId();
        
        HttpUtils.addCommonParams(mContext, params);
        params.add(new BasicNameValuePair("name", f.getName()));
        params.add(new BasicNameValuePair("size", String.valueOf(size)));
        params.add(new BasicNameValuePair("chunks", String.valueOf(getTotalPartsCount(size))));
        Authorizer authorizer = Authorizer.getInstance(RecPlay.context);
        Authorizer.User user = authorizer.getUser();
        // uid is sent as 0 when no user is signed in.
        int uid = 0;
        if (user != null)
        	uid = user.getUid();
        params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
        
        String title = video.getVideoTitle();
        String desc = video.getVideoDesc();
        // A null title or description is sent as an empty value.
        params.add(new BasicNameValuePair("title", title == null ? "" : title));
        params.add(new BasicNameValuePair("content", desc == null ? "" : desc));
        params.add(new BasicNameValuePair("md5key", md5Key));
        
        // Metadata is sent as a JSON array when any exists for this video, and as an empty string
        // otherwise.
        List<Metadata> list = MetadataMap.getMap(RecPlay.PACKAGE_NAME).get(md5Key);
        String metaValue = "";
        if(list != null && list.size() > 0) {
            Gson gson = new Gson();
            metaValue = gson.toJson(list);
        }
        params.add(new BasicNameValuePair("metadata", metaValue));
        
        int gameId = PreferencesUtils.getGameId(mContext, md5Key);
        // cid is sent only for a positive game id.
        if (gameId > 0) {
        	params.add(new BasicNameValuePair("cid", String.valueOf(gameId)));
        }
        
        final HttpPost post = new HttpPost(url);
        try {
            HttpUtils.setHeaders(post, null);
            UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params,
                    "UTF-8");
            post.setEntity(uefe);
            HttpResponse httpResponse = HttpUtils.getHttpClient().execute(post);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return HttpUtils.fromResponse(httpResponse, UploadInfoResult.class);
            } else if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent(); // hands the connection back to the pool
            }
        } catch (Exception e) {
            LogUtils.w("get_chunk failed = \n" + LogUtils.getStackTraceString(e));
            UploadInfoResult uploadInfoResult = new UploadInfoResult();
            uploadInfoResult.setResult_code(-1);
            return uploadInfoResult;
        }
        
        return new UploadInfoResult();

    }
    
    private String getShareUrl(Video video) {
        return Constants.SHARE_HOST + "/video/play/" + video.getVideoId();
    }

    /**
     * Ceiling division by Conf.CHUNK_SIZE; for example, a size of 2.5 chunks gives 3. It matches
     * the number of blocks YoushixiuTask sends, because that task uses Conf.CHUNK_SIZE as its
     * block size.
     */
    private int getTotalPartsCount(long fileSize) {

        return (int) ((fileSize + Conf.CHUNK_SIZE - 1) / Conf.CHUNK_SIZE);
    }
}
