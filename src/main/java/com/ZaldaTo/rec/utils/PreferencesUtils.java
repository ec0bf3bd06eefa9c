/*
 * Reads and writes typed values in one private SharedPreferences file named by PREFERENCE_NAME,
 * opening it afresh on every call. The typed get overloads without a default supply their own
 * fallbacks, and every put uses commit, which writes before returning and reports success. The SDK
 * id, key and channel getters read from the container context when handed an LYContext. Download
 * ids are kept as a single JSON string mapping game id to DownloadManager id, added to by
 * saveDownloadInfo, read by getDownloadID and pruned by removeDownloadInfo. Game ids are stored
 * under the package name itself as the key.
 */
package com.ZaldaTo.rec.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.ZaldaTo.rec.ui.LYContext;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PreferencesUtils {
	/** preference name */
	private static final String PREFERENCE_NAME = "RecPlaySdk_PreferencesUtils";
	/**
	 * These four keys are written only through saveSdkAppToken and saveSdkAppChannel, which store
	 * empty input as "".
	 */
	private static final String SDK_APP_ID = "RecPlaySdk_app_id";
	private static final String SDK_APP_KEY = "RecPlaySdk_app_key";
	
	private static final String SDK_CHANNEL_ID = "RecPlaySdk_channel_id";
	private static final String SDK_CHANNEL_KEY = "RecPlaySdk_channel_key";
	
	private static final String APP_USER_ID = "AppUserId";
	
    private static final String SHOW_3G_TIPS = "show_3g_tips";
    private static final String NOT_WIFI_ALLOW_UPLOAD = "not_wifi_allow_upload";
    private static final String AUTO_UPLOAD_UNFINISHED_FILE = "auto_upload_unfinished_file";
    
    private static final String IS_FIRST_LOGIN = "is_first_login";
    private static final String IS_FIRST_REGISTER = "is_first_register";
    
    /**
     * Value is JSON from Gson, whose Integer map keys become strings, e.g. {"12":345} for game 12
     * and download 345.
     */
    private static final String DOWNLOAD_INFO = "download";
    private static final String FLOAT_VIEW_LOCATION = "float_view_location";
    
	/**
	 * Stores false so isFirstLogin, which defaults to true, reports false from then on; removeKey
	 * deletes the entry, making it true again.
	 */
	public static void firstLogin(Context context) {
		putBoolean(context, IS_FIRST_LOGIN, false);
	}

	public static void firstRegister(Context context) {
		putBoolean(context, IS_FIRST_REGISTER, false);
	}

	public static String getAppId(Context context) {
		// An LYContext is swapped for its container context, so the value comes from the
		// container's preference file rather than the LYContext's own.
		if(context instanceof LYContext){
			return getString(((LYContext) context).getContainerContext(), SDK_APP_ID, "");
		}
		return getString(context, SDK_APP_ID, "");
	}

	public static String getAppKey(Context context) {
		if(context instanceof LYContext){
			return getString(((LYContext) context).getContainerContext(), SDK_APP_KEY, "");
		}
		return getString(context, SDK_APP_KEY, "");
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}
	
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}

	public static String getChannelId(Context context) {
		if(context instanceof LYContext){
			// The default applies only while no id is stored; after saveSdkAppChannel even an
			// empty channel id is stored as "" and returned instead.
			return getString(((LYContext) context).getContainerContext(), SDK_CHANNEL_ID, "2147483647");//0x7FFFFFFF
		}
		return getString(context, SDK_CHANNEL_ID, "2147483647");
	}

	public static String getChannelKey(Context context) {
		if(context instanceof LYContext){
			return getString(((LYContext) context).getContainerContext(), SDK_CHANNEL_KEY, "YOUR_CHANNEL_KEY");
		}
		return getString(context, SDK_CHANNEL_KEY, "YOUR_CHANNEL_KEY");
	}

	/**
	 * Gson returns null for a missing string, so no stored map or no entry for gameid both give 0;
	 * a found Long is unboxed.
	 */
	public static long getDownloadID(Context context,int gameid){
		String downloads = getString(context, DOWNLOAD_INFO);
		Map<Integer,Long> map = new Gson().fromJson(downloads, new TypeToken<Map<Integer,Long>>(){}.getType());
		if(map != null && map.containsKey(gameid)){
			return map.get(gameid);
		}
		return 0;
	}
	
	public static float getFloat(Context context, String key) {
		// Fallbacks without a given default are -1 for float, int and long, null for String and
		// false for boolean.
		return getFloat(context, key, -1.0f);
	}

	public static float getFloat(Context context, String key, float defValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getFloat(key, defValue);
	}
	
	public static boolean getFloatViewLocation(Context context) {
		return getBoolean(context, FLOAT_VIEW_LOCATION, false);
	}
	
	public static int getGameId(Context context, String packageName) {
		// Unlike getInt's -1, an unknown package yields 0.
		return getInt(context, packageName, 0);
	}

	public static int getInt(Context context, String key) {
		return getInt(context, key, -1);
	}
	
	public static int getInt(Context context, String key, int defValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, defValue);
	}
	
	public static long getLong(Context context, String key) {
		return getLong(context, key, -1);
	}
	
	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getLong(key, defValue);
	}

	public static String getString(Context context, String key) {
		return getString(context, key , null);
	}

	public static String getString(Context context, String key ,String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	/**
	 * Defaults when unset: auto upload, first login, first register, sharing and 3G tips are true;
	 * non-Wi-Fi upload is false.
	 */
	public static boolean isAutoUploadUnfinishedFile(Context context) {
		return getBoolean(context, AUTO_UPLOAD_UNFINISHED_FILE, true);
	}
	
	public static boolean isFirstLogin(Context context) {
		return getBoolean(context, IS_FIRST_LOGIN, true);
	}

	public static boolean isFirstRegister(Context context) {
		return getBoolean(context, IS_FIRST_REGISTER, true);
	}

	public static boolean isNotWifiCanUpload(Context context) {
		return getBoolean(context, NOT_WIFI_ALLOW_UPLOAD, false);
	}

	public static boolean isSharePermission(Context context) {
		// The key is a literal shared with setSharePermission; both strings must stay identical.
		return getBoolean(context, "share_protocol",true);
	}
	
	public static boolean isVisible3GTips(Context context) {
		return getBoolean(context, SHOW_3G_TIPS, true);
	}
	
	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean putFloat(Context context, String key, float value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putFloat(key, value);
		return editor.commit();
	}
	
	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		return editor.commit();
	}
	
	public static boolean putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * The result of commit is ignored here.
	 */
	private static void remove(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * Rebuilds the download map, keeping an entry only if DownloadManager still has its row and
	 * the status is neither failed nor successful. Entries whose row is gone or whose query throws
	 * are dropped. Example: {"1":10,"2":11} with 10 running and 11 successful becomes {"1":10}.
	 */
	public static void removeDownloadInfo(Context context) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    	Gson gson = new Gson();
    	String downloads = getString(context, DOWNLOAD_INFO);
    	Map<Integer,Long> map =gson.fromJson(downloads, new TypeToken<Map<Integer,Long>>(){}.getType());
    	Map<Integer,Long> newMap = new HashMap<Integer,Long>();
    	if(map != null){
    		for(Integer key : map.keySet()){
    			DownloadManager.Query query = new DownloadManager.Query();
    			query.setFilterById(map.get(key)) ;
    			Cursor cursor = null;
    			try {
    				cursor = downloadManager.query(query);
    				if(cursor.getCount() > 0){
    					// The cursor starts before the first row, so this step is needed before
    					// reading the status column.
    					cursor.moveToNext();
    					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
    					// keep only downloads that have neither failed nor finished
    					if(status != DownloadManager.STATUS_FAILED && status != DownloadManager.STATUS_SUCCESSFUL){
    						newMap.put(key, map.get(key));
    					}
    				}
    			}catch(Exception e){
    				LogUtils.e(LogUtils.getStackTraceString(e));
    			}finally {
    				if(cursor != null){
    					cursor.close();
    				}
    			}
    			
    		}
    	}
    	// Written even when nothing remains, which stores {}; any entry not kept above is gone
    	// from the stored map.
    	putString(context, DOWNLOAD_INFO, gson.toJson(newMap));
	}
	
	public static void removeKey(Context context) {
		remove(context, IS_FIRST_LOGIN);
	}
	
	/**
	 * Read-modify-write of the whole JSON map; a second call for the same gameId replaces the
	 * earlier download id.
	 */
	public static void saveDownloadInfo(Context context,long downloadId,int gameId) {
		Gson gson = new Gson();
		String downloads = getString(context, DOWNLOAD_INFO);
		Map<Integer,Long> map =gson.fromJson(downloads, new TypeToken<Map<Integer,Long>>(){}.getType());
		if(map == null){
			map = new HashMap<Integer,Long>();
		}
		map.put(gameId, downloadId);
		putString(context, DOWNLOAD_INFO, gson.toJson(map));
	}
	
	public static void saveFloatViewLocation(Context context, boolean portrait) {
		putBoolean(context, FLOAT_VIEW_LOCATION, portrait);
	}
	
	public static void saveGameId(Context context, String packageName, int gameId) {
		putInt(context, packageName, gameId);
	}
	
	public static void saveSdkAppChannel(Context context, String channelId, String channelKey){
		// TextUtils.isEmpty is true for null as well as "", so either is stored as "".
		putString(context, SDK_CHANNEL_ID, TextUtils.isEmpty(channelId) ? "" : channelId);
		putString(context, SDK_CHANNEL_KEY, TextUtils.isEmpty(channelKey) ? "" : channelKey);
	}
	
	public static void saveSdkAppToken(Context context, String appId, String appKey){
		putString(context, SDK_APP_ID, TextUtils.isEmpty(appId) ? "" : appId);
		putString(context, SDK_APP_KEY, TextUtils.isEmpty(appKey) ? "" : appKey);
	}

	public static void setAutoUploadUnfinishedFile(Context context, boolean isUpload) {
		putBoolean(context, AUTO_UPLOAD_UNFINISHED_FILE, isUpload);
	}
	
	public static void setNotWifiCanUpload(Context context, boolean isCan) {
		putBoolean(context, NOT_WIFI_ALLOW_UPLOAD, isCan);
	}

	public static void setSharePermission(Context context, boolean allowed) {
		putBoolean(context, "share_protocol" , allowed);
	}

	public static void setVisible3GTips(Context context, boolean is3GTips) {
		putBoolean(context, SHOW_3G_TIPS, is3GTips);
	}
}
