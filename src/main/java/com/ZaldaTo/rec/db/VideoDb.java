/*
 * Stores, updates and reads video records in the one SQLite table "video", through the
 * process-wide VideoDbHelper. Each method fetches a database from the helper into the db field,
 * then runs an insert, update, delete or query keyed mostly on video_id, and maps cursor rows into
 * Video objects or string lists. The video_source column splits rows into groups: "0" from
 * insertVideoFromSDCard, "2" from insertVideoFromRecord, and "1" after updateVideoWithRename or
 * updateVideoWithHandRecord. Only source "2" rows are counted by queryVideoWithAutoRecord and
 * pruned by deleteEarliestAutoVideo. A recorded row is first inserted with only its name and path,
 * and updateDbWithRecorded then fills in the rest by matching that name.
 */
package com.ZaldaTo.rec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ZaldaTo.rec.Video;
import com.ZaldaTo.rec.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDb {
	private static final String TAG = VideoDb.class.getSimpleName();
	/**
	 * The same table name is hard-coded in VideoDbHelper.onCreate, so the two must be changed
	 * together.
	 */
	public static final String DATABASE_TABLE = "video";

	public static final String VIDEO_ID = "video_id";
	public static final String VIDEO_NAME = "video_name";
	public static final String VIDEO_PATH = "video_path";
	public static final String VIDEO_ICON_URL = "video_icon_url";
	public static final String VIDEO_CREATE_TIME = "video_create_time";
	public static final String VIDEO_DURATION = "video_duration";
	public static final String VIDEO_SIZE = "video_size";
	public static final String IS_UPLOADING = "is_uploading";
	/**
	 * Each column constant's string must equal the column name spelled in VideoDbHelper.onCreate,
	 * letter for letter, or queries fail with a missing column.
	 */
	public static final String VIDEO_UPLOAD_PROGRESS = "video_upload_pregress";
	public static final String IS_RENAME = "is_rename";
	public static final String VIDEO_NEW_NAME = "video_new_name";
	public static final String VIDEO_TITLE = "video_title";
	public static final String VIDEO_DESC = "video_desc";
	public static final String VIDEO_SHARE_PATH = "video_share_path";
	public static final String VIDEO_STATUS = "video_status";
	public static final String VIDEO_SOURCE = "video_source";


	private VideoDbHelper helper;
	/**
	 * Every method reassigns this from the helper before use, and deleteDbByPath relies on
	 * isExistByPath having set it.
	 */
	private SQLiteDatabase db;

	public VideoDb(Context context) {
		// getInstance hands every VideoDb the same helper while it stays open.
		helper = VideoDbHelper.getInstance(context);
	}

	// 根据path判断
	private boolean isExistByPath(String path) {
		// Returns true as soon as one row matches; the cursor is closed on both return paths.
		db = helper.getReadableDatabase();
		String sql = "select * from " + DATABASE_TABLE + " where " + VIDEO_PATH
				+ "=?";
		Cursor cursor = db.rawQuery(sql, new String[] { path });
		if (cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	public void closeDb() {
		if (helper != null) {
			LogUtils.d(TAG, "closeDb");
			helper.close();
		}
	}

	/**
	 * @description {删除根据id信息}
	 * @param videoId
	 * @return
	 * @返回值 {@link String}
	 */

	public String deleteDb(String videoId) {
		LogUtils.d("test", "deleteDb");
		String iconPath = null;
		// A null or empty id skips the lookup, and the method returns null.
		if (!TextUtils.isEmpty(videoId)) {
			if (isExist(videoId)) {
				db = helper.getReadableDatabase();
				// The icon path is read before the delete, because the row is gone afterwards; the
				// caller gets it back, for example to remove the thumbnail.
				iconPath = queryVideoIconPath(videoId);
				db.delete(DATABASE_TABLE, VIDEO_ID + " = ?",
						new String[] { videoId });
			}
		}
		return iconPath;
	}

	public void deleteDbByPath(String path) {
		if (!TextUtils.isEmpty(path)) {
			// The check also assigns db, which the delete on the next line uses; removing it would
			// leave db unset if no other method ran first.
			if (isExistByPath(path)) {				
				db.delete(DATABASE_TABLE, VIDEO_PATH + " = ?",
						new String[] { path });
			}
		}
	}
	

	/**
	 * Lists paths of every source "2" row, oldest create time first, then deletes the first count
	 * of them. With 5 such rows and count = 2, the two oldest rows are deleted and all 5 paths are
	 * still returned. count <= 0 deletes nothing.
	 */
	public List<String> deleteEarliestAutoVideo(int count) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE+
				" where " + VIDEO_SOURCE + "= ? order by " + VIDEO_CREATE_TIME, new String[]{"2"});
		List<String> videoPaths = new ArrayList<String>();
		while (cursor.moveToNext()) {
			videoPaths.add(cursor.getString(cursor
					.getColumnIndex(VIDEO_PATH)));
		}
		cursor.close();
		LogUtils.d("test", "videoPaths == " + videoPaths.size() + ", x == " + count);
		// Precondition: count must not exceed the number of source "2" rows, or videoPaths.get(i)
		// throws IndexOutOfBoundsException. Deleting by path removes every row with that path,
		// including rows from other sources.
		if (count > 0) {
			for (int i = 0; i < count; i++) {				
				db.delete(DATABASE_TABLE, VIDEO_PATH + " = ?",
						new String[] { videoPaths.get(i) });
			}
		}
		
		return videoPaths;
	}

	public void deleteVideo(Video video) {
		
	}

	/**
	 * @description {查询未上传完成的视频列表}
	 * @return
	 * @返回值 {@link List<Video>}
	 */

	public List<Video> getUnFinishVideoList() {
		db = helper.getReadableDatabase();
		List<Video> videos = new ArrayList<Video>();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
				+ " where " + VIDEO_STATUS
				+ " in ('1','2','3','4','6') Order by " + VIDEO_STATUS
				+ " DESC ", null);
		while (cursor.moveToNext()) {
			Video video = new Video();
			video.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
			video.setVideoName(cursor.getString(cursor
					.getColumnIndex(VIDEO_NAME)));
			video.setVideoIconUrl(cursor.getString(cursor
					.getColumnIndex(VIDEO_ICON_URL)));
			video.setVideoUrl(cursor.getString(cursor
					.getColumnIndex(VIDEO_PATH)));
			video.setVideoDuration(cursor.getLong(cursor
					.getColumnIndex(VIDEO_DURATION)));
			video.setVideoNewName(cursor.getString(cursor
					.getColumnIndex(VIDEO_NEW_NAME)));
			video.setVideoCreateTime(cursor.getLong(cursor
					.getColumnIndex(VIDEO_CREATE_TIME)));
			video.setVideoSize(cursor.getLong(cursor
					.getColumnIndex(VIDEO_SIZE)));
			// The Video's share type carries the raw video_status value.
			video.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));			
			video.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));			
			video.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));			
			video.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));			
			video.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
			videos.add(video);
		}
		cursor.close();
		return videos;
	}

	public VideoDbHelper getVideoDbHelper(Context context) {
		// The constructor always sets helper, so this creates one only if the field was cleared.
		if (null == helper) {

			helper = VideoDbHelper.getInstance(context);
		}
		return helper;
	}

	public void insertVideoFromSDCard(Video video) {
		// SQLiteOpenHelper returns a writable database from getReadableDatabase unless opening for
		// writing fails, which is why inserts and updates can use it.
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(VIDEO_ID, video.getVideoId());
		values.put(VIDEO_NAME, video.getVideoName());
		values.put(VIDEO_PATH, video.getVideoUrl());
		values.put(VIDEO_ICON_URL, video.getVideoIconUrl());
		values.put(VIDEO_CREATE_TIME, video.getVideoCreateTime());
		values.put(VIDEO_DURATION, video.getVideoDuration());
		values.put(VIDEO_SIZE, video.getVideoSize());
		// A new SD card row starts with no upload, zero progress, no rename, empty text fields and
		// source "0".
		values.put(IS_UPLOADING, "0");
		values.put(VIDEO_UPLOAD_PROGRESS, "0");
		values.put(IS_RENAME, "0");
		values.put(VIDEO_NEW_NAME, "");
		values.put(VIDEO_TITLE, "");
		values.put(VIDEO_DESC, "");
		values.put(VIDEO_SHARE_PATH, "");
		values.put(VIDEO_STATUS, video.getShareType());
		values.put(VIDEO_SOURCE, "0");
		// Errors are logged and swallowed, so the caller gets no signal that the row was not
		// added.
		try {
			db.insert(DATABASE_TABLE, null, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
			LogUtils.e(TAG, e.toString());
		}
	}
	public void insertVideoFromRecord(Video video) {
		LogUtils.d("test", "insertVideoFromRecord : video.name == " + video.getVideoName());
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		// The create time stands in as the id until updateDbWithRecorded overwrites it.
		values.put(VIDEO_ID, video.getVideoCreateTime());
		values.put(VIDEO_NAME, video.getVideoName());
		values.put(VIDEO_PATH, video.getVideoUrl());
		values.put(VIDEO_ICON_URL, "");
		// Empty placeholders that updateDbWithRecorded fills in later.
		values.put(VIDEO_CREATE_TIME, "");
		values.put(VIDEO_DURATION, "");
		values.put(VIDEO_SIZE, "");
		values.put(IS_UPLOADING, "0");
		values.put(VIDEO_UPLOAD_PROGRESS, "0");
		values.put(IS_RENAME, "0");
		values.put(VIDEO_NEW_NAME, "");
		values.put(VIDEO_TITLE, "");
		values.put(VIDEO_DESC, "");
		values.put(VIDEO_SHARE_PATH, "");
		values.put(VIDEO_STATUS, "");
		// Source "2" is what deleteEarliestAutoVideo and queryVideoWithAutoRecord select on.
		values.put(VIDEO_SOURCE, "2");
		try {
			db.insert(DATABASE_TABLE, null, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
			LogUtils.e(TAG, e.toString());
		}
	}
	
	public boolean isExist(String videoId) {
		db = helper.getReadableDatabase();
		String sql = "select * from " + DATABASE_TABLE + " where " + VIDEO_ID
				+ "=?";
		Cursor cursor = db.rawQuery(sql, new String[] { videoId });
		// Same existence test as isExistByPath, but on video_id.
		if (cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Returns the video_id of every row, in table order.
	 */
	public List<String> queryMd5() {
		db = helper.getReadableDatabase();
		List<String> md5s = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE, null);
		while (cursor.moveToNext()) {
			md5s.add(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
		}
		cursor.close();
		return md5s;
	}

	/**
	 * @description {获取本地视频列表，limit为0时不限数量}
	 * @param limit
	 * @return
	 * @返回值 {@link List<Video>}
	 */

	public List<Video> queryVideoForNative(int limit) {
		db = helper.getReadableDatabase();
		Cursor cursor = null;
		List<Video> nativeVideos = new ArrayList<Video>();
		// A limit of 0 means no limit; either way rows come newest create time first, with equal
		// times ordered by _id ascending.
		if (limit == 0) { 
			cursor = db.rawQuery("select * from " + DATABASE_TABLE
					+ " order by " + VIDEO_CREATE_TIME + " DESC " + ",_id ASC", null);
		} else {
			cursor = db.rawQuery("select * from " + DATABASE_TABLE
					+ " order by " + VIDEO_CREATE_TIME + " DESC " + ",_id ASC limit "
					+ limit, null);
		}
		while (cursor.moveToNext()) {
			Video video = new Video();
			video.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
			video.setVideoName(cursor.getString(cursor
					.getColumnIndex(VIDEO_NAME)));
			video.setVideoIconUrl(cursor.getString(cursor
					.getColumnIndex(VIDEO_ICON_URL)));
			video.setVideoUrl(cursor.getString(cursor
					.getColumnIndex(VIDEO_PATH)));
			video.setVideoDuration(cursor.getLong(cursor
					.getColumnIndex(VIDEO_DURATION)));
			video.setVideoNewName(cursor.getString(cursor
					.getColumnIndex(VIDEO_NEW_NAME)));
			video.setVideoCreateTime(cursor.getLong(cursor
					.getColumnIndex(VIDEO_CREATE_TIME)));
			video.setVideoSize(cursor.getLong(cursor
					.getColumnIndex(VIDEO_SIZE)));
			video.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));
			video.setShareType(cursor.getInt(cursor.getColumnIndex(VIDEO_STATUS)));
			// Tag "progress" lets per-row upload progress be filtered in the log.
			LogUtils.d("progress", " video progress == " + video.getUploadProgress());
			nativeVideos.add(video);
		}
		cursor.close();
		return nativeVideos;
	}
	/**
	 * @description {根据id, 查询视频缩略图路径}
	 * @param videoId
	 * @return
	 * @返回值 {@link String}
	 */

	public String queryVideoIconPath(String videoId) {
		LogUtils.d("test", "queryVideoIconPath");
		db = helper.getReadableDatabase();
		String iconPath = null;
		
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
				+ " where " + VIDEO_ID + "= ?", new String[]{videoId});
		// If several rows share the id, the last one read wins; with none, null is returned.
		while (cursor.moveToNext()) {
			iconPath = cursor.getString(cursor
					.getColumnIndex(VIDEO_ICON_URL));
		}
		LogUtils.d("test", "path == " + iconPath);

		cursor.close();
		return iconPath;
	}
	

	/**
	 * @description {查询视频信息}
	 * @param videoId
	 * @return
	 * @返回值 {@link Video}
	 */

	public Video queryVideoInfo(String videoId) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
				+ " where " + VIDEO_ID + "=?", new String[] { videoId });
		Video video = null;
		// Stays null when no row matches; with duplicate ids, the fields come from the last row.
		while (cursor.moveToNext()) {
			video = new Video();
			video.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
			video.setVideoName(cursor.getString(cursor
					.getColumnIndex(VIDEO_NAME)));
			video.setVideoIconUrl(cursor.getString(cursor
					.getColumnIndex(VIDEO_ICON_URL)));
			video.setVideoUrl(cursor.getString(cursor
					.getColumnIndex(VIDEO_PATH)));
			video.setVideoDuration(cursor.getLong(cursor
					.getColumnIndex(VIDEO_DURATION)));
			video.setVideoNewName(cursor.getString(cursor
					.getColumnIndex(VIDEO_NEW_NAME)));
			video.setVideoCreateTime(cursor.getLong(cursor
					.getColumnIndex(VIDEO_CREATE_TIME)));
			video.setVideoSize(cursor.getLong(cursor
					.getColumnIndex(VIDEO_SIZE)));
			video.setShareType(cursor.getInt(cursor
					.getColumnIndex(VIDEO_STATUS)));
			video.setVideoTitle(cursor.getString(cursor.getColumnIndex(VIDEO_TITLE)));			
			video.setVideoDesc(cursor.getString(cursor.getColumnIndex(VIDEO_DESC)));			
			video.setVideoShareUrl(cursor.getString(cursor.getColumnIndex(VIDEO_SHARE_PATH)));	
			video.setUploadProgress(cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS)));	
		}

		cursor.close();
		return video;
	}

	/**
	 * @description {根据id, 查询视频名称}
	 * @param videoId
	 * @return
	 * @返回值 {@link String}
	 */

	public String queryVideoName(String videoId) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
				+ " where " + VIDEO_ID + "= ?", new String[]{videoId});
		String videoName = null;
		if (cursor.moveToNext()) {
			// is_rename is stored as the text "1", and getInt parses it to 1. Only the first
			// matching row is read; null if none.
			if (cursor.getInt(cursor.getColumnIndex(IS_RENAME)) == 1) {
				videoName = cursor.getString(cursor
						.getColumnIndex(VIDEO_NEW_NAME));
			} else {
				videoName = cursor.getString(cursor
						.getColumnIndex(VIDEO_NAME));
			}
		}
		cursor.close();
		
		return videoName;
	}

	/**
	 * @description {查询用于显示的视频名称，已改名的取新名称}
	 * @return
	 * @返回值 {@link List<String>}
	 */

	public List<String> queryVideoNameForShow() {
		db = helper.getReadableDatabase();
		List<String> videoNames = new ArrayList<String>();
		Cursor cursor = db
				.rawQuery("select * from " + DATABASE_TABLE, null);
		while (cursor.moveToNext()) {
			String videoName = cursor.getString(cursor
					.getColumnIndex(VIDEO_NAME));
			String videoNewName = cursor.getString(cursor
					.getColumnIndex(VIDEO_NEW_NAME));
			// Example: name "a.mp4" with new name "" or "a.mp4" yields "a.mp4"; new name "b.mp4"
			// yields "b.mp4".
			if (TextUtils.isEmpty(videoNewName) || videoNewName.equals(videoName)) {
				videoNames.add(videoName);
			}else{				
				videoNames.add(videoNewName);
			}
		}
		cursor.close();
		return videoNames;
	}
	
	/**
	 * @description {查询视频名称}
	 * @return
	 * @返回值 {@link List<String>}
	 */

	public List<String> queryVideoNames() {
		db = helper.getReadableDatabase();
		List<String> videoNames = new ArrayList<String>();
		Cursor cursor = db
				.rawQuery("select * from " + DATABASE_TABLE, null);
		while (cursor.moveToNext()) {
			videoNames.add(cursor.getString(cursor
					.getColumnIndex(VIDEO_NAME)));
		}
		LogUtils.d("test", " videosNames == " + videoNames + ", videoNames.size == " + videoNames.size());
		cursor.close();
		return videoNames;
	}

	/**
	 * @description {根据id, 查询视频上传进度}
	 * @param videoId
	 * @return
	 * @返回值 {@link int}
	 */

	public int queryVideoUploadProgress(String videoId) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
				+ " where " + VIDEO_ID + "=?", new String[] { videoId });
		int uploadProgress = 0;
		// Returns 0 when no row matches, the same as a row with zero progress.
		while (cursor.moveToNext()) {
			 uploadProgress = cursor.getInt(cursor.getColumnIndex(VIDEO_UPLOAD_PROGRESS));
		}
		cursor.close();
		return uploadProgress;
	}
	
	/**
	 * @description {查询视频url}
	 * @return
	 * @返回值 {@link List<String>}
	 */

	public List<String> queryVideoUrls() {
		db = helper.getReadableDatabase();
		List<String> videoUrls = new ArrayList<String>();
		Cursor cursor = db
				.rawQuery("select * from " + DATABASE_TABLE, null);
		while (cursor.moveToNext()) {
			videoUrls.add(cursor.getString(cursor
					.getColumnIndex(VIDEO_PATH)));
		}
		cursor.close();
		return videoUrls;
	}

	public long queryVideoWithAutoRecord() {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DATABASE_TABLE
				+ " where " + VIDEO_SOURCE + "= ?", new String[]{"2"});
		// Only the row count is needed, so no columns are read.
		long cursorCount = cursor.getCount();
		cursor.close();
		LogUtils.d("test", "db count === " + cursorCount);
		return cursorCount;
	}

	/**
	 * @description {根据id更新改名后的新名称}
	 * @param videoId
	 * @param name
	 * @返回值
	 */

	public void updateVideoWithRename(String videoId, String name) {
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(VIDEO_NEW_NAME, name);
		values.put(IS_RENAME, "1");
		// Moving the row to source "1" removes it from the auto-record count and from
		// deleteEarliestAutoVideo's pruning.
		values.put(VIDEO_SOURCE, "1");
		// An id with no matching row updates nothing, without error.
		db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?",
				new String[] { videoId });
	}

	/**
	 * @description {更新数据库，增加title, des信息}
	 * @param title
	 * @param desc
	 * @param videoId
	 * @返回值
	 */

	public void updateDbBeforeUpload(String title, String desc, String videoId) {
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(VIDEO_TITLE, title);
		values.put(VIDEO_DESC, desc);
		// Only title and description change; other columns keep their values.
		db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?",
				new String[] { videoId });
	}
	/**
	 * @description {上传成功后更新数据库，增加ShareUrl信息}
	 * @param shareUrl
	 * @param videoId
	 * @返回值
	 */

	public void updateDbForShareUrl(String shareUrl, String videoId) {
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(VIDEO_SHARE_PATH, shareUrl);
		db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?",
				new String[] { videoId });
	}
	
	public void updateDbWithRecorded(Video video) {
		LogUtils.d("test", "updateDbWithRecorded : video.name == " + video.getVideoName());
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(VIDEO_ID, video.getVideoId());
		values.put(VIDEO_ICON_URL, video.getVideoIconUrl());
		values.put(VIDEO_CREATE_TIME, video.getVideoCreateTime());
		values.put(VIDEO_DURATION, video.getVideoDuration());
		values.put(VIDEO_SIZE, video.getVideoSize());
		values.put(VIDEO_STATUS, video.getShareType());
		// Matches on name, so it must run after insertVideoFromRecord, and it updates every row
		// sharing that name.
		db.update(DATABASE_TABLE, values, VIDEO_NAME + " = ?",
				new String[] { video.getVideoName() });
	}

	/**
	 * @description {更新视频上传进度}
	 * @返回值
	 */

	public void updateDbWithUpload(String videoId, int progress) {
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		// Stored in the varchar progress column and read back with getInt.
		values.put(VIDEO_UPLOAD_PROGRESS, progress);

		db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?",
				new String[] { videoId });
	}

	/**
	 * @description {更新视频上传状态}
	 * @返回值
	 */

	public void updateVideoUploadStatus(String videoId, int status) {
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(VIDEO_STATUS, status);
		db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?",
				new String[] { videoId });
	}
	public void updateVideoWithHandRecord(String videoId) {
		db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		// Same source change as a rename, so the row is no longer treated as an auto recording.
		values.put(VIDEO_SOURCE, "1");
		db.update(DATABASE_TABLE, values, VIDEO_ID + " = ?",
				new String[] { videoId });
	}

}
