/*
 * Banner callbacks for the game, without any adapter argument.
 */
package com.ads.listener;

public interface BannerAdListener {
    void onReceiveAdSuccess();

    void onReceiveAdFailed(String error);

    void onShowAd();

    void onClickAd();

    void onCloseAd();
}
