/*
 * Resolves the SNS plugin's color, dimension, drawable, view, layout, string and style resources
 * by name at run time and keeps their integer ids in public static fields, grouped by type in
 * nested holder classes. loadResourceIds fills every field in one pass with
 * Resources.getIdentifier against the context's package, so the ids come from whichever
 * application package that context belongs to. Until it runs, every field keeps Java's default of
 * 0. Because the fields are static and not final, each later call overwrites all of them for every
 * reader.
 */
package com.lanvotec.plugin.sns.resources;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIds {

    /** colorId */
    public static final class ColorIds {

        /**
         * Ids of color resources, to be passed to a Resources color lookup; they are not color
         * values themselves.
         */
        public static int   dialogLoadingTextColor;
        public static int   dialogButtonColor;
        public static int   snsMessageColor;
    }

    /** dimenId */
    public static final class DimenIds {

        /**
         * horizontalMargin and verticalMargin resolve unprefixed names, so they pick up the host
         * package's own activity margins; the others use the lanvotec_ prefix.
         */
        public static int horizontalMargin;
        public static int verticalMargin;
        public static int pullViewFontSize;
        public static int commonsSmall;
        public static int commonsSpacing;
        public static int commonsSpacingBig;
        public static int commonsSpacingSuperBig;
    }

    /** drawableId */
    public static final class DrawableIds {

        /**
         * launcherIcon resolves the plain name ic_launcher, so it points at whatever drawable of
         * that name the context's package has.
         */
        public static int launcherIcon;
        public static int toastFrame;
        public static int pullRefreshArrow;
        public static int snsButtonClose;
        public static int snsButtonCloseNormal;
        public static int snsButtonClosePressed;
        public static int snsLoading;
        public static int snsLoadingBackground;
        public static int snsNull;
    }

    /** idId */
    public static final class IdIds {

        /**
         * View ids used to find views inside inflated layouts; the 23 fields here match the 23
         * "id" lookups in loadResourceIds one for one.
         */
        public static int dialogContentView;
        public static int dialogMessage;
        public static int dialogNegativeButton;
        public static int dialogPositiveButton;
        public static int dialogTitle;
        public static int dialogTitleContainer;
        public static int toastMessage;
        public static int menuDialogCancel;
        public static int menuDialogItemButton;
        public static int menuDialogItemIcon;
        public static int menuDialogItemList;
        public static int menuDialogItemText;
        public static int menuDialogTitle;
        public static int pullRefreshImage;
        public static int pullRefreshProgress;
        public static int pullRefreshText;
        public static int pullRefreshTime;
        public static int snsButtonCloseId;
        public static int snsLoadingAnim;
        public static int snsLoadingHint;
        public static int snsScrollView;
        public static int snsWebView;
        public static int authParentView;
    }

    /** integerId */
    public static final class IntegerIds {

        /**
         * These hold the ids of integer resources, not the limits themselves; the numbers come
         * from reading those resources.
         */
        public static int maxImageHeight;
        public static int maxImageWidth;
    }

    /** layoutId */
    public static final class LayoutIds {

        /**
         * Layout ids to inflate. As in every group, a name absent from the package leaves its
         * field 0.
         */
        public static int toastLayout;
        public static int pullRefreshHeadLayout;
        public static int snsLoadingLayout;
        public static int snsLoadingBgLayout;
        public static int snsNativeAuthLayout;
    }

    /** stringId */
    public static final class StringIds {

        /**
         * String ids. continueText carries a suffix because continue is a reserved word in Java
         * and cannot name a field.
         */
        public static int add;
        public static int authFailed;
        public static int back;
        public static int cancel;
        public static int commonsDate;
        public static int commonsDateYear;
        public static int commonsDateTime;
        public static int commonsDateTimeDetail;
        public static int commonsWaiting;
        public static int connectionFailed;
        public static int continueText;
        public static int exit;
        public static int finish;
        public static int networkError;
        public static int networkUnavailable;
        public static int noData;
        public static int ok;
        public static int post;
        public static int pullRefreshLoading;
        public static int pullRefreshLoosenFresh;
        public static int pullRefreshPull;
        public static int pullRefreshUnknown;
        public static int pullRefreshUpdateAt;
        public static int update;
        public static int snsDialogWaiting;
        public static int umengCallPhone;
    }

    public static final class StyleIds {
        /**
         * Style ids for the unprefixed theme names AppBaseTheme and AppTheme, so they resolve to
         * the host package's own themes when present.
         */
        public static int baseTheme;
        public static int appTheme;
    }

    /**
     * Re-resolves every field on each call, with no caching, and returns nothing; it must run
     * before any field is read. getIdentifier returns 0 for a name missing under the given type,
     * so a misspelled name or type shows up only later, when the 0 id is used.
     */
    public static void loadResourceIds(Context context) {

        // The Resources object and package name are fetched once and reused for every lookup
        // below.
        Resources r = context.getResources();
        String pkgName = context.getPackageName();

        // Color names use the elmetia_plugin_ prefix, and dialogButtonColor's name lacks the sns_
        // segment that the other two carry.
        ColorIds.dialogLoadingTextColor = r.getIdentifier("elmetia_plugin_sns_dialog_loading_text_color", "color", pkgName);
        ColorIds.dialogButtonColor = r.getIdentifier("elmetia_plugin_dialog_button_color", "color", pkgName);
        ColorIds.snsMessageColor = r.getIdentifier("elmetia_plugin_sns_message_color", "color", pkgName);


        DimenIds.horizontalMargin = r.getIdentifier("activity_horizontal_margin", "dimen", pkgName);
        DimenIds.verticalMargin = r.getIdentifier("activity_vertical_margin", "dimen", pkgName);
        DimenIds.pullViewFontSize = r.getIdentifier("lanvotec_commons_pull_view_font_size", "dimen", pkgName);
        DimenIds.commonsSmall = r.getIdentifier("lanvotec_commons_small", "dimen", pkgName);
        DimenIds.commonsSpacing = r.getIdentifier("lanvotec_commons_spacing", "dimen", pkgName);
        DimenIds.commonsSpacingBig = r.getIdentifier("lanvotec_commons_spacing_big", "dimen", pkgName);
        DimenIds.commonsSpacingSuperBig = r.getIdentifier("lanvotec_commons_spacing_superbig", "dimen", pkgName);


        // ic_launcher is the only drawable name here without a lanvotec_ or elmetia_plugin_
        // prefix.
        DrawableIds.launcherIcon = r.getIdentifier("ic_launcher", "drawable", pkgName);
        DrawableIds.toastFrame = r.getIdentifier("lanvotec_foundation_toast_frame", "drawable", pkgName);
        DrawableIds.pullRefreshArrow = r.getIdentifier("lanvotec_pull_refreshview_arrow", "drawable", pkgName);
        DrawableIds.snsButtonClose = r.getIdentifier("elmetia_plugin_sns_button_close", "drawable", pkgName);
        DrawableIds.snsButtonCloseNormal = r.getIdentifier("elmetia_plugin_sns_button_close_normal", "drawable", pkgName);
        DrawableIds.snsButtonClosePressed = r.getIdentifier("elmetia_plugin_sns_button_close_pressed", "drawable", pkgName);
        DrawableIds.snsLoading = r.getIdentifier("elmetia_plugin_sns_loading", "drawable", pkgName);
        // "elmetia_plugin_sns_loading_bg" is also resolved as a layout into snsLoadingBgLayout, and
        // the two ids differ.
        DrawableIds.snsLoadingBackground = r.getIdentifier("elmetia_plugin_sns_loading_bg", "drawable", pkgName);
        DrawableIds.snsNull = r.getIdentifier("elmetia_plugin_sns_null", "drawable", pkgName);

        // Dialog, toast, menu and pull-to-refresh view ids use the lanvotec_ prefix, and the SNS
        // views further down use elmetia_plugin_.
        IdIds.dialogContentView = r.getIdentifier("lanvotec_dialog_contentview", "id", pkgName);
        IdIds.dialogMessage = r.getIdentifier("lanvotec_dialog_message", "id", pkgName);
        IdIds.dialogNegativeButton = r.getIdentifier("lanvotec_dialog_negative_button", "id", pkgName);
        IdIds.dialogPositiveButton = r.getIdentifier("lanvotec_dialog_positive_button", "id", pkgName);
        IdIds.dialogTitle = r.getIdentifier("lanvotec_dialog_title", "id", pkgName);
        IdIds.dialogTitleContainer = r.getIdentifier("lanvotec_dialog_title_container", "id", pkgName);
        IdIds.toastMessage = r.getIdentifier("lanvotec_foundation_toast_message", "id", pkgName);
        IdIds.menuDialogCancel = r.getIdentifier("lanvotec_menu_dialog_cancel", "id", pkgName);
        IdIds.menuDialogItemButton = r.getIdentifier("lanvotec_menu_dialog_item_button", "id", pkgName);
        IdIds.menuDialogItemIcon = r.getIdentifier("lanvotec_menu_dialog_item_icon", "id", pkgName);
        IdIds.menuDialogItemList = r.getIdentifier("lanvotec_menu_dialog_item_list", "id", pkgName);
        IdIds.menuDialogItemText = r.getIdentifier("lanvotec_menu_dialog_item_text", "id", pkgName);
        IdIds.menuDialogTitle = r.getIdentifier("lanvotec_menu_dialog_title", "id",pkgName);
        IdIds.pullRefreshImage = r.getIdentifier("lanvotec_pull_refreshview_image", "id", pkgName);
        IdIds.pullRefreshProgress = r.getIdentifier("lanvotec_pull_refreshview_progress", "id", pkgName);
        IdIds.pullRefreshText = r.getIdentifier("lanvotec_pull_refreshview_text", "id", pkgName);
        IdIds.pullRefreshTime = r.getIdentifier("lanvotec_pull_refreshview_time", "id", pkgName);
        // Same name as the drawable stored in DrawableIds.snsButtonClose, but the "id" type
        // returns the view id, which is why the field has a separate name.
        IdIds.snsButtonCloseId = r.getIdentifier("elmetia_plugin_sns_button_close", "id", pkgName);
        IdIds.snsLoadingAnim = r.getIdentifier("elmetia_plugin_sns_loading_anim", "id", pkgName);
        IdIds.snsLoadingHint = r.getIdentifier("elmetia_plugin_sns_loading_hint", "id", pkgName);
        IdIds.snsScrollView = r.getIdentifier("elmetia_plugin_sns_scrollview", "id", pkgName);
        IdIds.snsWebView = r.getIdentifier("elmetia_plugin_sns_webview", "id", pkgName);
        IdIds.authParentView = r.getIdentifier("elmetia_plugin_auth_parentview", "id", pkgName);


        // Looked up with type "integer"; callers still have to read the resource to get the pixel
        // limit.
        IntegerIds.maxImageHeight = r.getIdentifier("lanvotec_foundation_max_imageheight", "integer", pkgName);
        IntegerIds.maxImageWidth = r.getIdentifier("lanvotec_foundation_max_imagewidth", "integer", pkgName);


        LayoutIds.toastLayout = r.getIdentifier("lanvotec_foundation_toast", "layout", pkgName);
        LayoutIds.pullRefreshHeadLayout = r.getIdentifier("lanvotec_pull_refreshview_head", "layout", pkgName);
        // "elmetia_plugin_sns_loading" also exists as a drawable, and the type argument decides
        // which one is returned.
        LayoutIds.snsLoadingLayout = r.getIdentifier("elmetia_plugin_sns_loading", "layout", pkgName);
        LayoutIds.snsLoadingBgLayout = r.getIdentifier("elmetia_plugin_sns_loading_bg", "layout", pkgName);
        LayoutIds.snsNativeAuthLayout = r.getIdentifier("elmetia_plugin_sns_native_auth", "layout", pkgName);

        // All 26 string fields are assigned here in their declaration order, so a new StringIds
        // field needs its own line here or it stays 0.
        StringIds.add = r.getIdentifier("lanvotec_add", "string", pkgName);
        StringIds.authFailed = r.getIdentifier("lanvotec_auth_failed", "string", pkgName);
        StringIds.back = r.getIdentifier("lanvotec_back", "string", pkgName);
        StringIds.cancel = r.getIdentifier("lanvotec_cancel", "string", pkgName);
        StringIds.commonsDate = r.getIdentifier("lanvotec_commons_date", "string", pkgName);
        StringIds.commonsDateYear = r.getIdentifier("lanvotec_commons_date_year", "string", pkgName);
        StringIds.commonsDateTime = r.getIdentifier("lanvotec_commons_datetime", "string", pkgName);
        StringIds.commonsDateTimeDetail = r.getIdentifier("lanvotec_commons_datetime_detail", "string", pkgName);
        StringIds.commonsWaiting = r.getIdentifier("lanvotec_commons_waiting", "string", pkgName);
        StringIds.connectionFailed = r.getIdentifier("lanvotec_connection_failed", "string", pkgName);
        StringIds.continueText = r.getIdentifier("lanvotec_continue", "string", pkgName);
        StringIds.exit = r.getIdentifier("lanvotec_exit", "string", pkgName);
        StringIds.finish = r.getIdentifier("lanvotec_finish", "string", pkgName);
        StringIds.networkError = r.getIdentifier("lanvotec_network_error", "string", pkgName);
        StringIds.networkUnavailable = r.getIdentifier("lanvotec_network_unavailable", "string", pkgName);
        StringIds.noData = r.getIdentifier("lanvotec_no_data", "string", pkgName);
        StringIds.ok = r.getIdentifier("lanvotec_ok", "string", pkgName);
        StringIds.post = r.getIdentifier("lanvotec_post", "string", pkgName);
        StringIds.pullRefreshLoading = r.getIdentifier("lanvotec_pull_refresh_loading", "string", pkgName);
        StringIds.pullRefreshLoosenFresh = r.getIdentifier("lanvotec_pull_refresh_loosenfresh", "string", pkgName);
        // Field and resource names differ here: pullRefreshPull reads
        // lanvotec_pull_refresh_pullrefresh.
        StringIds.pullRefreshPull = r.getIdentifier("lanvotec_pull_refresh_pullrefresh", "string", pkgName);
        StringIds.pullRefreshUnknown = r.getIdentifier("lanvotec_pull_refresh_unknown", "string", pkgName);
        StringIds.pullRefreshUpdateAt = r.getIdentifier("lanvotec_pull_refresh_updateat", "string", pkgName);
        StringIds.update = r.getIdentifier("lanvotec_update", "string", pkgName);
        StringIds.snsDialogWaiting = r.getIdentifier("elmetia_plugin_sns_dialog_waiting","string", pkgName);
        // Looked up in the context's package like every other name, so the umeng_xp_ string must
        // be packaged into that application's resources.
        StringIds.umengCallPhone = r.getIdentifier("umeng_xp_action_callphone","string", pkgName);


        // Each lookup stands alone, so the order of the groups in this method does not affect any
        // result.
        StyleIds.baseTheme = r.getIdentifier("AppBaseTheme", "style", pkgName);
        StyleIds.appTheme = r.getIdentifier("AppTheme", "style", pkgName);
    }
}
