/*
 * Writes debug lines to logcat under tag AdsSDK, or under AdsSDK-Config for config messages.
 */
package com.ads.utils;

import android.util.Log;

public class AdLogger {
    private static final String TAG = "AdsSDK";
    private static final String TAG_CONFIG = "AdsSDK-Config";

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Logs exactly as LogD does.
     */
    public static void LogDByDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogDForConfig(String msg) {
        Log.d(TAG_CONFIG, msg);
    }
}
