/* Stand-in for Xiaomi's Mimo ad SDK (not served by any registry). */
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    void onAdFailed(String error);

    void onAdLoaded(int count);

    void onStimulateSuccess();
}
