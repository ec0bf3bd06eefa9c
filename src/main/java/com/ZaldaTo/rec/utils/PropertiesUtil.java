/*
 * Loads a Java properties file from a file-system path into a process-wide cache, and reads single
 * values from it with a fallback. getProperties and getPropertiesByTest follow the same steps but
 * fill separate static slots, so the two can hold different files at once. Once a slot is filled,
 * later loads return it without reading any file, and callers pass the result to get.
 */
package com.ZaldaTo.rec.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    /**
     * Filled by the first getProperties call whose path exists, even when loading fails; the cache
     * is not keyed by path, so a later call with a different existing file still gets this object.
     */
    private static Properties mProp = null;
    private static Properties mTestProp = null;

    /**
     * Returns defaultValue when serverConfig is null or has no entries, otherwise the stored value
     * for key, or defaultValue if the key is absent; e.g. an empty Properties with default "x"
     * gives "x".
     */
    public static String get(Properties serverConfig, String key, String defaultValue) {
        if (!(serverConfig == null || serverConfig.isEmpty())) {
            defaultValue = serverConfig.getProperty(key, defaultValue);
        }
        return defaultValue;
    }

    public static Properties getProperties(String propFileName) {
        Properties ret = null;
        // The path check runs before the cache check, so even with a cached result an empty name
        // or a path that no longer exists yields null.
        if (TextUtils.isEmpty(propFileName) || !new File(propFileName).exists()) {
            return null;
        }
        if (mProp != null) {
            return mProp;
        }
        Properties config = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(propFileName);
            config.load(in);
            mProp = config;
            ret = mProp;
            try {
                in.close();
                return ret;
            } catch (IOException e) {
                return ret;
            }
        } catch (Exception ex) {
            LogUtils.w("getProperties[" + propFileName + "] failed. " + ex.getMessage());
            // a failed load still caches the (possibly empty) properties
            mProp = config;
            ret = mProp;
            if (in == null) {
                return ret;
            }
            try {
                in.close();
                return ret;
            } catch (IOException e) {
                return ret;
            }
        } catch (Throwable th) {
            // Only throwables that are not Exceptions, such as Errors, reach this handler; the
            // stream is closed and the throwable propagates with nothing cached.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            throw th;
        }
    }

    /**
     * Same steps as getProperties but caches in mTestProp, independent of mProp.
     */
    public static Properties getPropertiesByTest(String propFileName) {
        Properties ret = null;
        if (TextUtils.isEmpty(propFileName) || !new File(propFileName).exists()) {
            return null;
        }
        if (mTestProp != null) {
            return mTestProp;
        }
        Properties config = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(propFileName);
            config.load(in);
            mTestProp = config;
            ret = mTestProp;
            try {
                in.close();
                return ret;
            } catch (IOException e) {
                return ret;
            }
        } catch (Exception ex) {
            LogUtils.w("getProperties[" + propFileName + "] failed. " + ex.getMessage());
            // a failed load still caches the (possibly empty) properties
            mTestProp = config;
            ret = mTestProp;
            if (in == null) {
                return ret;
            }
            try {
                in.close();
                return ret;
            } catch (IOException e) {
                return ret;
            }
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            throw th;
        }
    }
}
