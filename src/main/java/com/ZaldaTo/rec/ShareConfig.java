/*
 * Stores three share templates (description, title and content) in preferences, and fills them
 * when they are read. Each map entry replaces every "#key#" occurrence in the stored text, and a
 * getter returns an empty string when nothing is stored. DESC_RULE and TITLE_RULE are placeholders
 * in that form.
 */
package com.ZaldaTo.rec;

import android.content.Context;

import com.ZaldaTo.rec.ui.LYContext;
import com.ZaldaTo.rec.utils.PreferencesUtils;

import java.util.Map;

public class ShareConfig {

    private Context mContext;

    public static final String DESC_RULE = "#DESC#";
    public static final String TITLE_RULE = "#TITLE#";

    public ShareConfig(Context context) {
        // An LYContext is unwrapped to its container context, so the preferences read and written
        // here belong to the container.
        if (context instanceof LYContext) {
            mContext = ((LYContext) context).getContainerContext();
        } else {
            mContext = context;
        }
    }

    public String getDesc(Map<String, Object> values) {
        String desc = PreferencesUtils.getString(mContext, "share_desc", "");
        if (values != null && !values.isEmpty()) {
            // Keys are applied in the map's iteration order, so a value that contains another
            // "#key#" may be replaced by a later key. For example, "Hi #name#" with name=Bob gives
            // "Hi Bob".
            for (String key : values.keySet()) {
                Object value = values.get(key);
                // Both the key and the value are taken literally, so a price such as "$5" stays as
                // it is. A null value becomes an empty string.
                desc = desc.replace("#" + key + "#", value == null ? "" : value.toString());
            }
        }
        return desc;
    }

    public String getShareContent(Map<String, Object> values) {
        // Same substitution as getDesc, applied to the stored share content.
        String content = PreferencesUtils.getString(mContext, "share_content", "");
        if (values != null && !values.isEmpty()) {
            for (String key : values.keySet()) {
                Object value = values.get(key);
                content = content.replace("#" + key + "#", value == null ? "" : value.toString());
            }
        }
        return content;
    }

    public String getTitle(Map<String, Object> values) {
        // Same substitution as getDesc, applied to the stored title.
        String title = PreferencesUtils.getString(mContext, "share_title", "");
        if (values != null && !values.isEmpty()) {
            for (String key : values.keySet()) {
                Object value = values.get(key);
                title = title.replace("#" + key + "#", value == null ? "" : value.toString());
            }
        }
        return title;
    }

    public void setDefaultDesc(String desc) {
        // Stores the template as given; placeholders are filled only when getDesc reads it.
        PreferencesUtils.putString(mContext, "share_desc", desc);
    }

    public void setDefaultTitle(String title) {
        PreferencesUtils.putString(mContext, "share_title", title);
    }

    public void setShareContent(String content) {
        PreferencesUtils.putString(mContext, "share_content", content);
    }
}
