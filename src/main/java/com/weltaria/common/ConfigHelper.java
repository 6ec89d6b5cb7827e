/*
 * Reads typed values from the manifest meta-data of the running UserApp. It falls back to the
 * caller's default, or to null for strings, when the meta-data cannot be read or lacks the key.
 */
package com.weltaria.common;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's local settings: the <meta-data> of its manifest.
 */
public class ConfigHelper {

    /**
     * Fetched afresh on every call, and needs UserApp.curApp() to be set, which happens in
     * UserApp.onCreate.
     */
    private static Bundle getMetaData() {
        UserApp app = UserApp.curApp();
        try {
            return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        Bundle metaData = getMetaData();
        return metaData == null ? defValue : metaData.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        Bundle metaData = getMetaData();
        return metaData == null ? defValue : metaData.getInt(key, defValue);
    }

    public static String getString(String key) {
        Bundle metaData = getMetaData();
        return metaData == null ? null : metaData.getString(key);
    }
}
