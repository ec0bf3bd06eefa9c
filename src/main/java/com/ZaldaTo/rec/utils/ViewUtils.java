/*
 * Loads bitmaps bundled under a resource folder and builds state-dependent view backgrounds.
 * getImage looks on the class path first and then in the app's assets, returning null when neither
 * yields a decodable image.
 */
package com.ZaldaTo.rec.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ViewUtils {
    private static final String BASE_IMAGE_PATH = (File.separator + "resource" + File.separator);
    private static String TAG = ViewUtils.class.getSimpleName();

    public static Bitmap getImage(Context context, String name) {
        InputStream in = null;
        Bitmap bitmap = null;
        // For name "a.png" this tries "/resource/a.png" on the class path, then the asset
        // "resource/a.png" with the leading separator dropped, since asset paths are relative.
        try {
            in = ViewUtils.class.getResourceAsStream(BASE_IMAGE_PATH + name);
            if (in == null) {
                LogUtils.w(TAG, "getResourceAsStream is null. [" + name + "]");
                in = context.getAssets().open(BASE_IMAGE_PATH.substring(File.separator.length()) + name);
            }
            if (in == null) {
                LogUtils.w(TAG, "getAsseetsAsStream is null. [" + name + "]");
            } else {
                bitmap = BitmapFactory.decodeStream(in);
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception ex) {
            // A missing asset makes open throw, which lands here and leaves bitmap null.
            LogUtils.w(TAG, "" + ex.getMessage());
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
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
        return bitmap;
    }

    public static void setPressedBg(View v, Drawable background, Drawable focusedDrawable, Drawable pressedDrawable) {
        StateListDrawable bg = new StateListDrawable();
        int pressed = android.R.attr.state_pressed;
        int enabled = android.R.attr.state_enabled;
        int focused = android.R.attr.state_focused;
        int windowFocused = android.R.attr.state_window_focused;
        // StateListDrawable uses the first entry whose states all match, so the pressed entry must
        // come before the plain enabled entry, which pressed views also match; a disabled view
        // matches no entry.
        bg.addState(new int[]{pressed, enabled}, pressedDrawable);
        bg.addState(new int[]{focused, windowFocused}, focusedDrawable);
        bg.addState(new int[]{enabled}, background);
        v.setBackgroundDrawable(bg);
    }
}
