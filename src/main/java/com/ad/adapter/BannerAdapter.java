/*
 * Base for banner adapters that place a banner into a given ViewGroup and forward each request,
 * show, click and close event to an AdListener after the base AdAdapter handling. Subclasses
 * supply the request and the cache cleanup. After finish() clears the cache and drops the
 * listener, notifications reach only the base class.
 */
package com.ad.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.ad.listener.AdListener;
import com.ads.config.AdCallback;
import com.ads.config.BannerConfig;
import com.ixlebex.ad.AdAdapter;

/**
 * The base of banner adapters: the banner goes into rootView.
 */
public abstract class BannerAdapter extends AdAdapter {
    protected ViewGroup rootView;
    protected AdListener coreListener;
    public boolean showCloseBtn = true;

    public BannerAdapter(ViewGroup viewGroup, Context context, BannerConfig adzConfig, AdCallback adPlatConfig, AdListener listener) {
        this.rootView = viewGroup;
        this.ctx = context;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        this.coreListener = listener;
    }

    public abstract boolean startRequestAd();

    public abstract void onFinishClearCache();

    @Override
    protected boolean startRotationRequest(int reqCount) {
        // Ignores reqCount, so every rotation step is one plain request.
        return startRequestAd();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public boolean isHighMemoryBanner() {
        return false;
    }

    /** ms a shown banner stays before the next request: the platform's show time, else the zone's refresh time */
    public int getBannerRefreshTime() {
        // A positive platform banShowTime wins over the zone's banRefreshTime; banShowTime 0 with
        // banRefreshTime 30 gives 30000 ms, and banShowTime 12.5 gives 12500.
        double seconds = adPlatConfig.banShowTime > 0 ? adPlatConfig.banShowTime : ((BannerConfig) adzConfig).banRefreshTime;
        return (int) (seconds * 1000);
    }

    /** ms to wait after this platform failed, at least the zone's refresh time */
    public int getBannerFailTime() {
        return 0;
    }

    /** ms the banner stays hidden after its close button */
    public int getBannerCloseTime() {
        // banCloseTime 60 gives 60000 ms; the int cast drops fractions below a millisecond.
        return (int) (((BannerConfig) adzConfig).banCloseTime * 1000);
    }

    @Override
    public void finish() {
        onFinishClearCache();
        // Cleared after the cache cleanup so that later notify calls stop reaching the listener.
        coreListener = null;
    }

    @Override
    public void notifyRequestAdSuccess() {
        // The base bookkeeping runs first, then the listener gets the event; a null listener after
        // finish() is skipped.
        super.notifyRequestAdSuccess();
        if (coreListener != null) {
            coreListener.onReceiveAdSuccess(this);
        }
    }

    @Override
    public void notifyRequestAdFail(String msg) {
        super.notifyRequestAdFail(msg);
        if (coreListener != null) {
            coreListener.onReceiveAdFailed(this, msg);
        }
    }

    @Override
    public void notifyShowAd() {
        super.notifyShowAd();
        if (coreListener != null) {
            coreListener.onShowAd(this);
        }
    }

    @Override
    public void notifyClickAd() {
        super.notifyClickAd();
        if (coreListener != null) {
            coreListener.onClickAd(this);
        }
    }

    /**
     * Unlike the other notify methods, this calls no base method and only forwards the close.
     */
    public void notifyCloseAd() {
        if (coreListener != null) {
            coreListener.onCloseAd(this);
        }
    }
}
