/*
 * Stand-in for Xiaomi's Mimo ad SDK (not served by any registry): init answers on the main looper, failing
 * without an app id.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static boolean sdkReady;

    public static boolean isSdkReady() {
        return sdkReady;
    }

    public static void setEnableUpdate(boolean enable) {
    }

    public static void setDebug(boolean debug) {
    }

    public static void setStaging(boolean staging) {
    }

    public static void init(Context context, String appId, String appKey, String appToken, IMimoSdkListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onSdkInitFailed();
                return;
            }
            sdkReady = true;
            listener.onSdkInitSuccess();
        });
    }
}
