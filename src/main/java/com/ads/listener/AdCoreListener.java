/*
 * Callbacks from an interstitial adapter to its controller for fill, failure, show, click and
 * close, each naming the adapter.
 */
package com.ads.listener;

import com.ixlebex.ad.BaseInterstitialAdapter;

public interface AdCoreListener {
    void onReceiveAdSuccess(BaseInterstitialAdapter adapter);

    void onReceiveAdFailed(BaseInterstitialAdapter adapter, String error);

    void onShowAd(BaseInterstitialAdapter adapter);

    void onClickAd(BaseInterstitialAdapter adapter);

    void onCloseAd(BaseInterstitialAdapter adapter);
}
