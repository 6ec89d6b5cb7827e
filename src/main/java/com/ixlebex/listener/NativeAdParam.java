package com.ixlebex.listener;

import com.ixlebex.ad.BaseTemplateAd;
import com.ixlebex.ad.NativeAdWrapper;

import java.util.List;

/**
 * What a native adapter tells its controller.
 */
public interface NativeAdParam {
    /**
     * adapter tells the controller which rotation member answered; nativeAds comes straight from
     * that adapter.
     */
    void onReceiveAdSuccess(BaseTemplateAd adapter, List<NativeAdWrapper> nativeAds);

    void onReceiveAdFailed(BaseTemplateAd adapter, String error);
}
