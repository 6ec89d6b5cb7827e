/*
 * Base for rewarded video adapters that load ads on their own timer and keep loading.
 * startloadVideo asks the subclass to request, arms a timeout from the zone's reqOutTime seconds,
 * reports the request and counts it. Success resets the retry count and informs the VideoListener;
 * a failure or timeout schedules another load through reloadForFailed. Closing a video starts the
 * next load, and stopLoad or finish cancels pending handler work. It uses its own handler and
 * timeout rather than AdAdapter.handle, and counts requests, fills, shows and clicks per platform
 * in AdNumManager under keys such as "4_<platId>_1".
 */
package com.ixlebex.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ad.listener.VideoListener;
import com.ads.config.AdCallback;
import com.ads.config.VideoConfig;
import com.ads.utils.AdLogger;
import com.ads.utils.AdNumManager;
import com.weltaria.common.net.NetHelper;

/**
 * The base of rewarded video adapters. A load that fails or times out is tried again: after reqInter seconds
 * (default 5) up to retryTimes (default 3) in a row, every minute while there is no network.
 */
public abstract class VideoAdapter extends AdAdapter {
    private static final int VIDEO_ZONE = 4;

    protected VideoListener coreListener;
    /**
     * Bound to the looper of the constructing thread, so the constructor must run on a thread with
     * a Looper; the timeout and retry runnables run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Converted from seconds in the zone config; for example, 2.5 becomes 2500 ms.
     */
    private final int mReqOutTime;
    /**
     * Seconds between retries, and below it the retry limit. Config values replace these defaults
     * only when greater than 0.
     */
    private double mReqInter = 5d;
    private double mRetryTimes = 3d;
    private int retryCount = 0;
    private boolean mStopLoad = false;

    public VideoAdapter(Context ctx, VideoConfig adzConfig, AdCallback adPlatConfig, VideoListener listener) {
        this.ctx = ctx;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        this.coreListener = listener;
        mReqOutTime = (int) (adzConfig.reqOutTime * 1000);
        if (adPlatConfig.retryTimes > 0) {
            mRetryTimes = adPlatConfig.retryTimes;
        }
        if (adPlatConfig.reqInter > 0) {
            mReqInter = adPlatConfig.reqInter;
        }
    }

    public int getAdPlatId() {
        return adPlatConfig.platId;
    }

    /**
     * Sort key that scales priority plus percent by 100 and adds platId/1e6 as a tiebreaker; for
     * example, priority 2, percent 1 and platId 12 give 300.000012.
     */
    public double getAdPriorityPercent() {
        return ((adPlatConfig.priority + adPlatConfig.percent) * 100 + adPlatConfig.platId / 1e6);
    }

    /**
     * Shows counted under kind 2, divided by percent. A percent of 0 gives Infinity, or NaN with
     * no shows, rather than an exception.
     */
    public Double getShowNumPercent() {
        double showNum = AdNumManager.getInstance().getNumCount(VIDEO_ZONE + "_" + adPlatConfig.platId + "_" + 2);
        return showNum / adPlatConfig.percent;
    }

    public abstract boolean startRequestAd();

    public abstract boolean isLoaded();

    public abstract void startShowAd();

    public abstract void onFinishClearCache();

    public abstract void onPause();

    public abstract void onResume();

    public void startloadVideo() {
        // Returns silently after stopLoad or when AdNumManager reports the platform's request cap
        // for zone 4. Nothing is rescheduled, so loading stops until something calls
        // startloadVideo again.
        if (mStopLoad || !AdNumManager.getInstance().canReqMaxNum(adPlatConfig, VIDEO_ZONE)) {
            return;
        }
        isTimeOut = false;
        // The timeout is armed only after startRequestAd returns true, so a refused start neither
        // times out nor retries.
        if (startRequestAd()) {
            mHandler.postDelayed(timeOutRunnable, mReqOutTime);
            reportRequestAd();
            setNumCount(0);
        }
    }

    public void stopLoad() {
        mStopLoad = true;
        // Removes the timeout and any pending retry. mStopLoad is never reset, so the adapter
        // stays stopped.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void setNumCount(int kind) {
        // Kind 2 (show) is always counted. Kinds 0 (request), 1 (fill) and 3 (click) are counted
        // only when timesLimit is set and is not "0,0,0,0".
        if (kind == 2 || (adPlatConfig.timesLimit != null && !TextUtils.equals(adPlatConfig.timesLimit, "0,0,0,0"))) {
            AdNumManager.getInstance().setNumCount(VIDEO_ZONE + "_" + adPlatConfig.platId + "_" + kind);
        }
    }

    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            AdLogger.LogDByDebug(getClass().getSimpleName() + " video request time out");
            isTimeOut = true;
            reportTimeOutFail();
            reloadForFailed();
        }
    };

    /**
     * With a network, it waits mReqInter seconds and counts the retry; without one, it waits a
     * minute and resets the count, so offline retries never run out. For example, with the
     * defaults, retries 1 to 3 are scheduled 5 s apart, and the fourth failure in a row stops
     * retrying.
     */
    private void reloadForFailed() {
        long delay;
        if (NetHelper.isNetworkAvailable(ctx)) {
            delay = (long) (mReqInter * 1000);
            retryCount++;
        } else {
            delay = 60 * 1000;
            retryCount = 0;
        }
        if (retryCount <= mRetryTimes) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startloadVideo();
                }
            }, delay);
        }
    }

    @Override
    public void finish() {
        mHandler.removeCallbacksAndMessages(null);
        onFinishClearCache();
    }

    /**
     * Does not call the base method, so no AdStateListener hears of the load. It clears retryCount
     * so a later failure again gets the full number of retries.
     */
    @Override
    public void notifyRequestAdSuccess() {
        AdLogger.LogD(getClass().getSimpleName() + " notifyRequestAdSuccess");
        mHandler.removeCallbacks(timeOutRunnable);
        retryCount = 0;
        reportRequestAdScucess();
        setNumCount(1);
        if (coreListener != null) {
            coreListener.onVideoAdLoaded(this);
        }
    }

    @Override
    public void notifyRequestAdFail(String msg) {
        AdLogger.LogD(getClass().getSimpleName() + " notifyRequestAdFail : " + msg);
        mHandler.removeCallbacks(timeOutRunnable);
        if (coreListener != null) {
            coreListener.onVideoAdFailedToLoad(this, msg);
        }
        // After a timeout, the timeout runnable has already scheduled a retry, so a late failure
        // report does not schedule a second one.
        if (!isTimeOut) {
            reloadForFailed();
        }
    }

    public void notifyVideoStarted() {
        reportShowAd();
        setNumCount(2);
        if (coreListener != null) {
            coreListener.onVideoStarted(this);
        }
    }

    public void notifyVideoCompleted() {
        if (coreListener != null) {
            coreListener.onVideoCompleted(this);
        }
    }

    public void notifyVideoRewarded(String rewardName) {
        if (coreListener != null) {
            coreListener.onVideoRewarded(this, rewardName);
        }
    }

    /**
     * Overrides the base without notifying the AdStateListener or the VideoListener; a click is
     * only reported and counted.
     */
    @Override
    public void notifyClickAd() {
        reportClickAd();
        setNumCount(3);
    }

    public void notifyCloseVideoAd() {
        if (coreListener != null) {
            coreListener.onVideoAdClosed(this);
        }
        // Starts loading the next video right after a close, subject to the stop flag and the
        // request cap.
        startloadVideo();
    }
}
