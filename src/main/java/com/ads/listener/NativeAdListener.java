/*
 * Native callbacks for the game: the filled ads as a list, or an error.
 */
package com.ads.listener;

import com.ixlebex.ad.NativeAdWrapper;

import java.util.List;

public interface NativeAdListener {
    void onReceiveNativeAdSuccess(List<NativeAdWrapper> nativeAds);

    void onReceiveNativeAdFailed(String error);
}
