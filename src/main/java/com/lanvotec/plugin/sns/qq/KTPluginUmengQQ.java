/*
 * Exposes QQ sign-in, sharing and user-info requests through the KTPluginSnsBase plugin contract,
 * using the Umeng social SDK. onCreate loads QqResourceIds and caches a full checkRequirements
 * run, and the names, icons and error texts read later come from those ids. authorize and
 * postStatus first pass checkAvailability, which reports the first failing check through the
 * callback. They then start KTPluginUmengQQActivity with an "action" extra and store the callback
 * in the static sSSOCallback. For sharing, title, content, url and an optional image go into the
 * intent's bundle, with the image shrunk and re-encoded as JPEG below 32768 bytes.
 */
package com.lanvotec.plugin.sns.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.qq.resources.QqResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.OauthHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * QQ
 */

public class KTPluginUmengQQ extends KTPluginSnsBase {

    public static final String DESCRIPTOR = "com.umeng.share";

    /**
     * Filled once by onCreate with a callback-less checkRequirements run, so it lists every
     * failing group (up to three) instead of stopping at the first. integrationError hands back
     * this same list, or null before onCreate has run.
     */
    private ArrayList<KTPluginError>    integrationErrors;
    /**
     * Created on the first property call and kept for the life of this instance.
     */
    private HashMap<String, Object>     propertyCache;
    /**
     * Manifest meta-data keys that checkRequirements requires to be non-empty; each missing key is
     * added to the code 11002 error text on its own line.
     */
    private static final String[]       appIdKeys = {
            "QQ_APPID"
    };

    /**
     * Passed to SysUtils.checkPerssion; every name it reports back is appended to the permission
     * error description.
     */
    private static final String[] requiredPermissions = {
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"


    };

    /**
     * Class names checked one by one with SysUtils.checkActivity. The first is the activity that
     * startAuthActivity, startShareActivity and startUserInfoActivity launch.
     */
    private static final String[]       requiredActivities = {
            "com.lanvotec.plugin.sns.qq.KTPluginUmengQQActivity",
            "com.tencent.tauth.AuthActivity"
    };

    /**
     * Reads the plugin name through a resource id in QqResourceIds, so loadResourceIds must have
     * run first, which onCreate does. getName, and through it clearAuthorization and account, go
     * through here.
     */
    static String loadAppName(Context context) {
        return context.getString(QqResourceIds.StringIds.pluginName);
    }

    @Override
    public String getCategory(Context context) {
        return context.getString(QqResourceIds.StringIds.category);
    }

    /**
     * A null context gives null and null args give the icon. Otherwise the icon comes back only
     * when target is empty or equals getName and size is "medium" in any letter case. For example,
     * size "MEDIUM" with no target gives the icon, while size "small" or another plugin's name as
     * target gives null.
     */
    @Override
    public Drawable localizedIcon(Context context, HashMap args, final Callback callback) {
        if (context == null) {
            return null;
        }

        if (args == null) {
            return context.getResources().getDrawable(QqResourceIds.DrawableIds.pluginIcon);
        }

        String size = (String)args.get("size");
        String target = (String)args.get("target");


        boolean isCurrentTarget = TextUtils.isEmpty(target) || target.equals(getName(context));
        boolean isMediumIcon = "medium".equalsIgnoreCase(size);

        if (isCurrentTarget && isMediumIcon) {
            return context.getResources().getDrawable(QqResourceIds.DrawableIds.pluginIcon);
        }

        return null;
    }

    @Override
    public String getName(Context context) {
        return loadAppName(context);
    }

    /**
     * Static, so one slot is shared by every instance. Each start*Activity method overwrites it
     * just before startActivity, so a later request replaces the callback of an earlier one.
     */
    public static Callback sSSOCallback = null;
    /**
     * Launches the plugin activity with action "action.auth". The caller gets no result here; the
     * callback is handed on only through sSSOCallback.
     */
    private void startAuthActivity(Context context, Callback callback) {
        Intent intent = new Intent();
        intent.putExtra("action", "action.auth");
        intent.setClass(context, KTPluginUmengQQActivity.class);
        this.sSSOCallback  = callback;
        context.startActivity(intent);

    }

    /**
     * Each text field is read from args with a String cast, and a missing key puts a null value
     * into the bundle rather than leaving the key out.
     */
    private void startShareActivity(Context context, HashMap args, Callback callback) {
        Intent intent = new Intent();
        intent.putExtra("action", "action.share");

        Bundle bundle = new Bundle();


        bundle.putString("title", (String) args.get("title"));
        bundle.putString("content", (String) args.get("content"));
        bundle.putString("url", (String) args.get("url"));

        Object image = args.get("image");
        if(image!=null){
            // The image is passed with 128 by 128 bounds and re-encoded as JPEG before it goes
            // into the bundle. An empty result was reported as 11003 and nothing is shared.
            byte[] imageBytes = prepareImageBytes(context, image, callback);
            if (imageBytes.length <= 0) {
                return;
            }
            bundle.putByteArray("image", imageBytes);
        }

        intent.putExtras(bundle);

        intent.setClass(context, KTPluginUmengQQActivity.class);
        // The callback is stored only after the image step succeeded, so an empty image leaves
        // sSSOCallback holding whatever an earlier request set.
        this.sSSOCallback  = callback;
        context.startActivity(intent);

    }


    /**
     * Turns a file path, Bitmap or byte array into bounded JPEG bytes: optimizeBitmap fits it into
     * 128 by 128, bitmapToJpeg encodes it and compressImage keeps it below 32768 bytes. An empty
     * path only logs, and an object of any other type is not decoded, so bitmap stays null in both
     * cases.
     */
    private static final byte[] prepareImageBytes(Context context, Object object, final Callback callback) {
        Bitmap bitmap = null;
        if (object instanceof String) {
            String path = (String)object;
            if (!TextUtils.isEmpty((path))) {
                bitmap = BitmapUtil.optimizeBitmap(path, 128, 128);
            } else {
                KTLog.d("KTPluginUmengQQ", "image null");
            }
        } else if (object instanceof Bitmap) {
            bitmap = BitmapUtil.optimizeBitmap((Bitmap)object, 128, 128);
        } else if (object instanceof byte[]) {
            bitmap = BitmapUtil.optimizeBitmap((byte[])object, 128, 128);
        }
        byte[] data = BitmapUtil.bitmapToJpeg(bitmap);
//        最大32k
       data = compressImage(data,32768);
        // Integer division logs whole kilobytes, so 30000 bytes shows as 29 and anything under
        // 1024 bytes shows as 0.
        KTLog.e("KTPluginUmengQQ","QQ Share(Size): "+(data.length)/1024);
        // An empty result reports 11003 through the callback; startShareActivity then shares
        // nothing.
        if (data.length <= 0 && callback != null) {
            KTPluginError error = new KTPluginError(11003, "", "", "", context);
            KTPluginExecutor.dispatchExecutionFailure(callback, error);
        }
        return data;
    }

    /**
     * Input under maxSize bytes is returned unchanged. Larger input is decoded, then re-encoded as
     * JPEG at quality 100*0.8^times for times 1..10: 80, 64, 51, 40, 32, 26, 20, 16, 13, 10. The
     * first attempt under the limit wins.
     */
    private static final byte[] compressImage(byte[] bitmapBytes,int maxSize) {
        KTLog.d("KTPluginUmengQQ", "cur Size = " + (bitmapBytes.length)/1024 + " KB");
        // The comparison is >=, so input of exactly maxSize bytes is also recompressed.
        if(bitmapBytes.length>=maxSize) {
            Bitmap bitmap = null;
            ByteArrayOutputStream outputStream = null;
            boolean completed = false;
            int quality = 100;
            int times = 1;
            byte[] dstByte = bitmapBytes;
            // One stream is reused for every attempt; reset after a failed attempt makes size()
            // measure only the latest encoding.
            outputStream = new ByteArrayOutputStream();
            bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            while (!completed) {
                // If all ten attempts stay at or above maxSize, the tenth reset leaves the stream
                // empty. An empty array is then returned, and prepareImageBytes reports it as
                // 11003.
                if (times > 10) {
                    break;
                }
                // Quality is derived from times rather than stepped down, and the cast truncates:
                // times 3 gives 100 * 0.512 = 51.2, stored as 51.
                quality = (int) (100 * Math.pow(0.8, times));
                KTLog.d("KTPluginUmengQQ", "quality = " + quality);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                KTLog.d("KTPluginUmengQQ", "QQ Thumb Size = " + (outputStream.toByteArray().length)/1024 + " KB");
                if(outputStream.size()>=maxSize){
                    times++;
                    outputStream.reset();
                }else{
                    completed = true;
                }
            }
            if (outputStream != null) {
                dstByte = outputStream.toByteArray();
                // The decoded bitmap is local to this call, so it is recycled once its bytes have
                // been copied out.
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            return dstByte;
        }else{
            return bitmapBytes;
        }

    }
    /**
     * Launches the plugin activity with action "action.getinfo"; it is reached only from
     * requestUserInfo.
     */
    private void startUserInfoActivity(Context context, Callback callback) {
        Intent intent = new Intent();
        intent.putExtra("action", "action.getinfo");
        intent.setClass(context, KTPluginUmengQQActivity.class);
        this.sSSOCallback  = callback;
        context.startActivity(intent);
    }

    @Override
    public int getPriority(Context context) {
        // Read from an integer resource on each call rather than cached.
        return context.getResources().getInteger(QqResourceIds.IntegerIds.priority);
    }

    @Override
    public String getVersion(Context context) {
        return context.getString(QqResourceIds.StringIds.version);
    }

    /**
     * Ignores both arguments and returns the list cached by onCreate, so it does not reflect any
     * change in the manifest checks since then.
     */
    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> optionalConfig) {
        return integrationErrors;
    }

    @Override
    public String localizedName(Context context) {
        return localizedName(context, null, null);
    }

    @Override
    public String localizedName(Context context, HashMap args, Callback callback) {
        return context.getString(QqResourceIds.StringIds.localizedName);
    }

    @Override
    public String region(Context context, HashMap args, Callback callback) {
        return context.getString(QqResourceIds.StringIds.region);
    }

    @Override
    public void onCreate(Context context) {
        // loadResourceIds must come first because checkRequirements builds its error texts from
        // QqResourceIds strings. The null callback makes checkRequirements check all three groups
        // and dispatch nothing.
        QqResourceIds.loadResourceIds(context);

        integrationErrors = checkRequirements(context, null);
    }

    @Override
    public String[] shareableTargets(Context context, HashMap args, Callback callback) {
        // A null context gives null rather than an empty array.
        if (context != null) {
            return context.getResources().getStringArray(QqResourceIds.ArrayIds.shareableTargets);
        } else {
            return null;
        }
    }

    /**
     * Returns true once the auth activity is started, before any sign-in outcome is known. On
     * false, checkAvailability has already passed the reason to dispatchExecutionFailure, except
     * when the context is null.
     */
    @Override
    public boolean authorize(Context context, HashMap optionalConfig, Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }

        startAuthActivity(context, callback);

        return true;
    }

    /**
     * Checks run in a fixed order and stop at the first failure. They are: client package
     * installed (11001), checkRequirements (11002), network (11009), the SSO handler's own client
     * check (11001), then checkRequirements again, whose emptiness becomes the result. A null
     * context returns false before any error is built.
     */
    @Override
    public boolean checkAvailability(Context context, HashMap optionalConfig, final Callback callback) {
        if (context == null) {
            return false;
        }

        // The client is checked twice: by package name here and through QZoneSsoHandler below.
        // Each failure returns false; it is dispatched only when there is a callback.
        String packageName = "com.tencent.mobileqq";
        if (!DeviceConfig.isAppInstalled(packageName, context)) {
            KTPluginError error = new KTPluginError(11001, context.getString(QqResourceIds.StringIds.appNotInstalledTitle),
                    context.getString(QqResourceIds.StringIds.appNotInstalledDesc),
                    context.getString(QqResourceIds.StringIds.appNotInstalledNote), context);
            KTPluginExecutor.dispatchExecutionFailure(callback, error);
            return false;
        }

        ArrayList<KTPluginError> errors = checkRequirements(context, callback);
        // A non-empty list means checkRequirements has already dispatched its first error when a
        // callback was given, so the else branch only returns false.
        if (errors.isEmpty()) {
            if (!SysUtils.isNetworkAvailable(context)) {
                KTPluginError error = new KTPluginError(11009, context.getString(QqResourceIds.StringIds.networkErrorTitle),
                        context.getString(QqResourceIds.StringIds.networkErrorDesc),
                        context.getString(QqResourceIds.StringIds.networkErrorNote), context);
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return false;
            } else {
                // QQ_APPID was confirmed non-empty by checkRequirements just above; both values go
                // to the Umeng SSO handler.
                String appId = SysUtils.getMetaData(context, "QQ_APPID");
                String appKey = SysUtils.getMetaData(context, "QQ_APPKEY");

                //检测客户端是否已经安装
                QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) context, appId, appKey);
                if(!qZoneSsoHandler.isClientInstalled()) {
                    KTPluginError error = new KTPluginError(11001, context.getString(QqResourceIds.StringIds.appNotInstalledTitle),
                            context.getString(QqResourceIds.StringIds.appNotInstalledDesc),
                            context.getString(QqResourceIds.StringIds.appNotInstalledNote), context);
                    KTPluginExecutor.dispatchExecutionFailure(callback, error);
                    return false;
                }
                return checkRequirements(context, callback).isEmpty();
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true even when startShareActivity stops on an empty image; that failure reaches the
     * caller only as 11003 through the callback.
     */
    @Override
    public boolean postStatus(Context context, HashMap args, final Callback callback) {
        if (!checkAvailability(context, null, callback)) {
            return false;
        }
        KTLog.d("KTPluginUmengQQ", "KTPluginShareSdk.postStatus");
        startShareActivity(context, args, callback);
        return true;
    }

    /**
     * Checks meta-data keys, then activities, then permissions. Each failing group adds one code
     * 11002 error whose description is a localized prefix plus the missing names, one per line.
     * With a callback it dispatches the first failing group and returns a one-item list. With null
     * it collects all groups, so a missing QQ_APPID and a missing AuthActivity yield two errors.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<KTPluginError> checkRequirements(Context context, final Callback callback) {
        ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
        String missingItems = "";
        for (String key : appIdKeys) {
            String value = SysUtils.getMetaData(context, key);
            if (TextUtils.isEmpty(value)) {
                missingItems += (key + '\n');
            }
        }
        if (!TextUtils.isEmpty(missingItems)) {
            String title = context.getString(QqResourceIds.StringIds.missingMetaDataTitle);
            String desc = context.getString(QqResourceIds.StringIds.missingMetaDataDesc) + missingItems;
            String note = context.getString(QqResourceIds.StringIds.missingMetaDataNote);
            KTPluginError error = new KTPluginError(11002, title, desc, note, context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }

        // Cleared so the activity list does not carry over the meta-data keys found missing above.
        missingItems = "";
        for (String activity : requiredActivities) {
            if(!SysUtils.checkActivity(context,activity)){
                missingItems += activity + '\n';
            }
        }
        if (!TextUtils.isEmpty(missingItems)) {
            String  title   = context.getString(QqResourceIds.StringIds.missingActivityTitle);
            String  desc    = context.getString(QqResourceIds.StringIds.missingActivityDesc) + missingItems;
            String  note    = context.getString(QqResourceIds.StringIds.missingActivityNote);
            KTPluginError   error   = new KTPluginError(11002, title, desc, note, context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }

        List<String> missingPermissions = SysUtils.checkPerssion(context, requiredPermissions);
        // A null result counts as no missing permissions.
        if (missingPermissions != null && !missingPermissions.isEmpty()) {
            String  title   = context.getString(QqResourceIds.StringIds.missingPermissionTitle);
            String  desc    = context.getString(QqResourceIds.StringIds.missingPermissionDesc);
            String  note    = context.getString(QqResourceIds.StringIds.missingPermissionNote);
            for (String p : missingPermissions) {
                desc += p + "\n";
            }
            KTPluginError   error   = new KTPluginError(11002, title, desc, note, context);
            errors.add(error);
            if (callback != null) {
                KTPluginExecutor.dispatchExecutionFailure(callback, error);
                return errors;
            }
        }

        return errors;
    }

    /**
     * Builds the cache on the first call, so context is used only then. region is always "China",
     * and unknown keys give null.
     */
    @Override
    public Object property(Context context, String key) {
        if (propertyCache == null) {
            propertyCache = new HashMap<String, Object>();
            propertyCache.put("region", "China");
            propertyCache.put("image.type", context.getString(QqResourceIds.StringIds.imageType));
            propertyCache.put("image.path.type", context.getString(QqResourceIds.StringIds.imagePathType));
        }
        return propertyCache.get(key);
    }

    /**
     * Unlike authorize and postStatus, runs no checkAvailability first. Nothing is returned, and
     * the callback is handed on through sSSOCallback.
     */
    @Override
    public void requestUserInfo(Context context, HashMap optionalConfig, final Callback callback) {
        KTLog.d("KTPluginUmengQQ", "requestUserInfo");
        startUserInfoActivity(context, callback);
    }

    /**
     * Drops the account stored under getName and the Umeng QZONE OAuth record, then reports
     * success with a null result. This method has no failure path of its own.
     */
    @Override
    public void clearAuthorization(Context context, HashMap optionalConfig, final Callback callback) {
        KTSNSUtils.clearAuthorization(context, getName(context));
        OauthHelper.remove(context, SHARE_MEDIA.QZONE);
        if (callback != null) {
            KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        }
    }

    /**
     * Loads the account stored under getName; optionalConfig and callback play no part.
     */
    @Override
    public KTSNSAccount account(Context context, HashMap optionalConfig, final Callback callback) {
        return KTSNSUtils.loadAccount(context,getName(context));
    }
}
