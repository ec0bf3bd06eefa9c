/*
 * Looks up the QQ plug-in's string, drawable, integer and array resources by fixed names in the
 * host app's package and stores the ids in static fields, grouped by resource type.
 * loadResourceIds must run with a context of the host app before any field is read. If the app
 * does not define a name, getIdentifier returns 0, and Resources lookups reject that id, so a
 * missing resource shows up only when its id is used. Calling it again overwrites every field with
 * the same lookups.
 */
package com.lanvotec.plugin.sns.qq.resources;

import android.content.Context;
import android.content.res.Resources;

/**
 * The QQ plug-in's resource ids, resolved by name at run time from the app's package (the SDK's
 * resources are merged into the host app). Every field is 0 until loadResourceIds runs.
 */
public class QqResourceIds {

    /**
     * Each error case comes as a title, description and note triple, in the same order as the
     * title, description and note a KTPluginError carries.
     */
    public static final class StringIds {
        public static int pluginName;
        public static int category;
        public static int localizedName;
        public static int region;
        public static int version;
        public static int imageType;
        public static int imagePathType;
        public static int missingMetaDataTitle;
        public static int missingMetaDataDesc;
        public static int missingMetaDataNote;
        public static int missingActivityTitle;
        public static int missingActivityDesc;
        public static int missingActivityNote;
        public static int missingPermissionTitle;
        public static int missingPermissionDesc;
        public static int missingPermissionNote;
        public static int appNotInstalledTitle;
        public static int appNotInstalledDesc;
        public static int appNotInstalledNote;
        public static int networkErrorTitle;
        public static int networkErrorDesc;
        public static int networkErrorNote;
    }

    public static final class DrawableIds {
        public static int pluginIcon;
    }

    /**
     * Holds the id of the integer resource, not the priority itself; read the number through
     * Resources.getInteger.
     */
    public static final class IntegerIds {
        public static int priority;
    }

    /**
     * Holds the id of the array resource, not its entries.
     */
    public static final class ArrayIds {
        public static int shareableTargets;
    }

    /**
     * getIdentifier searches by name, which is slower than a compiled resource constant, so
     * resolve the ids once here and read the cached fields afterwards.
     */
    public static void loadResourceIds(Context context) {
        Resources r = context.getResources();
        String pkgName = context.getPackageName();

        // Every name starts with elmetia_plugin_sns_qq_. A typo in a name leaves only that field
        // at 0, and no error is raised.
        StringIds.pluginName = r.getIdentifier("elmetia_plugin_sns_qq_name", "string", pkgName);
        StringIds.category = r.getIdentifier("elmetia_plugin_sns_qq_category", "string", pkgName);
        StringIds.localizedName = r.getIdentifier("elmetia_plugin_sns_qq_localized_name", "string", pkgName);
        StringIds.region = r.getIdentifier("elmetia_plugin_sns_qq_region", "string", pkgName);
        StringIds.version = r.getIdentifier("elmetia_plugin_sns_qq_version", "string", pkgName);
        StringIds.imageType = r.getIdentifier("elmetia_plugin_sns_qq_image_type", "string", pkgName);
        StringIds.imagePathType = r.getIdentifier("elmetia_plugin_sns_qq_image_path_type", "string", pkgName);
        StringIds.missingMetaDataTitle = r.getIdentifier("elmetia_plugin_sns_qq_missing_metadata_title", "string", pkgName);
        StringIds.missingMetaDataDesc = r.getIdentifier("elmetia_plugin_sns_qq_missing_metadata_desc", "string", pkgName);
        StringIds.missingMetaDataNote = r.getIdentifier("elmetia_plugin_sns_qq_missing_metadata_note", "string", pkgName);
        StringIds.missingActivityTitle = r.getIdentifier("elmetia_plugin_sns_qq_missing_activity_title", "string", pkgName);
        StringIds.missingActivityDesc = r.getIdentifier("elmetia_plugin_sns_qq_missing_activity_desc", "string", pkgName);
        StringIds.missingActivityNote = r.getIdentifier("elmetia_plugin_sns_qq_missing_activity_note", "string", pkgName);
        StringIds.missingPermissionTitle = r.getIdentifier("elmetia_plugin_sns_qq_missing_permission_title", "string", pkgName);
        StringIds.missingPermissionDesc = r.getIdentifier("elmetia_plugin_sns_qq_missing_permission_desc", "string", pkgName);
        StringIds.missingPermissionNote = r.getIdentifier("elmetia_plugin_sns_qq_missing_permission_note", "string", pkgName);
        // The resource names say not_installed while the fields say appNotInstalled. The strings
        // here, not the field names, must match the resource files.
        StringIds.appNotInstalledTitle = r.getIdentifier("elmetia_plugin_sns_qq_not_installed_title", "string", pkgName);
        StringIds.appNotInstalledDesc = r.getIdentifier("elmetia_plugin_sns_qq_not_installed_desc", "string", pkgName);
        StringIds.appNotInstalledNote = r.getIdentifier("elmetia_plugin_sns_qq_not_installed_note", "string", pkgName);
        StringIds.networkErrorTitle = r.getIdentifier("elmetia_plugin_sns_qq_network_error_title", "string", pkgName);
        StringIds.networkErrorDesc = r.getIdentifier("elmetia_plugin_sns_qq_network_error_desc", "string", pkgName);
        StringIds.networkErrorNote = r.getIdentifier("elmetia_plugin_sns_qq_network_error_note", "string", pkgName);

        // Each lookup passes its resource type, so a name that the app defines only under another
        // type also resolves to 0.
        DrawableIds.pluginIcon = r.getIdentifier("elmetia_plugin_sns_qq_icon", "drawable", pkgName);
        IntegerIds.priority = r.getIdentifier("elmetia_plugin_sns_qq_priority", "integer", pkgName);
        ArrayIds.shareableTargets = r.getIdentifier("elmetia_plugin_sns_qq_share_targets", "array", pkgName);
    }
}
