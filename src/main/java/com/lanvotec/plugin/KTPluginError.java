package com.lanvotec.plugin;

import android.content.Context;

/**
 * An error a plug-in reports to the framework: a code (e.g. 11001 client not installed, 11002 bad
 * integration, 11003 bad image, 11005 canceled, 11006 authorize failed, 11009 no network, 10001
 * request failed) with a title, a description and a note on what to do.
 */
public class KTPluginError {

    private final int code;
    private final String title;
    private final String description;
    private final String note;

    public KTPluginError(int code, String title, String description, String note, Context context) {
        this.code = code;
        this.title = title;
        this.description = description;
        this.note = note;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "KTPluginError{" + code + ", " + title + ", " + description + ", " + note + "}";
    }
}
