/* Stand-in for Xiaomi's mediation ad SDK (not served by any registry): loads a full-screen interstitial. */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.common.BlankAdView;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

/**
 * Load defers to BlankAdView.load, so the listener hears on the main looper after LOAD_MS: a new
 * ad, or LOAD_FAILED with the error text.
 */
public class MMAdFullScreenInterstitial {

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }

    private final Context context;

    public MMAdFullScreenInterstitial(Context context, String placementId) {
        this.context = context;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, FullScreenInterstitialAdListener listener) {
        BlankAdView.load(context, new BlankAdView.Answer() {
            @Override
            public void loaded() {
                listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
            }

            @Override
            public void failed(String error) {
                listener.onFullScreenInterstitialAdLoadError(new MMAdError(MMAdError.LOAD_FAILED, error));
            }
        });
    }
}
