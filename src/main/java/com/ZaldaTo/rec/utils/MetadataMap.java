/*
 * Keeps a per-package map of string keys to lists of Metadata and mirrors it to a file on external
 * storage through Java serialization. getMap loads that file, limiting which classes may be
 * resolved, and falls back to an empty map for the same package when the file is missing or
 * unreadable. Each put then rewrites the whole file through saveMap. Because packageName is a
 * serialized field, a loaded map saves back to the file it came from.
 */
package com.ZaldaTo.rec.utils;

import android.os.Environment;

import com.ZaldaTo.rec.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadataMap<T, V> extends HashMap<T, V> {
	private static final long serialVersionUID = 5572317376625762951L;
	private static final String TAG = MetadataMap.class.getSimpleName();

	private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String UPLOAD_SAVE_PATH = SDCARD_PATH + File.separator + "youshixiu" + File.separator;
	public static String UPLOAD_SAVE_FILE_NAME = "/metadata.tmp";

	/**
	 * Only gates logging of the full map contents; paths and errors are logged either way.
	 */
	private static boolean DEBUG = false;
	private String packageName;

	public MetadataMap(String packageName) {
		super();
		this.packageName = packageName;
	}

	public static MetadataMap<String, List<Metadata>> getMap(String packageName) {
		LogUtils.d(TAG, "getMap start packageName = " + packageName);
		// UPLOAD_SAVE_PATH already ends in a separator, so for package com.example.game this is
		// <sdcard>/youshixiu//com.example.game/metadata.tmp; saveMap builds the identical string,
		// which is how both reach one file.
		String path = UPLOAD_SAVE_PATH + File.separator + packageName + UPLOAD_SAVE_FILE_NAME;
		LogUtils.d(TAG, "getMap read path = " + path);
		File file = new File(path);
		if(!file.exists()) {
			LogUtils.e(TAG,"getMap file not exists");
			return new MetadataMap<String, List<Metadata>>(packageName);
		}
		MetadataMap<String, List<Metadata>> value = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			fis = new FileInputStream(file);
			in = new ObjectInputStream(fis) {
				// The file lies in shared storage, so only the map's own classes and the plain values
				// that a game attaches (java.lang, java.util, Gson's maps) are read back.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName().replaceAll("^\\[+L?|;$", "");
					String pkg = name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.'));
					if (pkg.length() > 0 && !pkg.equals("java.lang") && !pkg.equals("java.util")
							&& !pkg.equals("com.google.gson.internal") && !name.equals(MetadataMap.class.getName())
							&& !name.equals(Metadata.class.getName())) {
						// InvalidClassException is an IOException, so a refused class ends in the
						// IOException handler below and the caller gets an empty map.
						throw new InvalidClassException(desc.getName(), "not metadata");
					}
					return super.resolveClass(desc);
				}
			};
			// The generic cast is unchecked; a file that holds a null object yields null, which is
			// returned as is.
			value = (MetadataMap<String, List<Metadata>>) in.readObject();
			if (value != null && DEBUG) {
				LogUtils.d(TAG, "getMap is done value = " + value.toString());
			}
			return value;
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "getMap FileNotFoundException" + e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "getMap StreamCorruptedException" + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "getMap IOException" + e.getMessage());
		} catch (ClassNotFoundException e) {
			LogUtils.e(TAG, "getMap ClassNotFoundException" + e.getMessage());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				LogUtils.e(TAG, "getMap close stream IOException" + e.getMessage());
			}
		}
		// reading failed, start with an empty map
		return new MetadataMap<String, List<Metadata>>(packageName);
	}

	/**
	 * Writes the map as one serialized object, replacing the file's previous contents; a null
	 * package name or a failed createNewFile skips the write, and write errors are only logged, so
	 * put never reports them.
	 */
	private void saveMap(String packageName) {
		if (DEBUG) {
			LogUtils.d(TAG, "saveMap start value = " + this.toString());
		}
		if(packageName == null) {
			LogUtils.e(TAG, "saveMap packageName == null");
			return;
		}
		File dir = new File(UPLOAD_SAVE_PATH + File.separator + packageName);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		String path = UPLOAD_SAVE_PATH + File.separator + packageName + UPLOAD_SAVE_FILE_NAME;
		LogUtils.d(TAG, "saveMap save path = " + path);
		File file = new File(path);
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				LogUtils.d(TAG, "saveMap createNewFile IOException = " + e.getMessage());
				return;
			}
		}
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = new FileOutputStream(file);
			out = new ObjectOutputStream(fos);
			out.writeObject(this);
			out.flush();
			LogUtils.d(TAG, "saveMap is done");
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "saveMap " + e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.e(TAG, "saveMap " + e.getMessage());
		} catch (IOException e) {
			LogUtils.e(TAG, "saveMap " + e.getMessage());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LogUtils.e(TAG, "saveMap " + e.getMessage());
			}
		}
	}

	@Override
	public V put(T key, V value) {
		// The entry is stored in memory before saving, so a failed save leaves the map changed and
		// the file unchanged; each put rewrites the whole file.
		V v = super.put(key, value);
		saveMap(packageName);
		return v;
	}

	@Override
	public String toString() {
		// Lists entries in HashMap iteration order, e.g. MetadataMap [packageName=p{k1=v1,
		// k2=v2}], writing (this Map) for a key or value that is the map itself so printing cannot
		// recurse forever.
		StringBuilder buffer = new StringBuilder("MetadataMap [packageName=" + packageName);
		if(!this.isEmpty()) {
			buffer.append("{");
			Iterator<Map.Entry<T, V>> it = entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<T, V> entry = it.next();
				T key = entry.getKey();
				buffer.append(key != this ? key : "(this Map)");
				buffer.append('=');
				V value = entry.getValue();
				buffer.append(value != this ? value.toString() : "(this Map)");
				if(it.hasNext()) {
					buffer.append(", ");
				}
			}
			buffer.append("}]");
		} else {
			buffer.append("{}");
		}
		return buffer.toString();
	}

}
