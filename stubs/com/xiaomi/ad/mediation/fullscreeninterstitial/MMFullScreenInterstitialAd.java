/*
 * Stand-in for Xiaomi's mediation ad SDK (not served by any registry): a loaded full-screen interstitial. It shows
 * over the Activity; a click answers onAdClicked, its close control onAdClosed.
 */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;

import com.xiaomi.ad.common.BlankAdView;

public class MMFullScreenInterstitialAd {

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String errorMsg);
    }

    private FullScreenInterstitialAdInteractionListener listener;
    private BlankAdView view;

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        view = new BlankAdView(activity, () -> listener.onAdClicked(this), () -> listener.onAdClosed(this));
        view.showOver(activity);
        listener.onAdShown(this);
    }

    public void onDestroy() {
        if (view != null) {
            view.remove();
        }
    }
}
