/*
 * Singleton facade that loads a UI controller from an external apk and forwards show, dismiss,
 * toolbar and lifecycle calls to it. Construction first finds which host activity is marked to own
 * the UI, then builds an LYContext over res.apk and reflects the controller's static getInstance;
 * every forwarding method does nothing if that load failed. A background request decides whether
 * the floating toolbar may appear, and the pause flag, current activity name and owning activity
 * together gate when it is shown. Showing or dismissing the UI also reports background or
 * foreground to a callback held by RecPlay.
 */
package com.ZaldaTo.rec.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.utils.HttpUtils;
import com.ZaldaTo.rec.utils.LogUtils;
import com.ZaldaTo.rec.utils.PreferencesUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 管理UI的类
 */
public class RecPlayUI {

    /**
     * UI的接口类
     */
    public interface IRecPlayUI {
        public static int TYPE_SHARE = 1;
        public static int TYPE_MY_VIDEO = 2;
        public static int TYPE_CLOUD_VIDEO = 3;
        public static int TYPE_FORUM = 4;
        
        public boolean isShowUI();

        public void showUI(int type);
        public void showUI(int type, Intent intent);
        
        public void dismissUI();
        public void release();
        
        public void showToolBar();
        public void removeToolBar();
        public void hideToolBar();
        
        public void onResume();
        public void onPause();
        
        public void onReveal();
    }
    /**
     * 进入前台/后台的回调
     */
    public interface IEnterForeOrBackCallback {
        public void onEnterForeground();
        public void onEnterBackground();
    }
    
    private static final String FLAG_RECPLAY_UI = "RECPLAY_UI";
    /**
     * Activity the toolbar belongs to, set at construction from manifest metadata or preferences,
     * or later by setU3dActivity; while null the toolbar is never shown.
     */
    private String showUIActivity;
    /**
     * Canonical class name of the latest activity passed to getInstance or setU3dActivity;
     * compared with showUIActivity in the async toolbar check.
     */
    private String currentActivity;
    /**
     * Set by onPause, hideToolBar and removeToolBar, cleared by onResume and showToolBar; the
     * async callback skips showing while it is true.
     */
    private boolean isPause;
    /**
     * Written by the request thread and read on the main thread; false until the request returns
     * SHOW_TOOLBAR.
     */
    protected boolean mShowToolBar;
    private Thread thread;
    
    private static RecPlayUI sPlayUI;
    private IRecPlayUI mIPlayUI;
    
    private static final int SHOW_TOOLBAR = 1;

    /**
     * Static so it outlives release(); a later instance reuses the same context and class loader
     * instead of opening the apk again.
     */
    private static LYContext lyContext;  
    
    /**
     * Creates the instance and starts the toolbar request only once; each call still records the
     * caller as current activity when it is an Activity.
     */
    public static RecPlayUI getInstance(Context context) {
        if (sPlayUI == null) {
            sPlayUI = new RecPlayUI(context);
            sPlayUI.requestFloatViewFlag(context);
        }
        if (context instanceof Activity) {
            sPlayUI.setCurrentActivity(((Activity)context).getClass().getCanonicalName());
        }
        return sPlayUI;
    }
    
    @SuppressLint("NewApi")
    private RecPlayUI(Context context) {
        // 解析 AndroidManifest.xml 下 RECPLAY_UI 的设置
        parseActivityMetadata(context);
        try {     
            String pathDex = getDexPath(context);                    
            if (lyContext == null) lyContext = new LYContext(context, pathDex);
            Class<?> uiClass = lyContext.getClassLoader().
                    loadClass("com.ZaldaTo.ui.engine.UIController");            
            Method method = uiClass.getMethod("getInstance", Context.class);            
            // getInstance is static, so the receiver passed to invoke is ignored; the controller
            // receives the LYContext to see the apk's resources and classes. Caught failures leave
            // mIPlayUI null, which every public method checks.
            mIPlayUI = (IRecPlayUI)method.invoke(uiClass, lyContext);

        }  catch (ClassNotFoundException cfe) {
            cfe.printStackTrace();
        } catch (NoSuchMethodException nsme) {
            LogUtils.w(LogUtils.getStackTraceString(nsme));
        } catch (IllegalArgumentException iae) {
            LogUtils.w(LogUtils.getStackTraceString(iae));
        } catch (IllegalAccessException iae) {
            LogUtils.w(LogUtils.getStackTraceString(iae));
        } catch (InvocationTargetException ite) {
            LogUtils.w(LogUtils.getStackTraceString(ite));
        }
    }
    private static String getDexPath(Context context) {      
        String pathDex = "";        
        
        // The apk is looked up under a fixed subdirectory of the app's files directory, and its
        // path is used only if the file exists.
        File resApk = new File(context.getFilesDir() + File.separator + "V1.0.20_1429" + 
                File.separator + "res.apk");            
        
        if (resApk.exists()) {
            pathDex = resApk.getAbsolutePath();
        }
        return pathDex;
    }
    /**
     * 隐藏UI
     */
    public void dismissUI() {
        if (mIPlayUI != null) {
            mIPlayUI.dismissUI();
            
            // Hiding the UI reports a return to foreground, the opposite of showUI below.
            if (RecPlay.mEnterForeOrBackCallback != null) {
                RecPlay.mEnterForeOrBackCallback.onEnterForeground();
            }
        }
    }
    
    /**
     * 隐藏悬浮球
     */
    public void hideToolBar() {
        isPause = true;
        if (mIPlayUI != null) {
            mIPlayUI.hideToolBar();
        }
    }
    public boolean isShowUI() {
        return mIPlayUI != null ? mIPlayUI.isShowUI() : false;
    }
    
    public void onPause() {
        isPause = true;
        if (mIPlayUI != null) {             
            mIPlayUI.onPause();
            // Pausing also hides the toolbar, so onResume has to show it again when allowed.
            mIPlayUI.hideToolBar();
        }
    }
    
    public void onResume() {
        isPause = false;
        if (mIPlayUI != null) {
            mIPlayUI.onResume();
            // Shows the toolbar again only when the fetched flag allowed it and an owning activity
            // is known; unlike the async check it does not compare the current activity.
            if (mShowToolBar && showUIActivity != null) {      
                mIPlayUI.showToolBar();
            }
        }
    }
    
    public void onReveal() {
        if (mIPlayUI != null) {   
            mIPlayUI.onReveal();
        }
    }
    
    /**
     * 销毁对象
     */
    public void release() {
        if (mIPlayUI != null) {
            mIPlayUI.release();
        }
        // Only the singleton reference is cleared; the static lyContext is kept, so the next
        // getInstance constructs a new RecPlayUI over the same context.
        sPlayUI = null;
    }
    
    /**
     * 移除悬浮球，比较彻底的hide方法
     */
    public void removeToolBar() {
        isPause = true;
        if (mIPlayUI != null) {
            mIPlayUI.removeToolBar();
        }
    }
    
    public void requestFloatViewFlag(final Context context) {        
        // The flag fetch runs off the main thread; a result equal to SHOW_TOOLBAR (1) enables the
        // toolbar and any other value disables it.
        thread = new Thread(new Runnable() {            
            @Override
            public void run() {                
                int flag = HttpUtils.requestFloatViewFlag(context);
                mShowToolBar = SHOW_TOOLBAR == flag;
                if (mShowToolBar) {
                    // The show is posted to the main looper and re-checks the pause flag and that
                    // the current activity is the owning one, since both may change while the
                    // request is in flight.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isPause &&  (showUIActivity != null) && 
                                    showUIActivity.equals(currentActivity)) {
                                showToolBar();                                
                            }
                        }
                    });                    
                }
            }
        });                  
        thread.start();
    } 
    
    /**
     * 设置当前的activity
     */
    public void setCurrentActivity(String activityName){
        currentActivity = activityName;    
    }
    
    /**
     * 设置对应的U3d activity
     */
    public void setU3dActivity(Activity activity){
        // Marks the activity as both current and owning, so toolbar checks pass for it even
        // without manifest metadata.
        currentActivity = activity.getClass().getCanonicalName();
        showUIActivity = currentActivity;
    }
    
    /**
     * 显示悬浮球
     */
    public void showToolBar() {
        isPause = false;
        // The pause flag is cleared even when the toolbar stays hidden because the flag or owner
        // is missing.
        if (mIPlayUI != null && mShowToolBar) {
            if (showUIActivity != null)                 
                mIPlayUI.showToolBar();
        }
    }
    
    /**
     * 显示UI,无跳转参数
     * @param type 要显示的类型
     */
    public void showUI(int type) {
        if (mIPlayUI != null) {
            mIPlayUI.showUI(type);
            
            // Showing the UI reports the host as entering background.
            if (RecPlay.mEnterForeOrBackCallback != null) {
                RecPlay.mEnterForeOrBackCallback.onEnterBackground();
            }
        }
    }
    
    /**
     * 显示UI
     * @param type 要显示的类型
     * @param intent 需要携带的参数
     */
    public void showUI(int type, Intent intent) {
        if (mIPlayUI != null) {
            mIPlayUI.showUI(type, intent);
            
            if (RecPlay.mEnterForeOrBackCallback != null) {
                RecPlay.mEnterForeOrBackCallback.onEnterBackground();
            }
        }
    }
    
    /**
     * 解析AndroidManifest.xml activity的tag下 
     * <meta-data android:name="RECPLAY_UI" android:value="true"/>
     */
    private void parseActivityMetadata(Context context) {
        PackageManager pm = context.getPackageManager();
        String  packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            // GET_ACTIVITIES lists the activities but may leave their metaData null, so each such
            // activity is queried again below with GET_META_DATA.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException e) {
            LogUtils.e("parseActivityMetadata failed.");
        }
        if(packageInfo == null || packageInfo.activities == null || 
                packageInfo.activities.length == 0) {
            return;
        }
        for (ActivityInfo info : packageInfo.activities) {
            String activityName = info.name;
            Bundle metaData = info.metaData;
            if(metaData == null){
                try {
                    ActivityInfo infoWithMetaData = pm.getActivityInfo(
                             new ComponentName(packageName, activityName),
                             PackageManager.GET_META_DATA);
                     metaData = infoWithMetaData.metaData;
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The first activity whose RECPLAY_UI value reads "true" in any letter case wins, so
            // "TRUE" or a boolean true both match; otherwise a stored preference under the
            // activity name plus ".RECPLAY_UI" can mark it.
            if (null != metaData && metaData.containsKey(FLAG_RECPLAY_UI) &&
                    "true".equals(metaData.get(FLAG_RECPLAY_UI).toString().toLowerCase())) {
                showUIActivity = activityName;
                break;
            } else { // 该activity已经在file中被记录UI 
                boolean hasUI = PreferencesUtils.getBoolean(context, activityName + "." + FLAG_RECPLAY_UI);
                if (hasUI) {
                    showUIActivity = activityName;
                    break;
                }
            }
        }              
        // 写入file
        if (!TextUtils.isEmpty(showUIActivity)) {
            PreferencesUtils.putString(context, "showUIActivity", showUIActivity);
        }
    }
}
