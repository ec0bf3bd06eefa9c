/*
 * Resolves the WeChat plug-in's resource ids by reflection. init walks the public fields of each
 * nested class and asks Resources for PREFIX plus the field name, under that class's resource
 * type, then stores the id back into the field. The lower-case class and field names are therefore
 * part of each lookup: renaming a field changes the resource it points to. A field whose resource
 * is absent gets 0.
 */
package com.lanvotec.plugin.sns.weixin.res;

import android.content.Context;
import android.content.res.Resources;

/**
 * The WeChat plug-in's resource ids, resolved by name ("elmetia_plugin_sns_weixin_" + field name)
 * at run time from the app's package (the SDK's resources are merged into the host app). Every
 * field is 0 until init runs.
 */
public class WXRes {

    private static final String PREFIX = "elmetia_plugin_sns_weixin_";

    public static final class string {
        public static int sns_name;
        public static int category;
        public static int version;
        public static int region;
        public static int name_friend;
        public static int name_circle;
        public static int share_target_friend;
        public static int share_target_circle;
        public static int image_type;
        public static int image_path_type;
        public static int error_metadata_missing;
        public static int error_metadata_missing_reason;
        public static int error_metadata_missing_desc;
        public static int error_activity_missing;
        public static int error_activity_missing_reason;
        public static int error_activity_missing_desc;
        public static int error_permission_missing;
        public static int error_permission_missing_reason;
        public static int error_permission_missing_desc;
        public static int error_network_unavailable;
        public static int error_network_unavailable_reason;
        public static int error_network_unavailable_desc;
        public static int error_client_not_installed;
        public static int error_client_not_installed_reason;
        public static int error_client_not_installed_desc;
        public static int error_image_null;
        public static int error_image_null_desc;
    }

    public static final class drawable {
        public static int weixin_friend;
        public static int weixin_circle;
    }

    public static final class integer {
        public static int priority;
    }

    public static final class array {
        public static int share_targets;
    }

    public static void init(Context context) {
        Resources r = context.getResources();
        String pkgName = context.getPackageName();
        // Each nested class mirrors one resource type; its field names complete the resource names.
        fill(string.class, "string", r, pkgName);
        fill(drawable.class, "drawable", r, pkgName);
        fill(integer.class, "integer", r, pkgName);
        fill(array.class, "array", r, pkgName);
    }

    private static void fill(Class<?> holder, String type, Resources r, String pkgName) {
        // getFields returns only public fields, so a private field is skipped. A public instance
        // field makes setInt(null, ...) throw, and a final one throws IllegalAccessException,
        // which is rethrown below.
        for (java.lang.reflect.Field f : holder.getFields()) {
            try {
                // For example, drawable.weixin_friend looks up
                // "elmetia_plugin_sns_weixin_weixin_friend" with type "drawable".
                f.setInt(null, r.getIdentifier(PREFIX + f.getName(), type, pkgName));
            } catch (IllegalAccessException e) {
                // init stops with an unchecked exception when a field cannot be written.
                throw new IllegalStateException(e);
            }
        }
    }
}
