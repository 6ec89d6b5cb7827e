/*
 * Base for native ad adapters. The count that handle receives is passed to startRequestAd as the
 * requested width. Results go both to the AdStateListener through AdAdapter and, with the ad list,
 * to the NativeAdParam controller. finish clears the subclass cache and drops the controller,
 * after which results reach only the state listener.
 */
package com.ixlebex.ad;

import android.content.Context;

import com.ads.config.AdCallback;
import com.ads.config.NativeAdConfig;
import com.ixlebex.listener.NativeAdParam;

import java.util.List;

/**
 * The base of native adapters: a request for a width answers a list of NativeAdWrapper.
 */
public abstract class BaseTemplateAd extends AdAdapter {
    protected NativeAdParam coreListener;

    public BaseTemplateAd(Context ctx, NativeAdConfig adzConfig, AdCallback adPlatConfig, NativeAdParam listener) {
        this.ctx = ctx;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        this.coreListener = listener;
    }

    public abstract boolean startRequestAd(int width);

    public abstract void onFinishClearCache();

    @Override
    protected boolean startRotationRequest(int width) {
        return startRequestAd(width);
    }

    @Override
    public void finish() {
        onFinishClearCache();
        coreListener = null;
    }

    /**
     * Calls the base first, so the timeout is cancelled and success is reported before the
     * controller receives the ads.
     */
    public void notifyRequestAdSuccess(List<NativeAdWrapper> nativeAds) {
        super.notifyRequestAdSuccess();
        if (coreListener != null) {
            coreListener.onReceiveAdSuccess(this, nativeAds);
        }
    }

    @Override
    public void notifyRequestAdFail(String msg) {
        super.notifyRequestAdFail(msg);
        if (coreListener != null) {
            coreListener.onReceiveAdFailed(this, msg);
        }
    }
}
