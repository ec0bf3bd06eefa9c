/*
 * Uploads a video to Qiniu in resumable blocks and keeps a per-video file of finished blocks so
 * that a new task for the same video can skip them. The constructor loads that file into
 * uploadedBlocks, which UploadTask reads through getFromUploadedBlocks. The overridden URL and
 * header methods supply the mkblk and bput endpoints and the UpToken header. The callback appends
 * each finished block to the file. When every block has succeeded, it posts mkfile to join the
 * block contexts, deletes the file and reports the hash and persistentId to the app's API server.
 */
package com.ZaldaTo.rec.test;

import android.os.Environment;

import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.http.QnResult;
import com.ZaldaTo.rec.utils.AndroidUtils;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.google.gson.Gson;
import com.qiniu.auth.Authorizer;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask.Block;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.Http;
import com.qiniu.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class QiNiuTask extends UploadTask {
    /**
     * Stores one line per finished block (index, ctx, length, host) in a file named by the video
     * id under youshixiu/._qn_upload_cache on external storage.
     */
    static class MyFileBlockRecord {
        private static String separator = ",";
        private File file;
        private String id;

        public MyFileBlockRecord(String id) {
            this.id = id;
            initDir();
        }

        private Block fromCsv(String lineString){
            String[] blkArray = lineString.split(separator);
            Block block = null;
            // Lines with fewer than four fields yield null and are dropped by load. One case is
            // the blank first line that serialize leaves: "" splits to one field.
            if (blkArray.length >= 4) {
                try {
                    block = new Block(Integer.parseInt(blkArray[0]), blkArray[1], Long.parseLong(blkArray[2]), blkArray[3]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return block;
        }

        private void initDir(){
            // mkdirs creates only the cache directory. The per-id file inside it is created later
            // by initFile, on the first serialize.
            file = new File(new File(Environment.getExternalStorageDirectory().getPath() + "/youshixiu/"), "._qn_upload_cache");
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(file, id);
        }

        private void initFile(){
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private String toCsv(Block block) {
            return block.getIdx() + separator + block.getCtx() + separator + block.getLength() + separator + block.getHost();
        }

        public List<Block> load() {
            List<Block> blks = null;
            // Returns null when there is no record file or reading fails; otherwise it returns a
            // list, which may be empty.
            if (file.exists()) {
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    blks = new ArrayList<Block>();
                    fileReader = new FileReader(file);
                    bufferedReader = new BufferedReader(fileReader);
                    String lineString;
                    while ((lineString = bufferedReader.readLine()) != null) {
                        Block block = fromCsv(lineString);
                        if (block != null)blks.add(block);
                        LogUtils.d("File Load",lineString);
                    }
                } catch (Exception e) {
                    blks = null;
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null){
                        try {bufferedReader.close();} catch (Exception e){}
                    }
                    if (fileReader != null){
                        try {fileReader.close();} catch (Exception e){}
                    }
                }
            }
            return blks;
        }

        public void remove() {
            if (file!=null && file.isFile()){
                file.delete();
            }
        }

        public void serialize(Block block) {
            initFile();
            String csvString = toCsv(block);
            BufferedWriter bufferedWriter = null;
            try {
                // Opens in append mode, so each finished block adds a line and earlier lines are
                // kept.
                bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                // The line break is written before the record, which separates records and leaves
                // one blank line at the top of a new file.
                bufferedWriter.newLine();
                bufferedWriter.write(csvString);
                LogUtils.d("File Write",csvString);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedWriter!=null){
                    try {bufferedWriter.close();} catch (Exception e){}
                }
            }
        }
    }

    private String mVideoId;
    private Authorizer auth = null;
    /**
     * Base host for every mkblk request; it starts at Conf.UP_HOST.
     */
    private volatile String originHost = Conf.UP_HOST;

    @Override
    protected String getBlkUrl(ChunkUploadCallRet ret) {
        // Continues a block from the previous chunk's result, e.g. host/bput/<ctx>/<offset>; a
        // null result gives a null URL.
        return ret!=null?ret.getHost() + "/bput/" + ret.getCtx() + "/" + ret.getOffset():null;
    }

    @Override
    protected Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "UpToken " + auth.getUploadToken());
        return header;
    }

    @Override
    protected String getMkblkUrl(long blockSize) {
        // For example, a block size of 4194304 gives originHost/mkblk/4194304.
        return originHost + "/mkblk/" + blockSize;
    }

    private PutExtra extra;
    private MyFileBlockRecord mBlockRecord;
    private List<Block> uploadedBlocks;

    public QiNiuTask(ShareManager shareManager, Video shareFile, String upToken) {
        super(shareManager, shareFile);
        auth = new Authorizer();
        auth.setUploadToken(upToken);
        mVideoId = shareFile.getVideoId();

        extra = new PutExtra();
        extra.params = new HashMap<String, String>();
        // Only keys starting with "x:" are copied into the mkfile URL by buildMkfileUrl, each with
        // a base64 value.
        extra.params.put("x:a", "bb");

        mBlockRecord = new MyFileBlockRecord(mVideoId);

        // callback is set by a field initializer, and those run before the constructor body, so it
        // is already assigned here even though it is declared further down.
        setCallback(callback);

        List<Block> blks = mBlockRecord.load();
        if (blks != null) {
            String logString = "blks.size(): " + blks.size() + " ==> ";
            for (Block b : blks) {
                logString += b.getIdx() + ", ";
            }
            logString += "\r\n";
            LogUtils.d("startUpload pre =" + logString);
            // uploadedBlocks is kept only when a record file existed; otherwise it stays null and
            // getFromUploadedBlocks finds nothing.
            uploadedBlocks = blks;
        }
    }

    @Override
    protected Block getFromUploadedBlocks(int idx) {
        if (uploadedBlocks != null) {
            // Linear search by block index. If an index was appended twice, the earliest line
            // wins.
            for (Block block : uploadedBlocks) {
                if (idx == block.getIdx()) {
                    return block;
                }
            }
        }
        return null;
    }

    protected final CallBack callback = new SimpleCallback() {

        @Override
        public void onProcess(long current, long total) {
            super.onProcess(current, total);
        }

        @Override
        public void onFailure(CallRet ret) { super.onFailure(ret); }

        @Override
        public void onSuccess(UploadCallRet ret) {
            // mkfile runs synchronously inside the success callback, using the block contexts
            // gathered by the base class.
            CallRet mkfileRet = mkfile();
            LogUtils.d("mkfile ret = " + (mkfileRet==null?null:mkfileRet.toString()));
            // A null result, an OK status or status 614 takes the success path. Any other status
            // reports failure with code 0 and keeps the block record, so finished blocks remain
            // recorded.
            if (mkfileRet == null || mkfileRet.isOk() || mkfileRet.getStatusCode()==614) {
                if (mBlockRecord != null) {
                    // The record goes before the server is notified, so a later task for this id
                    // starts without stale blocks.
                    mBlockRecord.remove();
                }
                QnResult qnResult = new Gson().fromJson(mkfileRet == null ? null : mkfileRet.getResponse(), QnResult.class);
                notifyServer(mShareFile, qnResult);
                super.onSuccess(ret);
            }else {
                mShareManager.onUploadFailed(mVideoId, 0, ret==null?"":ret.toString());
            }
        }

        @Override
        public void onBlockSuccess(Block block) {
            if (mBlockRecord != null) {
                // The block is written to disk before the base class moves on, so a crash after
                // this point still finds it on reload.
                mBlockRecord.serialize(block);
            }
            super.onBlockSuccess(block);
        }

        private CallRet mkfile(){
            List<Block> blks = mExistsBlocks;
            String ctx = mkCtx(blks);
            // The host of the last block in the list is where mkfile is sent.
            String host = blks.get(blks.size() - 1).getHost();
            // With retryTimes starting at CHUNK_TRY_TIMES + 1, at most CHUNK_TRY_TIMES + 2
            // requests are made. For example, 2 gives retryTimes 3 and up to four posts.
            return mkfile(ctx, host, Conf.CHUNK_TRY_TIMES + 1);
        }

        private CallRet mkfile(String ctx, String host, int retryTimes) {
            CallRet callRet;
            try {
                HttpPost post = Util.newPost(buildMkfileUrl(host));
                setHeaders(post);
                post.setEntity(new StringEntity(ctx));
                HttpClient httpClient = Http.getHttpClient();
                HttpResponse response = httpClient.execute(post);
                callRet = Util.handleResult(response);
                int statusCode = callRet.getStatusCode();
                // Retries recursively on 5xx other than 579 and on 400 while retries remain. The
                // last attempt's result is what is returned.
                if (statusCode!=579 && statusCode / 100 == 5 && retryTimes > 0) {
                    callRet = mkfile(ctx, host, retryTimes - 1);
                }else if (statusCode == 400 && retryTimes > 0){
                    callRet = mkfile(ctx, host, retryTimes -1 );
                }
            } catch (Exception e) {
                // Exceptions are retried the same way. Once retries run out, the exception is
                // wrapped in a RuntimeException that leaves onSuccess.
                if (retryTimes > 0) {
                    callRet = mkfile(ctx, host, retryTimes - 1);
                }else {
                    throw new RuntimeException(e);
                }
            }
            return callRet;
        }

        private String mkCtx(List<Block> blks) {
            StringBuffer ctx = new StringBuffer();
            for (Block b : blks) {
                // Each ctx is prefixed with a comma and substring(1) drops the first one, e.g.
                // blocks a and b give ",a,b" then "a,b", in list order.
                ctx.append(",").append(b.getCtx());
            }
            return ctx.substring(1);
        }

        private String buildMkfileUrl(String host) {
            // Builds host/mkfile/<fileSize>/key/<base64 id>, then the optional mimeType and x:
            // segments.
            StringBuilder url = new StringBuilder(String.valueOf(host)).append("/mkfile/").append(mFileSize);
            if (mVideoId != null) {
                url.append("/key/").append(Util.urlsafeBase64(mVideoId));
            }
            // mimeType is appended only when it is non-blank.
            if (extra.mimeType != null && extra.mimeType.trim().length() != 0) {
                url.append("/mimeType/").append(Util.urlsafeBase64(extra.mimeType));
            }
            if (extra.params != null) {
                for (Map.Entry<String, String> entry : extra.params.entrySet()) {
                    String keyString = entry.getKey();
                    if (keyString.startsWith("x:")) {
                        url.append("/").append(keyString).append("/").append(Util.urlsafeBase64(entry.getValue()));
                    }
                }
            }
            return url.toString();
        }
        // Posts a multipart form with the common params to API_HOST/video/save_qiniu_data/. The
        // form carries the video id as md5key and key, the media duration, and the hash and
        // persistentId from the mkfile response.
        protected void notifyServer(Video shareFile, QnResult qnResult) {
            try {
                String duration = AndroidUtils.getMediaDuration(mShareFile.getVideoUrl());
                MultipartEntity reqEntity = new MultipartEntity();
                HttpUtils.addCommonParams(RecPlay.context, reqEntity);
                reqEntity.addPart("md5key", new StringBody(mVideoId));
                reqEntity.addPart("hash", new StringBody(qnResult.getHash()));
                reqEntity.addPart("key", new StringBody(mVideoId));
                reqEntity.addPart("duration", new StringBody(duration));
                reqEntity.addPart("persistentId", new StringBody(qnResult.getPersistentId()));
                HttpPost post = new HttpPost(Constants.API_HOST + "/video/save_qiniu_data/");
                post.setEntity(reqEntity);
                HttpResponse response = HttpUtils.getHttpClient().execute(post);
                // Only the status is logged; the response is not otherwise checked.
                LogUtils.d( " statusCode = "+ response.getStatusLine().getStatusCode());
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent(); // hands the connection back to the pool
                }
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
            } catch (ClientProtocolException e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
            } catch (IOException e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
            }catch (Exception e){
                LogUtils.e(LogUtils.getStackTraceString(e));
            }
        }
    };
}
