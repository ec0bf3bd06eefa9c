/*
 * Uploads a video to the app's own API as a series of chunk-sized blocks, each sent as one
 * multipart POST to upload_to_location. Setting the block size to the chunk size and giving no
 * mkblk URL makes every block exactly one chunk in UploadTask.uploadChunk. Chunk indices the
 * server already holds become placeholder blocks, which initBlocks counts as done and does not
 * send. Instead of checking a CRC, validateCrc32 reads the JSON reply's success flag, so a failed
 * reply with an OK HTTP status goes through the resend path.
 */
package com.ZaldaTo.rec.test;

import android.text.TextUtils;

import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.http.Result;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.google.gson.Gson;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.ChunkUploadCallRet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class YoushixiuTask extends UploadTask {
	private String key;
	private File mVideoFile;
	private List<SliceUploadTask.Block> uploadedBlocks;

	public YoushixiuTask(ShareManager shareManager, Video shareFile,
			List<Integer> chunks) {
        super(shareManager, shareFile);

        mVideoFile = new File(mShareFile.getVideoUrl());
        key = shareFile.getVideoId();
		if (chunks != null && !chunks.isEmpty()) {
			uploadedBlocks = new ArrayList<SliceUploadTask.Block>();
			for (Integer blkId : chunks) {
				// Placeholder holding only the index, which getFromUploadedBlocks matches on.
				uploadedBlocks.add(new SliceUploadTask.Block(blkId, null, 0, null));
			}
		}
		// Set after super(), which used the base block size; getTotalBlkCount reads mBlockSize
		// later, so block counts use this size.
		mBlockSize = mChunkSize;
	}
	
	protected HttpEntity buildHttpEntity(int blockIndex, byte[] data) throws IOException {
		MultipartEntity httpEntity = new MultipartEntity();
		String newName = mShareFile.getVideoNewName();
		String name = TextUtils.isEmpty(newName) ? mShareFile.getVideoName() : newName;
		HttpUtils.addCommonParams(RecPlay.context, httpEntity);
		httpEntity.addPart("name", new StringBody(name));
		long fileSize = mVideoFile.length();
		httpEntity.addPart("size", new StringBody(String.valueOf(fileSize)));
		httpEntity.addPart("md5key", new StringBody(mShareFile.getVideoId()));

		// Index -1 marks a mkblk body, which here gets only the common fields. For chunks, the
		// index sent is the chunkIndex that uploadChunk passes, and chunks is the same ceiling
		// count as UploadTaskThread.getTotalPartsCount.
		if (blockIndex >= 0) {
			int chunkNum = (int)((fileSize + Conf.CHUNK_SIZE - 1)/Conf.CHUNK_SIZE);
			httpEntity.addPart(
					"chunks",
					new StringBody(String.valueOf(chunkNum)));
			httpEntity.addPart("chunk",
					new StringBody(String.valueOf(blockIndex)));
			if (data != null) {
				httpEntity.addPart("file", new ByteArrayBody(data, "file"));
			}
		}
		return httpEntity;
	}
	
	protected String getBlkUrl(ChunkUploadCallRet last) {
		return Constants.API_HOST + "/video/upload_to_location";
	}

	
	protected SliceUploadTask.Block getFromUploadedBlocks(int blockIndex) {
		if (uploadedBlocks != null) {
			for (SliceUploadTask.Block block : uploadedBlocks) {
				if (blockIndex == block.getIdx()) {
					return block;
				}
			}
		}
		return null;
	}
	
	protected String getMkblkUrl(long blockSize) {
		return null;
	}
	
	protected boolean validateCrc32(ChunkUploadCallRet ret, long crc32) {
		boolean result = true;
		if (ret.isOk()) {
			String jsonString = ret.getResponse();
			Gson gson = new Gson();
			Result serverResult = gson.fromJson(jsonString, Result.class);
			result = serverResult.isSuccess();
		} else {
			result = ret.isOk();
		}
		return result;
	}
	
}
