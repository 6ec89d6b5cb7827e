/*
 * Base for ad adapters. It reports each request, success, show, click and timeout to the server
 * through AdsRequestParams, and forwards request results to an optional AdStateListener. handle
 * arms a main-thread timeout before asking the subclass to start. Then either the adapter calls
 * notifyRequestAdSuccess or notifyRequestAdFail, which cancel that timeout, or the timeout fires
 * first, sets isTimeOut, calls requestTimeOut and reports failure. Subclasses must set ctx,
 * adzConfig and adPlatConfig, since every report reads adzConfig and adPlatConfig.
 */
package com.ixlebex.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ads.config.AdCallback;
import com.ads.config.AdZoneConfig;
import com.ads.manager.AdsRequestParams;
import com.ads.utils.AdLogger;

/**
 * The base of every platform adapter.
 */
public abstract class AdAdapter {

    /** What a rotation controller hears of the request it started. */
    public interface AdStateListener {
        void ReqCallBack(Boolean isSuccess);

        void ShowCallBack();

        void ClickCallBack();
    }

    protected Context ctx;
    protected AdZoneConfig adzConfig;
    protected AdCallback adPlatConfig;
    protected boolean isTimeOut = false;
    protected AdStateListener stateListener;

    /**
     * Delay in milliseconds for the timeout posted by handle. It stays 0 unless setReqOutTime is
     * called, in which case the timeout runs on the next main-loop pass.
     */
    private int reqOutTime;
    private final Handler timeOutHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. It sets isTimeOut before calling requestTimeOut, so the flag is
     * already true inside that call, then reports upType 10 and tells the listener the request
     * failed.
     */
    private final Runnable reqOutRunnable = new Runnable() {
        @Override
        public void run() {
            AdLogger.LogDByDebug(getClass().getSimpleName() + " request time out");
            isTimeOut = true;
            requestTimeOut();
            reportTimeOutFail();
            if (stateListener != null) {
                stateListener.ReqCallBack(false);
            }
        }
    };

    public void setReaAdListener(AdStateListener listener) {
        stateListener = listener;
    }

    public void setReqOutTime(int reqOutTime) {
        this.reqOutTime = reqOutTime;
    }

    /** Starts a request for a rotation controller, timed out after the request time; answers whether it started. */
    public boolean handle(int reqCount) {
        isTimeOut = false;
        // Posted before the start call, so a subclass that answers synchronously still finds the
        // timeout armed, and its notify call can cancel it.
        timeOutHandler.postDelayed(reqOutRunnable, reqOutTime);
        if (startRotationRequest(reqCount)) {
            return true;
        }
        // A request that did not start gets no timeout and no listener callback.
        timeOutHandler.removeCallbacks(reqOutRunnable);
        return false;
    }

    /**
     * The default refuses every request, so handle returns false for adapters that do not override
     * it.
     */
    protected boolean startRotationRequest(int reqCount) {
        return false;
    }

    public abstract void requestTimeOut();

    public abstract void finish();

    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void notifyRequestAdSuccess() {
        timeOutHandler.removeCallbacks(reqOutRunnable);
        reportRequestAdScucess();
        if (stateListener != null) {
            stateListener.ReqCallBack(true);
        }
    }

    /**
     * Unlike success, a failure here is not reported to the server; only the timeout path reports
     * upType 10.
     */
    public void notifyRequestAdFail(String msg) {
        timeOutHandler.removeCallbacks(reqOutRunnable);
        if (stateListener != null) {
            stateListener.ReqCallBack(false);
        }
    }

    public void notifyShowAd() {
        reportShowAd();
        if (stateListener != null) {
            stateListener.ShowCallBack();
        }
    }

    public void notifyClickAd() {
        reportClickAd();
        if (stateListener != null) {
            stateListener.ClickCallBack();
        }
    }

    /**
     * Builds the shared parameter string from the zone type, platform id and zone id, then appends
     * upType; for example, reportShowAd sends param + "&upType=3".
     */
    private void report(String upType) {
        String param = AdsRequestParams.getInstance().getParam(adzConfig.adzType, adPlatConfig.platId, adzConfig.adzId);
        AdsRequestParams.getInstance().reportSever(param + "&upType=" + upType);
    }

    public void reportRequestAd() {
        report("1");
    }

    public void reportRequestAdScucess() {
        report("2");
    }

    public void reportShowAd() {
        report("3");
    }

    public void reportClickAd() {
        report("4");
    }

    public void reportTimeOutFail() {
        report("10");
    }

    /**
     * Puts eventType as an extra query parameter after the upType value, giving
     * "&upType=12&eventType=5" for event 5.
     */
    public void adsOnNewEvent(int eventType) {
        report("12&eventType=" + eventType);
    }
}
