// Stand-in for the Umeng social library (not served by any registry): a service's settings and the
// sign-on handlers of the library, one per platform, found by platform or by request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class ServiceConfig {

    private static final Map<SHARE_MEDIA, UMSsoHandler> handlers = new HashMap<SHARE_MEDIA, UMSsoHandler>();

    private boolean toast = true;

    public void setSsoHandler(UMSsoHandler handler) {
        register(handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        synchronized (handlers) {
            for (UMSsoHandler h : handlers.values()) {
                if (h.getRequestCode() == requestCode) {
                    return h;
                }
            }
        }
        return null;
    }

    /** No toast after a share. */
    public void closeToast() {
        toast = false;
    }

    public boolean isToastShown() {
        return toast;
    }

    public static void register(UMSsoHandler handler) {
        synchronized (handlers) {
            handlers.put(handler.getPlatform(), handler);
        }
    }

    public static UMSsoHandler handlerFor(SHARE_MEDIA platform) {
        synchronized (handlers) {
            return handlers.get(platform);
        }
    }
}
