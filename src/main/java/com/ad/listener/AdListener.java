/*
 * Callbacks from a banner adapter to its owner, each naming the adapter that raised it.
 */
package com.ad.listener;

import com.ad.adapter.BannerAdapter;

public interface AdListener {
    void onReceiveAdSuccess(BannerAdapter adapter);

    void onReceiveAdFailed(BannerAdapter adapter, String error);

    void onShowAd(BannerAdapter adapter);

    void onClickAd(BannerAdapter adapter);

    void onCloseAd(BannerAdapter adapter);
}
