/*
 * Looks up the Sina Weibo plug-in's string, drawable, integer and array resources by fixed names
 * in the host app's package and stores the ids in static fields, grouped by resource type. init
 * must run with a context of the host app before any field is read. A name the app does not define
 * gets 0 from getIdentifier and fails only when that id is used. Running init again rewrites every
 * field with the same lookups.
 */
package com.lanvotec.plugin.sns.sinaweibo.res;

import android.content.Context;
import android.content.res.Resources;

/**
 * The Sina Weibo plug-in's resource ids, resolved by name at run time from the app's package (the
 * SDK's resources are merged into the host app). Every field is 0 until init runs.
 */
public class SinaWeiboResources {

    /**
     * Error texts come as error, message and suggestion triples, the counterparts of a
     * KTPluginError's title, description and note; unlike the QQ ids there is no network-error
     * triple.
     */
    public static final class StringResources {
        public static int snsName;
        public static int category;
        public static int localizedName;
        public static int region;
        public static int version;
        public static int imageType;
        public static int imagePathType;
        public static int metaDataError;
        public static int metaDataMessage;
        public static int metaDataSuggestion;
        public static int activityError;
        public static int activityMessage;
        public static int activitySuggestion;
        public static int permissionError;
        public static int permissionMessage;
        public static int permissionSuggestion;
        public static int unavailableError;
        public static int unavailableMessage;
        public static int unavailableSuggestion;
    }

    public static final class DrawableResources {
        public static int icon;
    }

    /**
     * The id of the integer resource, not the priority value; read the value through
     * Resources.getInteger.
     */
    public static final class IntegerResources {
        public static int priority;
    }

    /**
     * The id of the array resource, not its entries.
     */
    public static final class ArrayResources {
        public static int shareableTargets;
    }

    public static void init(Context context) {
        Resources r = context.getResources();
        String pkgName = context.getPackageName();

        // Every name starts with elmetia_plugin_sns_sinaweibo_. A misspelt name leaves only that
        // field at 0, and no error is raised.
        StringResources.snsName = r.getIdentifier("elmetia_plugin_sns_sinaweibo_name", "string", pkgName);
        StringResources.category = r.getIdentifier("elmetia_plugin_sns_sinaweibo_category", "string", pkgName);
        StringResources.localizedName = r.getIdentifier("elmetia_plugin_sns_sinaweibo_localized_name", "string", pkgName);
        StringResources.region = r.getIdentifier("elmetia_plugin_sns_sinaweibo_region", "string", pkgName);
        StringResources.version = r.getIdentifier("elmetia_plugin_sns_sinaweibo_version", "string", pkgName);
        StringResources.imageType = r.getIdentifier("elmetia_plugin_sns_sinaweibo_image_type", "string", pkgName);
        StringResources.imagePathType = r.getIdentifier("elmetia_plugin_sns_sinaweibo_image_path_type", "string", pkgName);
        // The resource names write metadata as one word, while the fields say metaData.
        StringResources.metaDataError = r.getIdentifier("elmetia_plugin_sns_sinaweibo_metadata_error", "string", pkgName);
        StringResources.metaDataMessage = r.getIdentifier("elmetia_plugin_sns_sinaweibo_metadata_message", "string", pkgName);
        StringResources.metaDataSuggestion = r.getIdentifier("elmetia_plugin_sns_sinaweibo_metadata_suggestion", "string", pkgName);
        StringResources.activityError = r.getIdentifier("elmetia_plugin_sns_sinaweibo_activity_error", "string", pkgName);
        StringResources.activityMessage = r.getIdentifier("elmetia_plugin_sns_sinaweibo_activity_message", "string", pkgName);
        StringResources.activitySuggestion = r.getIdentifier("elmetia_plugin_sns_sinaweibo_activity_suggestion", "string", pkgName);
        StringResources.permissionError = r.getIdentifier("elmetia_plugin_sns_sinaweibo_permission_error", "string", pkgName);
        StringResources.permissionMessage = r.getIdentifier("elmetia_plugin_sns_sinaweibo_permission_message", "string", pkgName);
        StringResources.permissionSuggestion = r.getIdentifier("elmetia_plugin_sns_sinaweibo_permission_suggestion", "string", pkgName);
        StringResources.unavailableError = r.getIdentifier("elmetia_plugin_sns_sinaweibo_unavailable_error", "string", pkgName);
        StringResources.unavailableMessage = r.getIdentifier("elmetia_plugin_sns_sinaweibo_unavailable_message", "string", pkgName);
        StringResources.unavailableSuggestion = r.getIdentifier("elmetia_plugin_sns_sinaweibo_unavailable_suggestion", "string", pkgName);

        // The type argument must match how the resource is defined; a name defined under another
        // type resolves to 0.
        DrawableResources.icon = r.getIdentifier("elmetia_plugin_sns_sinaweibo_icon", "drawable", pkgName);
        IntegerResources.priority = r.getIdentifier("elmetia_plugin_sns_sinaweibo_priority", "integer", pkgName);
        ArrayResources.shareableTargets = r.getIdentifier("elmetia_plugin_sns_sinaweibo_share_targets", "array", pkgName);
    }
}
