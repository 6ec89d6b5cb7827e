/*
 * Small static helpers: the version name recorded at the first call, event logging through
 * AdLogger, and screen size in pixels from the context's display metrics.
 */
package com.weltaria.common;

import android.content.Context;

import com.ads.utils.AdLogger;

public class BaseActivityHelper {
    private static final String KEY_INSTALL_VERSION = "install_version";

    /** The version name the app had when it first ran. */
    public static String getInstallVersion(Context ctx) {
        // The first call stores the current version name, so later calls keep returning it after
        // an update. An empty string stored after a failed lookup also sticks.
        String version = UserApp.curApp().getSharePrefParamValue(KEY_INSTALL_VERSION, null);
        if (version == null) {
            version = UserApp.getVersionName(ctx);
            UserApp.curApp().setSharePrefParamValue(KEY_INSTALL_VERSION, version);
        }
        return version;
    }

    public static void onEvent(String eventId, String value) {
        AdLogger.LogD("onEvent " + eventId + " : " + value);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }
}
