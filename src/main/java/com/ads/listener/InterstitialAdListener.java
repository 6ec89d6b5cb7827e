/*
 * Interstitial callbacks for the game, without any adapter argument.
 */
package com.ads.listener;

public interface InterstitialAdListener {
    void onReceiveAdSuccess();

    void onReceiveAdFailed(String error);

    void onShowAd();

    void onClickAd();

    void onCloseAd();
}
