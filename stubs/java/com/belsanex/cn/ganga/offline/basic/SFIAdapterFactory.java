/*
 * Stand-in for the pay framework's adapter factory: what the framework asks of a channel adapter
 * it loads.
 */
package com.belsanex.cn.ganga.offline.basic;

import android.content.Context;

public interface SFIAdapterFactory {
    SFBasicAdapter createBasicAdapter(Context context, String tag);

    SFPayAdapter createPayAdapter(Context context, String tag);

    SFILogoAdapter createLogoAdapter(Context context, String tag);

    long getId();

    int getType();
}
