/* Stand-in for Xiaomi's Mimo ad SDK (not served by any registry). */
package com.miui.zeus.mimo.sdk.api;

public interface IMimoSdkListener {
    void onSdkInitSuccess();

    void onSdkInitFailed();
}
