/*
 * Static Android helpers that need no shared state apart from a log tag. They cover text length,
 * network checks, unit conversion, device and app information, storage and memory figures, CPU
 * feature detection and video thumbnails. The thumbnail methods read a frame with
 * MediaMetadataRetriever or ThumbnailUtils and write it as a JPEG beside the video, returning the
 * JPEG path or null. checkNetWork builds on isConnect and isWifiConnected. Most failures are
 * logged or swallowed, and the method returns a default such as null, 0, false, "00:00" or
 * "unknown" instead of throwing.
 */
package com.ZaldaTo.rec.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidUtils {

	/**
	 * Log tag for most LogUtils calls in this class; some calls pass a literal tag instead.
	 */
	private static final String TAG = AndroidUtils.class.getSimpleName();
	
	/**
	 * 计算文本大小(1个汉字相当于2个字符)
	 * @param sequence sequence
	 * @return 文本实际长度
	 */
	public static int calcTextSize(final CharSequence sequence) {
        // Starts from the UTF-16 length and adds one for each char outside 0x00-0xff, so such
        // chars count twice: "ab中" has length 3 and one match, giving 4.
        final int strLength = sequence.length();
        int realLength = strLength;
        final Pattern p = Pattern.compile("[^\\x00-\\xff]");
        final Matcher m = p.matcher(sequence);
        while (m.find()) {
        	realLength++;
        }
        return realLength;
	}

	/**
	 * 检查网络状态
	 * @param context context
	 * @param isOnlyWifi isOnlyWifi
	 * @return 网络状态
	 */
	public static boolean checkNetWork(Context context, boolean isOnlyWifi) {
		// Returns true only when a connection is active and either Wi-Fi is connected or
		// isOnlyWifi is true. With no active connection it is false whatever the flag. When
		// connected, isWifiConnected is always evaluated before the flag.
		boolean isConnect = isConnect(context);
		
		if (isConnect) {
			if (isWifiConnected(context) || isOnlyWifi) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 创建视频缩略图(采用MediaMetadataRetriever的getFrameAtTime)
	 * @param filePath 文件路径
	 * @return bitmap
	 */
	public static Bitmap createVideoThumbnail(String filePath) throws IOException {
		// Returns null for an empty path, a missing file or any caught failure. Otherwise it
		// returns the full-size frame, unscaled and not written to disk.
		Bitmap bitmap = null;
    	if (TextUtils.isEmpty(filePath)) {
    		LogUtils.i(TAG, "loadThumbnailFromFilePath filePath == null");
    	} else if (!new File(filePath).exists()) {
    		LogUtils.i(TAG, "loadThumbnailFromFilePath !file.exists()");
    	} else {
    		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    		try {
    			mmr.setDataSource(filePath);
    			// Duration comes in milliseconds and getFrameAtTime takes microseconds, so ×1000
    			// then ×2/3 picks the frame at two thirds of the video: 9000 ms gives 6,000,000
    			// µs. A missing duration makes Long.parseLong throw NumberFormatException, which
    			// the IllegalArgumentException branch catches.
    			bitmap = mmr.getFrameAtTime(((Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))) * 1000*2)/3);
    		} catch (IllegalArgumentException ex) {
    			LogUtils.e(TAG, "IllegalArgumentException e = "+ex.getMessage());
    		} catch (RuntimeException e) {
    			LogUtils.e(TAG, "RuntimeException e = "+e.getMessage());
    		} catch (OutOfMemoryError e) {
    			LogUtils.e(TAG, "OutOfMemoryError e = "+e.getMessage());
    		} finally {
    			try {
    				// Release runs on every path, including after a caught OutOfMemoryError, and
    				// its own RuntimeException is dropped so it cannot replace the result.
    				mmr.release();
    			} catch (RuntimeException ex) {
    			}
    		}
    	}
    	
		return bitmap;
	}

	/**
	 * 创建视频缩略图(缩放)
	 * @param filePath  视频路径
	 * @param scale 缩放
	 * @return path
	 */
	public static String createVideoThumbnail(String filePath, float scale) {
		// Writes "name.jpg", the form without the underscore.
		return createVideoThumbnail(filePath, scale, false);
	}

	/**
	 * 创建视频缩略图(缩放)
	 * @param filePath  视频路径
	 * @param scale 缩放
	 * @param withUnderscore flag
	 * @return path
	 */
	private static String createVideoThumbnail(String filePath, float scale, boolean withUnderscore) {
        // Extracts the frame, scales it, then saves it as a JPEG next to the video. Returns the
        // JPEG path, or null if no frame was obtained or the write failed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        Bitmap thumbnail = null;
        try {
            retriever.setDataSource(filePath);
            // Same two-thirds frame as the one-argument overload. A missing duration throws, the
            // catch below handles it, thumbnail stays null and the method returns null.
            bitmap = retriever.getFrameAtTime(((Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))) * 1000*2)/3);
            
            // At scale 1 the frame is written as it is and is not recycled, because thumbnail and
            // bitmap are the same object.
            if (scale == 1.0f) {
            	thumbnail = bitmap;
			} else {
				Matrix matrix = new Matrix();
				// Uniform scale on both axes, with filtering on in createBitmap.
				matrix.postScale(scale, scale);
				try {
					// If no frame was returned, bitmap.getWidth throws and the catch below sets
					// thumbnail to null, so nothing is written.
					thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					if (bitmap != null) {
						// The full-size frame is freed once the scaled copy exists; only thumbnail
						// is used afterwards.
						bitmap.recycle();
					}
				} catch (Exception e) {
					LogUtils.w(TAG, "Exception = " + e.getMessage());
					// 缩放失败时使用原图
					thumbnail = bitmap;
				}
			}
        }catch(Exception ex) {
        	// Also catches failures of setDataSource, such as a bad path; thumbnail then stays
        	// null.
        	LogUtils.e(TAG, LogUtils.getStackTraceString(ex));
        }finally {
                try {
                        retriever.release();
                }catch(Exception e) {
                	LogUtils.e(TAG, "Exception = " + e.getMessage());
                }
        }
       
        if (thumbnail != null) {
        	String filename = null;
        	if (withUnderscore) {
        		// Every ".mp4" in the path is replaced. The "_" suffix keeps the two variants
        		// apart, "a.mp4" giving "a_.jpg" or "a.jpg".
        		filename = filePath.replace(".mp4", "_.jpg");
			} else {
				filename = filePath.replace(".mp4", ".jpg");
			}
			if (filename.equals(filePath)) { // no ".mp4" in the path: the JPEG goes beside the video, not over it
				filename = filePath + (withUnderscore ? "_.jpg" : ".jpg");
			}
            File file = new File(filename);
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
            	fos = new FileOutputStream(file);
            	bos = new BufferedOutputStream(fos);
            	// Quality 100 is the highest JPEG quality; any existing file at filename is
            	// overwritten.
            	thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            	bos.flush();
                LogUtils.d(TAG, "pic is finish!");
                // The finally block still runs after this return, so both streams are closed on
                // success too.
                return filename;
            } catch (FileNotFoundException e) {
            	LogUtils.e("FileNotFoundException!", "e = "+e.getMessage());
			} catch (IOException e) {
				LogUtils.e(TAG, "e = "+e.getMessage());
			} catch (OutOfMemoryError e) {
				LogUtils.e(TAG, "OOM is Show ");
			}finally {
            	// Close errors on either stream are ignored and do not change the returned path.
            	if (null != fos) {
    				try {
    					fos.close();
    				} catch (IOException e) {
    				}
    			}
            	if (null != bos) {
    				try {
    					bos.close();
    				} catch (IOException e) {
    				}
    			}
            }
        }
        
        // Reached when no thumbnail was made or when writing the file failed.
        return null;
    }

	/**
	 * 创建视频缩略图
	 * @param filePath  视频路径
	 * @return path
	 */
	public static String createVideoThumbnail(String filePath, boolean withUnderscore) {
		// Halves width and height: a 1920×1080 frame becomes 960×540.
		return createVideoThumbnail(filePath, 0.5f, withUnderscore);
	}

	/**
	 * dip转px
	 * @param context context
	 * @param dpValue dp
	 * @return dp像素
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
		// density 2.75 is 27.5 + 0.5, which gives 28.
		return (int)(dpValue * scale + 0.5f);
	}

	/**
	 * 格式化时长
	 * @param duration 总时长(毫秒)
	 * @return HH:mm:ss
	 */
	public static String formatDuration(long duration) {
		// Milliseconds below a whole second are dropped by the integer division.
		final long totalSeconds = duration / 1000;
		
		final int hour = (int) (totalSeconds / 3600);
		final int minute = (int) (totalSeconds % 3600 / 60);
		final int second = (int) (totalSeconds % 3600 % 60);

		// Hours are not capped at 24, and %02d is only a minimum width: 3,725,000 ms gives
		// "01:02:05", and 360,000,000 ms gives "100:00:00".
		return String.format( "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 获取Android设备唯一标识符
	 * @param context context
	 * @return id
	 */
	public static String getAndroidId(Context context) {
		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// A null or empty id is returned as "", so callers never get null.
		return TextUtils.isEmpty(androidId) ? "" : androidId;
	}

	/**
	 * 获取Android版本号
	 * @return Android版本号
	 */
	public static String getAndroidVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * 获取当前客户端版本信息
	 * @param ctx ctx
	 * @return version
	 */
	public static String getAppVersion(Context ctx) {
        // Stays "unknown" if the package lookup throws.
        String version = "unknown";
        try {
            final PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return version;
    }

    /**
	 * 获取可用内存空间
	 * @param context context
	 * @return 内存空间
	 */
	public static float getAvailableMemory(Context context) {
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);      
		final ActivityManager.MemoryInfo  mi = new ActivityManager.MemoryInfo();      
		am.getMemoryInfo(mi);      

		// availMem is in bytes; dividing by 1024² gives MiB: 2,147,483,648 bytes gives 2048.0.
		return mi.availMem / (1024F * 1024F);
	}
	/** 
	 * 获取指定路径的可用空间(byte)
	 */
	private static long getAvailableSize(String path) { 
	        final StatFs stat = new StatFs(path);
	        // 获取空闲的数据块的数量 
	        stat.restat(path);
	        final long availableBlocks = stat.getAvailableBlocks();
	        // 获取单个数据块的大小（byte） 
	        final long blockSize = stat.getBlockSize();
	        // Multiplies as longs, so large volumes do not overflow int.
	        return availableBlocks * blockSize;
	} 

	/**
	 * 从url中取文件名称
	 * @param url url
	 * @return name
	 */
	public static String getFileNameFromUrl(String url) {
		String name = null;
		// Text from the last '?' onward is cut off as the query. A '?' at index 0 or 1 is not
		// treated as one.
		final int pos = url.lastIndexOf('?');
		if (pos > 1) {
			name = url.substring(url.lastIndexOf('/') + 1, pos);
		} else {
			name = url.substring(url.lastIndexOf('/') + 1);
		}
		if (name.trim().equals("")) {
			// A blank name, as when the URL ends in '/', is replaced by a random UUID with ".apk"
			// added.
			name = UUID.randomUUID() + ".apk";
		}
		
		return name;
	}

	/**
	 * 获取视频时长
	 * @param filePath 文件绝对路径
	 * @return 时长, 失败时返回00:00
	 */
	public static String getMediaDuration(String filePath){
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			// Duration text is in milliseconds. A non-numeric value makes Long.parseLong throw
			// NumberFormatException, which the IllegalArgumentException branch catches and logs.
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (!TextUtils.isEmpty(time)) {
				return DateUtil.formatTime(Long.parseLong(time));
			}

			LogUtils.e(TAG, "Extract metadata failed.");
		}catch(IllegalArgumentException iae) {
			LogUtils.e(TAG, "IllegalArgumentException = " + iae.getMessage());
		}catch(RuntimeException rte){
			LogUtils.e(TAG, "RuntimeException = " + rte.getMessage());
		} catch (Exception e) {
			LogUtils.e(TAG, "exception = " + e.getMessage());
		}finally {
			try {
				// release runs on every path, and its own exception is only logged so it
				// does not replace the return value.
				retriever.release();
			}catch(Exception e) {
				LogUtils.e(TAG, "IllegalArgumentException = " + e.getMessage());
			}
		}

		// Fallback for a missing duration or any caught exception.
		return "00:00";
	}

	/**
	 * 获取手机信息
	 * @return 手机信息
	 */
	public static String getPhoneInfo() {
		final String phoneBrand = android.os.Build.MANUFACTURER;
		final String phoneModel = android.os.Build.MODEL;
		
		// Joins maker and model with a hyphen, as "MANUFACTURER-MODEL".
		return phoneBrand + "-" + phoneModel;
	}

	public static float getSDAvailableSize() {
		// Free space on the external storage root in MiB, or 0 when the storage state is not
		// MEDIA_MOUNTED.
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) ? (float)getAvailableSize(android.os.Environment.getExternalStorageDirectory().toString()) / (1024F * 1024F) : 0.0F;
	}
	
	public static int getStatusBarHeight(Context context){
		int result = 0;
		try {
			// Reads the id of the platform's internal status_bar_height dimension through
			// reflection. Any failure, such as a missing class or field, leaves the result at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			int fieldValue = (int) c.getField("status_bar_height").get(obj);
			result = context.getResources().getDimensionPixelSize(fieldValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 获取视频缩略图(系统api)
	 * @param filePath  视频路径
	 * @return 缩略图全路径
	 */
    public static String getVideoThumbnail(String filePath) {
        // MINI_KIND asks the platform for its small thumbnail size. It can return null when no
        // frame can be read.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        // Every ".mp4" in the path becomes ".jpg".
        String filename = filePath.replace(".mp4", ".jpg");
        File file = new File(filename);
        
        // An existing JPEG is returned as it is and is not rebuilt, though the bitmap above has
        // already been made.
        if (!file.exists()) {
            if (bitmap == null) { // the platform made no thumbnail: no empty JPEG is left behind
                return null;
            }
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
        	try {
        		fos = new FileOutputStream(file);
        		bos = new BufferedOutputStream(fos);
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        		bos.flush();
                LogUtils.d(TAG, "system get Thumbnail pic is finish!");
                // The finally block below still closes both streams after this return.
                return filename;
            } catch (FileNotFoundException e) {
            	LogUtils.e("FileNotFoundException!", "e = "+e.getMessage());
			} catch (IOException e) {
				LogUtils.e(TAG, "e = "+e.getMessage());
			} catch (OutOfMemoryError e) {
				LogUtils.e(TAG, "OOM is Show ");
			}finally {
            	if (null != fos) {
    				try {
    					fos.close();
    				} catch (IOException e) {
    				}
    			}
            	if (null != bos) {
    				try {
    					bos.close();
    				} catch (IOException e) {
    				}
    			}
            }
        	// Reached only when writing the JPEG failed.
        	return null;
        }
        
        // 缩略图已存在
        return filename;
    }
    
    /** 
     * 判断是否具备指定权限
     * 
     * @param context context
     * @param permission 权限的字符串名称
     * @return 是否具备该权限
     */  
    public static boolean hasPermission(Context context, String permission) {
    	boolean hasPermission = false;
    	try {
    		// Checks the permission for this app's own process and user id. A SecurityException is
    		// treated as not granted.
    		if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                        == PackageManager.PERMISSION_GRANTED) {
              hasPermission = true;
    		}
    	} catch (SecurityException e) {
    		//ignore
    	}
    	
    	return hasPermission;
    }

	/**
	 * 判断SDCard的状态
	 * @return 是否可用
	 */
	public static boolean hasSdcard() {
        String state = android.os.Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; states such as read-only return false.
        return state.equals(android.os.Environment.MEDIA_MOUNTED);
    }

	/**
	 * 隐藏键盘
	 * @param view view
	 */
	public static void hideKeyboard(View view) {
		if (view != null) {
			final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Asks to hide the soft keyboard only when the input method reports itself active; a
			// null view does nothing.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	
    /** 
     * 检查cpu架构是否ARMv7并且具备NEON指令集
     * @return 是否满足条件
     */
	@SuppressLint("DefaultLocale")
	public static boolean isArmeabiV7aNeon() {
		boolean result = false;
		//读取cpu信息
		ShellUtils.CommandResult commandResult = 
				ShellUtils.execCommand("cat /proc/cpuinfo", false, true);
		
		// A result of 0 from ShellUtils is treated as success; any other value returns false.
		if (commandResult.result == 0) {
			//查找复合cpu信息内容的行
			String[] lines = commandResult.successMsg.split("\r\n");
			if (lines.length == 0) {
				return result;
			}
			
			// The first "CPU architecture" line decides, because each branch ends in break.
			boolean isArmeabiV7a = false;
			for (String line : lines) {
				// Lines with no colon, or with more than one, do not give two parts and are
				// skipped.
				String []input = line.trim().split(":");
				if (input.length != 2) {
					continue;
				}
				if ("CPU architecture".equals(input[0].trim())) {
					try {
						String cpuArch = input[1].trim();
						Pattern p = Pattern.compile("\\d*");    
						Matcher m = p.matcher(cpuArch);    
						String intArch = "";
						// Joins every run of digits in the value: "7" gives 7 and "AArch64" gives
						// 64, both at least 7. A value with no digits leaves "", and parseInt then
						// throws and gives false.
						while(m.find()) {
							String cpuArchMatchResult= m.group();
							if (!TextUtils.isEmpty(cpuArchMatchResult)) {
								intArch+=cpuArchMatchResult;
							}
						}
						
						//arch >= ARMv7
						if(Integer.parseInt(intArch) >= 7) {
							isArmeabiV7a = true;
							break;
						}
					} catch (NumberFormatException e) {
						isArmeabiV7a = false;
					}
					break;
				}
			}
			
			boolean isNeon = false;
			
			// Second pass over the same lines; only the first "Features" line is examined.
			for (String line : lines) {
				String [] input = line.trim().split(":");
				if (input.length != 2) {
					continue;
				}
			
				if ("Features".equals(input[0].trim())) {
					try {
						String featureInputResult = input[1].trim();
						if (TextUtils.isEmpty(featureInputResult)) {
							break;
						} else {
							// Case-insensitive substring test: "half thumb vfp edsp neon" contains
							// "neon".
							if (featureInputResult.toLowerCase().contains("neon")) {
								isNeon = true;
								break;
							}
						}
					} catch (NumberFormatException e) {
						isNeon = false;
					}
					break;
				}
			}

			LogUtils.i("isArmeabiV7a:" + isArmeabiV7a + ", isNeon:" + isNeon);
			// True only when both checks passed.
			if (isArmeabiV7a && isNeon) {
				result = true;
			}
			
			return result;
		}
		
		return result;
	}
	
	public static boolean isCocos2dx() {
		try {
			// Tells whether the Cocos2d-x activity class can be found by name;
			// ClassNotFoundException gives false. Finding the class also initializes it.
			Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	
	public static boolean isConnect(Context context) {
		try {
			// Needs an active network that reports both isConnected and state CONNECTED. Any
			// exception gives false.
			final ConnectivityManager conn = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				NetworkInfo networkinfo = conn.getActiveNetworkInfo();
				if (networkinfo != null && networkinfo.isConnected()) {
	                if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
			}
        } catch (Exception e) {
        }
		
		return false;
	}

	/**
	 * 判断Android版本是否满足最低4.0的最低版本
	 * @return 是否满足条件
	 */
	public static boolean isSysVersionSupported() {
		// ICE_CREAM_SANDWICH is API level 14, Android 4.0.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	public static boolean isUnity3d() {
		try {
			// Tells whether the Unity player class can be found by name, in the same way as
			// isCocos2dx.
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * 检查wifi状态
	 * @param context context
	 * @return 是否处于wifi状态
	 */
	public static boolean isWifiConnected(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks only at the Wi-Fi network type, whatever network is active.
		final NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return info.isConnected();
	}

	/**
	 * px转dip
	 * @param context context
	 * @param pxValue px
	 * @return dp像素
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		
		// Inverse of dip2px, with the same rounding: 28 px at density 2.75 is 10.18 + 0.5, which
		// gives 10.
		return (int)(pxValue / scale + 0.5f);
	}

	/**
	 * px转sp
	 * @param context context
	 * @param pxValue px
	 * @return sp像素
	 */
	public static int px2sp(Context context, float pxValue) {
		// scaledDensity also includes the user's font size setting, so sp values follow it.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		
		return (int)(pxValue / fontScale + 0.5f);
	}

	/**
	 * 将sp值转换为px值
	 * @param context context
	 * @param spValue sp
	 * @return px
	 */
	public static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		
		// 14 sp at scaledDensity 3.0 is 42 + 0.5, which gives 42.
		return (int)(spValue * scale + 0.5f);
	}
	
	/**
	 * String转boolean
	 * @param str 字符串
	 * @return boolean
	 */
	public static boolean toBoolean(String str) {
		boolean value = false;

		if (!TextUtils.isEmpty(str)) {
			try {
				// parseBoolean is true only for "true" in any letter case; every other text gives
				// false.
				value = Boolean.parseBoolean(str);
			} catch (NumberFormatException e) {
				value = false;
			}
		}

		return value;
	}

	/**
	 * String转int
	 * @param str 字符串
	 * @return int
	 */
	public static int toInt(String str) {
		int value = 0;

		// isDigitsOnly rejects signs, so "-5" gives 0. Digit strings too large for int, such as
		// "99999999999", make parseInt throw and also give 0.
		if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
			try {
				value = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}

		return value;
	}
}
