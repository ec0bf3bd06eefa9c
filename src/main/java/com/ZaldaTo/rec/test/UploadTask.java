/*
 * Uploads one video file in fixed-size blocks over HTTP POST, sending each block as one or more
 * chunks and reporting progress, pause, failure and completion to the ShareManager through a
 * CallBack. startUpload starts the flow: initBlocks splits the file, counts the blocks that
 * getFromUploadedBlocks already knows as done and queues the rest, then runTask sends the queued
 * blocks one at a time on the calling thread. Each block passes through uploadNextBlock,
 * uploadBlock, upBlock and uploadChunk down to upload, which builds the request from the
 * overridable getBlkUrl, getMkblkUrl, getHeader and buildHttpEntity hooks and resends through
 * checkAndRetryUpload. Seeks and reads on the shared stream originIsa, and changes to the progress
 * total, happen under lock, and cancel only sets a flag that these loops poll.
 */
package com.ZaldaTo.rec.test;

import android.text.TextUtils;

import com.ZaldaTo.rec.ShareManager;
import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.share.BaseUploadTask;
import com.ZaldaTo.rec.utils.LogUtils;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.Crc32;
import com.qiniu.utils.Http;
import com.qiniu.utils.InputStreamAt;
import com.qiniu.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class UploadTask extends BaseUploadTask {
	private static final int MAX_UPLOAD_THREADS = 5;
	private static final boolean IS_SINGLE_THREAD = true;
	/**
	 * Bytes counted as uploaded so far, including blocks skipped as already done; only addUpLength
	 * changes it.
	 */
	private volatile long uploadLength = 0;
	protected volatile HttpPost post;
	private volatile boolean mCancel;
	private CallBack callback;
	protected int mBlockSize;
	protected int mChunkSize;

	/**
	 * Indices of blocks still to send, filled in ascending order by initBlocks and drained by
	 * uploadNextBlock.
	 */
	private Queue<Integer> mUploadBlockQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Blocks counted as done: the already-uploaded ones from initBlocks plus each block the
	 * default callback receives in onBlockSuccess; runTask compares its size with getTotalBlkCount
	 * to decide on success.
	 */
	protected final List<SliceUploadTask.Block> mExistsBlocks;
	private Object lock = new Object();
	/**
	 * Maps a block index to the bytes counted for it in the current try, so upBlock can subtract
	 * them if that try fails; onBlockSuccess removes the entry.
	 */
	private final HashMap<Integer, Long> mUploadingBlocks;
	private InputStreamAt originIsa;
	protected long mFileSize;
	/**
	 * Index passed to upload for each chunk after the mkblk step; initBlocks sets it to the first
	 * queued block and uploadChunk adds one for each chunk that succeeds.
	 */
	private int chunkIndex = 0;

	/**
	 * Credits the bytes to the block's current try only while upBlock is tracking that block, and
	 * always to the overall progress.
	 */
	private void addContentLength(int blockIndex, int length) {
		if (mUploadingBlocks.containsKey(blockIndex)) {
			long contentLength = mUploadingBlocks.get(blockIndex);
			mUploadingBlocks.put(blockIndex, contentLength + length);
		}
		addUpLength(length);
	}

	/**
	 * length may be negative, to take back the progress of a failed block. The reported value is
	 * read after the lock is released.
	 */
	private void addUpLength(long length) {
		synchronized (lock) {
			this.uploadLength = uploadLength + length;
		}
		callback.onProcess(this.uploadLength, this.mFileSize);
	}

	/**
	 * Given the reply to one POST, decides whether to send the same chunk again: an OK reply that
	 * fails validateCrc32 is resent, and so is a failed reply that needPutRetry accepts, each
	 * resend with one fewer retry. Because upload calls back here, a start of retryTimes = 2
	 * allows at most three POSTs for the chunk. With no retries left, a validation failure becomes
	 * status 0 and any other failure is returned unchanged.
	 */
	private ChunkUploadCallRet checkAndRetryUpload(int blockIndex, String url,
			byte[] chunk, int retryTimes, ChunkUploadCallRet callRetCtx)
			throws IOException {

		ChunkUploadCallRet ret = callRetCtx;
		if (ret.isOk()) {
			long crc = Crc32.calc(chunk);
			if (!validateCrc32(callRetCtx, crc)) {
				if (retryTimes > 0) {
					ret = upload(blockIndex, url, chunk, retryTimes - 1);
				} else {
					ret = new ChunkUploadCallRet(0, "",
                            "local's crc32 do not match.");

				}
			}
		} else if (retryTimes > 0 && needPutRetry(callRetCtx)) {

			ret = upload(blockIndex, url, chunk, retryTimes - 1);
		}

		return ret;
	}

	private void initBlocks() throws IOException {
		int blkCount = getTotalBlkCount();
		for (int i = 0; i < blkCount; i++) {
			// Every block is full size except possibly the last; with a 10485760-byte file and
			// 4194304-byte blocks, blocks 0 and 1 are 4194304 bytes and block 2 is 2097152.
			int size = (int) Math.min(mBlockSize, mFileSize - (mBlockSize * i));
			SliceUploadTask.Block b = getFromUploadedBlocks(i);
			if (b != null) {
				synchronized (lock) {
					mExistsBlocks.add(b);
				}
				// Known blocks count toward progress at their full size before anything is sent.
				addUpLength(size);
			} else {
				mUploadBlockQueue.offer(i);
			}
		}

		// Number of blocks runTask must send; zero means every block was already known.
		int needUploadBlockCounts = blkCount - mExistsBlocks.size();
		LogUtils.i("UploadBlockQueue = " + mUploadBlockQueue
				+ ", needUploadBlockCounts = " + needUploadBlockCounts);
		if (needUploadBlockCounts != 0) {
			// The lowest queued block index, since initBlocks queues indices in ascending order.
			chunkIndex = mUploadBlockQueue.peek();
			int maxThreads = (IS_SINGLE_THREAD) ? 1 : Math.min(
					MAX_UPLOAD_THREADS, needUploadBlockCounts);
			LogUtils.i("QN maxThreads = " + maxThreads);
			
			// Blocks are sent one after another on this thread, so startUpload returns only after
			// the upload finishes, fails or pauses.
			runTask();
		} else {
			// Nothing is left to send, so success is reported without a server reply.
			callback.onSuccess(null);
		}
	}

	/**
	 * Resending is allowed for status 406, 996 and any code from 500 to 599, which integer
	 * division by 100 maps to 5.
	 */
	private boolean needPutRetry(ChunkUploadCallRet ret) {
		return ret.getStatusCode() == 406 || ret.getStatusCode() == 996
				|| ret.getStatusCode() / 100 == 5;
	}

	/**
	 * Sends one whole block through uploadChunk after resetting that block's counted bytes. If the
	 * try fails, the bytes it counted are taken back from the progress; only status 701 leads to a
	 * fresh read of the block and another try, at most retryTimes more times.
	 */
	private ChunkUploadCallRet upBlock(int blockIndex, int blockSize,
			InputStreamAt.Input input, int retryTimes) throws IOException {

		mUploadingBlocks.put(blockIndex, 0L); // what this try of the block has counted so far
		ChunkUploadCallRet callRet = uploadChunk(blockIndex, input, blockSize);
		if (!callRet.isOk()) {
			if (mUploadingBlocks.containsKey(blockIndex)) {
				long contentLength = mUploadingBlocks.get(blockIndex);
				addUpLength(-contentLength);
			}
			if (callRet.getStatusCode() == 701 && retryTimes > 0) {
				synchronized (lock) { // the block is sent again from its first byte
					originIsa.setOffset(mBlockSize * blockIndex);
					input = originIsa.readNext(blockSize);
				}
				callRet = upBlock(blockIndex, blockSize, input, retryTimes - 1);
			}
		}
		return callRet;

	}

	/**
	 * Calls upBlock with Conf.CHUNK_TRY_TIMES retries and, on success, reports the block with the
	 * context and host from the last chunk reply so the callback can record it.
	 */
	private CallRet uploadBlock(InputStreamAt.Input input, int blockIndex,
			int blockSize) throws IOException {

		ChunkUploadCallRet ret = upBlock(blockIndex, blockSize, input,
				Conf.CHUNK_TRY_TIMES);
		if (ret.isOk()) {
			SliceUploadTask.Block block = new SliceUploadTask.Block(blockIndex, ret.getCtx(),
					blockSize, ret.getHost());
			callback.onBlockSuccess(block);

		}
		return ret;
	}

	/**
	 * Returns null when the stream is closed or the queue is empty, which runTask takes as the end
	 * of its loop.
	 */
	private CallRet uploadNextBlock() throws IOException {
		CallRet callRet = null;
		if (originIsa != null) {
			Integer i = mUploadBlockQueue.poll();
			if (i != null) {

				int blockSize = (int) Math.min(mBlockSize, mFileSize
						- (mBlockSize * i));
				InputStreamAt.Input input;
				// originIsa is one shared stream, so the seek and the read must stay paired.
				synchronized (lock) {
					originIsa.setOffset(mBlockSize * i);
					input = originIsa.readNext(blockSize);
				}
				callRet = uploadBlock(input, i, blockSize);

			}
		}

		return callRet;
	}

	/**
	 * Sends a follow-on chunk to the URL that getBlkUrl derives from the previous reply.
	 */
	private ChunkUploadCallRet uploadChunk(int blockIndex,
			ChunkUploadCallRet last, byte[] data) {
		String url = getBlkUrl(last);
		return upload(blockIndex, url, data, Conf.CHUNK_TRY_TIMES);
	}

	private ChunkUploadCallRet uploadMkblk(String url, long blockSize,
			byte[] data) {
		return uploadMkblk(url, blockSize, data, Conf.CHUNK_TRY_TIMES);
	}

	/**
	 * Passes -1 as the index so buildHttpEntity can tell a mkblk body from a chunk body.
	 */
	private ChunkUploadCallRet uploadMkblk(String url, long blockSize,
			byte[] data, int retryTimes) {

		return upload(-1, url, data, retryTimes);

	}

	protected UploadTask(ShareManager shareManager, Video video) {
		super(shareManager, video);
		mBlockSize = 4194304;
		mChunkSize = Conf.CHUNK_SIZE;
		uploadLength = 0;
		mUploadBlockQueue = new LinkedBlockingQueue<Integer>();
		lock = new Object();
		mExistsBlocks = new ArrayList<SliceUploadTask.Block>();
		mUploadingBlocks = new HashMap<Integer, Long>();
		callback = new SimpleCallback();
		// If the file cannot be opened, originIsa stays null and startUpload reports failure -2.
		try {
			originIsa = InputStreamAt.fromFile(new File(mShareFile.getVideoUrl()));
			mFileSize = originIsa.length();
		} catch (FileNotFoundException e) {
			mFileSize = 0;
		}
	}

	protected HttpEntity buildHttpEntity(int blockIndex, byte[] data)
			throws IOException {
		return new ByteArrayEntity(data);
	}

	public void cancel() {
		this.mCancel = true;

	}

	protected String getBlkUrl(ChunkUploadCallRet last) {
		return "";
	}

	protected SliceUploadTask.Block getFromUploadedBlocks(int blockIndex) {
		return null;
	}

	protected Map<String, String> getHeader() {
		return null;
	}

	protected String getMkblkUrl(long blockSize) {
		return "";
	}

	/**
	 * Ceiling division: (10485760 + 4194304 - 1) / 4194304 = 3 blocks, and an empty file gives 0.
	 */
	protected int getTotalBlkCount() {

		return (int) ((mFileSize + mBlockSize - 1) / mBlockSize);
	}

	

	public boolean isCancelled() {
		return this.mCancel;
	}

	/**
	 * Sends queued blocks until the queue empties, a block fails, reading throws or the cancel
	 * flag is seen; a pause seen between blocks is reported here. Afterwards success is reported
	 * only if every block is counted as done.
	 */
	public void runTask() {
		while (true) {
			if (isCancelled()) {
				mShareManager.onUploadPaused(mShareFile.getVideoId());
				break;
			}
			try {
				CallRet ret = uploadNextBlock();
				if (ret == null) {
					break;
				}

				if (ret.isOk()) {
					LogUtils.d("uploadBlock ret = " + ret.toString());
				} else {
					LogUtils.d("uploadBlock ret = " + ret.toString());
					callback.onFailure(ret);
					break;
				}
			} catch (IOException e) {
				LogUtils.w(LogUtils.getStackTraceString(e));
				callback.onFailure(new ChunkUploadCallRet(0, e)); // the block could not be read
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// The count only reaches the total when the callback has added each sent block to
		// mExistsBlocks.
		if (mExistsBlocks.size() == getTotalBlkCount()
				&& getTotalBlkCount() > 0) {
			callback.onSuccess(null);
		} else if (originIsa != null) { // a pause or failure: a resume opens the file again
			originIsa.close();
			originIsa = null;
		}
	}

	/**
	 * A replacement callback also takes over SimpleCallback's bookkeeping of mExistsBlocks and
	 * mUploadingBlocks, which runTask's success check and upBlock's progress rollback read.
	 */
	public void setCallback(CallBack callback) {
		this.callback = callback;
	}

	/**
	 * Copies every header from getHeader onto the request; the base class returns null, so no
	 * headers are added.
	 */
	protected void setHeaders(HttpPost post) {
		Map<String, String> headers = getHeader();
		if (headers != null && !headers.isEmpty()) {
			for (String key : headers.keySet()) {
				String value = headers.get(key);
				post.setHeader(key, value);
			}
		}

	}

	@Override
    public void startUpload() {
		// Code -2 means the constructor could not open the file.
		if (originIsa == null) {
            mShareManager.onUploadFailed(mShareFile.getVideoId(), -2, "orginIsa is null");
        } else {
            try {
                initBlocks();
            } catch (IOException e) {
                mShareManager.onUploadFailed(mShareFile.getVideoId(), -1, "IO 异常");
            }
        }

	}
	
	@Override
	public void stopUpload() {
		// cancel only sets a flag; the running upload sees it at the next chunk, POST or block
		// boundary.
		synchronized (this) {
            cancel();
        }
	}

	/**
	 * Sends one POST and returns its result: status -1 means cancelled, -4 means the ShareManager
	 * refused the network, and 0 means an exception while not cancelled. HTTP replies go through
	 * checkAndRetryUpload, which may call back here with fewer retries.
	 */
	protected ChunkUploadCallRet upload(int blockIndex, String url, byte[] data,
			int retryTimes) {

		ChunkUploadCallRet ret;
		try {
			if (isCancelled()) {
				retryTimes = retryTimes - Conf.CHUNK_TRY_TIMES * 2;
				ret = new ChunkUploadCallRet(-1, "", Conf.PROCESS_MSG);
			} else if (!mShareManager.checkNetwork(mShareFile.getVideoId())) {
				ret = new ChunkUploadCallRet(-4, "","SHARE_NETWORK_NOT_ALLOW_UPLOAD");
			} else {
				post = Util.newPost(url);
				setHeaders(post);
								
				HttpEntity httpEntity = buildHttpEntity(blockIndex, data);
				
				post.setEntity(httpEntity);
				HttpResponse httpResponse = Http.getHttpClient().execute(post);
				ChunkUploadCallRet uploadCallRet = new ChunkUploadCallRet(
						Util.handleResult(httpResponse));
				
				ret = checkAndRetryUpload(blockIndex, url, data, retryTimes, uploadCallRet);

			}
		} catch (Exception e) {
			ret = new ChunkUploadCallRet(isCancelled() ? -1 : 0, e);
		}

		return ret;
	}

	/**
	 * Splits one block into chunks read in order from input. If getMkblkUrl gives a URL, the first
	 * chunk opens the block there and the rest go to getBlkUrl in mChunkSize pieces; for example,
	 * a block of 10 with chunk size 4 sends a 4-byte mkblk chunk, then chunkCount = (10 - 4 + 3) /
	 * 4 = 2 pieces of 4 and 2 bytes. Without a mkblk URL, every chunk, including the first, goes
	 * to getBlkUrl.
	 */
	ChunkUploadCallRet uploadChunk(int blockIndex, InputStreamAt.Input input,
			int blockSize) throws IOException {

		ChunkUploadCallRet callRet = null;

		int firstChunkSize = Math.min(blockSize, mChunkSize);
		String url = getMkblkUrl(blockSize);
		if (!TextUtils.isEmpty(url)) {
			callRet = uploadMkblk(url, blockSize, input.readNext(firstChunkSize));
			if (callRet.isOk()) {
				addContentLength(blockIndex, firstChunkSize);
				chunkIndex += 1;
			} else {
				return callRet;
			}			
		} else {
			firstChunkSize = 0;
		}
		if (blockSize > firstChunkSize) {
			int i = 0;
			int chunkCount = (blockSize - firstChunkSize + mChunkSize - 1)
					/ mChunkSize;
			while (i < chunkCount) {
				// Cancel is checked before each chunk, so a pause stops mid-block with status -1.
				if (isCancelled()) {
					callRet = new ChunkUploadCallRet(-1, "",
							Conf.PROCESS_MSG);
					return callRet;
				}
				int chunkSize = Math.min(blockSize - (firstChunkSize + i
						* mChunkSize), mChunkSize);
				callRet = uploadChunk(chunkIndex, callRet,
						input.readNext(chunkSize));
				if (callRet.isOk()) {
					chunkIndex += 1;
					addContentLength(blockIndex, chunkSize);
				} else {
					return callRet;
				}
				++i;
			}
		}

		return callRet;
	}

	protected boolean validateCrc32(ChunkUploadCallRet ret, long crc32) {
		return true;
	}

	/**
	 * Default callback that keeps the block bookkeeping and forwards each event to the
	 * ShareManager for the current video.
	 */
	class SimpleCallback extends CallBack {
		@Override
		public void onBlockSuccess(SliceUploadTask.Block block) {
			super.onBlockSuccess(block);
			mExistsBlocks.add(block);
			Integer blk = block.getIdx();
			LogUtils.d("onBlockSuccess blk = "
					+ blk);
			if (mUploadingBlocks.containsKey(blk)) {
				mUploadingBlocks.remove(blk);
			}

		}

		@Override
		public void onFailure(CallRet ret) {
			String videoId = mShareFile.getVideoId();
			if (isCancelled()) {
				// ret must not be null.
				if (-1 == ret.getStatusCode()) {
					mShareManager.onUploadPaused(videoId);
				} else {
					mShareManager.onUploadFailed(videoId, -1, ret.toString());
				}
	        } else {
	        	if (ret.getStatusCode() == -4) {
	        		mShareManager.onUploadFailed(videoId, -4, ret.toString());
	        	} else {
	        		mShareManager.onUploadFailed(videoId, -1, ret.toString());
	        	}
	        	cancel();
	        }
		}

		@Override
		public void onProcess(long current, long total) {
			if (!isCancelled()) {
				mShareManager.onUploadProgress(mShareFile.getVideoId(), 100.0f * current / total);
			}
		}

		@Override
		public void onSuccess(UploadCallRet ret) {
			// Closing and clearing the stream makes any later uploadNextBlock call return null.
			if (originIsa != null) {
				originIsa.close();
				originIsa = null;
			}
			mShareManager.onUploadCompleted(mShareFile.getVideoId());
		}

	}

}
