/*
 * Wraps a host Context so that code and resources come from an external apk. The constructor first
 * reads the apk into a new AssetManager and takes the package name from its manifest, then builds
 * a class loader, a Resources over that AssetManager, and a theme. Callers then get the apk's
 * assets, resources, theme, package name and classes through the usual Context getters, while
 * other calls go to the wrapped host context. String lookups fall back to host resources, and
 * layout inflaters are requested from a platform-internal factory bound to this context.
 */
package com.ZaldaTo.rec.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.ZaldaTo.rec.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 加载外部apk资源与代码的Context
 */
public class LYContext extends ContextWrapper {
    private LYClassLoader mClassLoader;
    private AssetManager mAssetManager;
    private String mPackageName;
    
    private Context containerContext;

    private Resources mResources;
    
    private Resources.Theme mTheme;
    
    public LYContext(Context containerContext, String pathDex) {
        super(containerContext);      
        
        this.containerContext = containerContext;
        
        // Must run before the Resources below is built, because it sets mAssetManager; on failure
        // it only prints the stack trace, so mAssetManager and mPackageName may remain null.
        loadResources(containerContext, pathDex);
        
        // Optimized dex output goes into the host's private "dex" directory, and no native library
        // path is given.
        mClassLoader = new LYClassLoader(pathDex, containerContext.getDir("dex", Context.MODE_PRIVATE).
            getAbsolutePath(), null, containerContext.getClassLoader());
                
        final Resources superRes = containerContext.getResources();
        // Display metrics and configuration are copied from the host so apk resources resolve for
        // the same screen and locale.
        mResources = new Resources(mAssetManager, superRes.getDisplayMetrics(),
                superRes.getConfiguration()) {
            @Override
            public String getString(int id) throws NotFoundException {
                String string = null;
                try {
                    string = super.getString(id);
                } catch (Exception e) {
                    try {
                        string = superRes.getString(id);
                    } catch (Exception e2) {
                        LogUtils.w("LYContext.getString(" + id + ") failed. " + e2.getMessage());
                        string = "";
                    }
                }
                return string;
            }
        };
        mTheme = mResources.newTheme();
        // Applied with force=true so the style's attributes override any already set on the new
        // theme.
        mTheme.applyStyle(android.R.style.Theme_NoTitleBar, true);
    }
    private void loadResources(Context containerContext, String pathDex) {
        try {
            // addAssetPath is reached through reflection because it is not public API; the path is
            // the same apk later handed to the class loader.
            AssetManager am = AssetManager.class.newInstance();
            Method method = am.getClass().getMethod("addAssetPath", String.class);
            method.invoke(am, pathDex);
            mAssetManager = am;

            // 取得package name
            XmlResourceParser xml = mAssetManager.openXmlResourceParser("AndroidManifest.xml");
            String packageName = null;
            int eventType = xml.getEventType();
            // The label lets the scan stop at the first manifest start tag instead of walking the
            // whole document.
            manifestLoop:
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = xml.getName();
                    if ("manifest".equals(tag)) {
                        packageName = xml.getAttributeValue(null, "package");
                        break manifestLoop;
                    }
                    break;
                }
                eventType = xml.nextToken();
            }            
            xml.close();

            // Throwing here only routes into the catch below, which prints the trace;
            // mAssetManager is already set while mPackageName stays null.
            if (null == packageName) throw new Exception("package not found in AndroidManifest.xml [" + 
                    pathDex + "]");
            mPackageName = packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取AssetManager
     */
    public AssetManager getAssetManager() {
        return mAssetManager;
    }
    
    @Override
    public AssetManager getAssets() {
        return getAssetManager();
    }
    
    @Override
    public LYClassLoader getClassLoader() {
        return mClassLoader;
    }
    
    public Context getContainerContext() {
        return containerContext;
    }
    
    public int getId(String resName, String typeName) {
        // Resolves names inside the apk's package; getIdentifier returns 0 when the name is
        // absent.
        return mResources.getIdentifier(resName, typeName, getPackageName());
    }
    
    @Override
    public String getPackageName() {
        return mPackageName;
    }
    
    public byte[] getRawResource(int id) {
        int bufferSize = 4096;
        InputStream inputStream = openRawResource(id);
        try {
            // available() only sizes the output buffer's initial capacity; the loop copies up to
            // 4096 bytes per read until end of stream, e.g. a 10000-byte file arrives as 4096,
            // 4096 and 1808. Any exception while reading yields an empty array.
            final int length = inputStream.available();
            if (length > 0)
                bufferSize = length;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufferSize);
            byte[] buffer = new byte[4096];
            for (int count = 0;(count = inputStream.read(buffer)) != -1;) {
                outputStream.write(buffer, 0, count);
            }
            inputStream.close();
            return outputStream.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }   
    
    @Override
    public Resources getResources() {
        return mResources;
    }
    
    @Override
    public Object getSystemService(String name) {
        // Only the layout inflater is replaced; any reflection failure is printed and falls
        // through to the host's service.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {            
            try {
                Class pmCls = Class.forName("com.android.internal.policy.PolicyManager");
                Method method = pmCls.getMethod("makeNewLayoutInflater", Context.class);               
                return method.invoke(pmCls, this);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
               e.printStackTrace();
            }
        }
        return super.getSystemService(name);
    }   
    
    @Override
    public Resources.Theme getTheme() {
        return mTheme;
    }
    
    public InputStream openRawResource(int id) {
        return mResources.openRawResource(id);
    }
}
