/*
 * Creates and hands out one process-wide SQLiteOpenHelper for recplay.db, whose only table, video,
 * holds one row per video. getInstance builds the helper lazily on first call and returns the same
 * object after that. close closes the database and clears the static reference, so the next
 * getInstance builds a fresh helper.
 */
package com.ZaldaTo.rec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoDbHelper extends SQLiteOpenHelper {
	
	// 版本
	private static final int DATABASE_VERSION = 1;
	// 数据库名
	private static final String DATABASE_NAME = "recplay.db";
	/**
	 * Shared by every caller of getInstance until close clears it.
	 */
	private static VideoDbHelper mVDBHelper;

	// 构造函数
	private VideoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * 获取本类对象
	 * 
	 * @param context
	 * @return
	 */
	public static VideoDbHelper getInstance(Context context) {
		if (mVDBHelper == null) {
			mVDBHelper = new VideoDbHelper(context, DATABASE_NAME, null,
					DATABASE_VERSION);
		}
		return mVDBHelper;
	}

	// 创建视频表
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names must equal the VideoDb constants. All columns except _id are varchar, so
		// numbers such as create time, size and progress are stored as text.
		String sql = "create table video(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id varchar(10),"
				+ "video_name varchar(100),"
				+ "video_path varchar(100),"
				+ "video_icon_url varchar(100),"
				+ "video_create_time varchar(50),"
				+ "video_duration varchar(100),"
				+ "video_size varchar(100),"
				+ "is_uploading varchar(1),"
				+ "video_upload_pregress varchar(3),"
				+ "is_rename varchar(1),"
				+ "video_new_name varchar(100),"
				+ "video_title varchar(100),"
				+ "video_desc varchar(300),"
				+ "video_share_path varchar(100),"
				+ "video_status varchar(10),"
				+ "video_source varchar(1))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 关闭数据库
	 */
	@Override
	public void close() {
		// Locks on this helper, as SQLiteOpenHelper's own methods do, so close does not run
		// alongside a database open on the same object.
		synchronized (this) {
			super.close();
			// VideoDb objects created earlier still hold the closed helper; only new getInstance
			// calls get a new one.
			mVDBHelper = null;
		}
	}

}
