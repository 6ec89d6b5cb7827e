/*
 * Loads a Mimo SDK interstitial into the activity's decor view and shows it on demand.
 * startRequestAd only loads the ad, isLoaded asks the worker whether it is ready, and startShowAd
 * displays it. Unlike the banner and native adapters, starting SDK initialization here does not
 * abort the request. The SDK callbacks in mMimoAdListener are mapped onto the base adapter's
 * notify methods.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUInterstitialConfig;
import com.jh.listenser.DAUInterstitialCoreListener;
import com.jh.utils.DAULogger;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class MimoInterstitialAdapter extends DAUInterstitialAdapter {
    public final static int ADPLAT_ID = 640;
    /**
     * Stays null until the UI runnable in startRequestAd runs, so isLoaded returns false before
     * then.
     */
    private IAdWorker mAdWorker = null;

    public MimoInterstitialAdapter(Context context, DAUInterstitialConfig adConfig, DAUAdPlatDistribConfig adPlatConfig, DAUInterstitialCoreListener interstitialAdLis) {
        super(context, adConfig, adPlatConfig, interstitialAdLis);
    }

    @Override
    public boolean isLoaded() {
        boolean isLoaded = false;
        // Any exception thrown by isReady is treated as not loaded instead of reaching the caller.
        try {
            if (mAdWorker != null && mAdWorker.isReady()) {
                isLoaded = true;
            }
        } catch (Exception e) {
            isLoaded = false;
        }
        return isLoaded;
    }

    @Override
    public void onFinishClearCache() {
        // Cleanup is skipped entirely when ctx is null or the activity is already finishing.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            log("onFinishClearCache ");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMimoAdListener != null) {
                        mMimoAdListener = null;
                    }
                    if (mAdWorker != null)
                        try {
                            mAdWorker.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            });
        }

    }

    @Override
    public boolean startRequestAd() {
        // adIdVals is split as "appId,pid", and fewer than two fields returns false.
        String[] strs = adPlatConfig.adIdVals.split(",");
        if (strs.length >= 2) {
            String appId = strs[0];
            String pid = strs[1];
            log("广告开始 appid : " + appId + " pid : " + pid);
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(pid)) {
                if (ctx != null && !((Activity) ctx).isFinishing()) {
                    if (Build.VERSION.SDK_INT < 19) {
                        return false;
                    }

                    // Initialization is started and the load still proceeds in the same call,
                    // which relies on the SDK accepting a worker request while it is initializing.
                    if (!MimoSdkManager.getInstance().isInit()) {
                        log("SDK初始化失败");
                        MimoSdkManager.getInstance().initMimoSdk(ctx,appId);
                    }

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The decor view serves as the ad's parent, so the interstitial
                                // covers the whole window.
                                mAdWorker = AdWorkerFactory.getAdWorker(ctx, (ViewGroup) ((Activity) ctx).getWindow().getDecorView(), mMimoAdListener, AdType.AD_INTERSTITIAL);
                                // Only loads the ad; nothing appears until startShowAd calls show.
                                mAdWorker.load(pid);
                            } catch (Exception e) {
                                String result = e.getMessage();
                                log("请求广告失败 error :" + result);
                                notifyRequestAdFail(result);
                            }
                        }
                    });


                    // True means the load was posted; readiness is reported later through
                    // onAdLoaded or onAdFailed.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void startShowAd() {
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calling show before startRequestAd has created a worker does nothing, and
                    // exceptions thrown by show are only logged.
                    if (mAdWorker != null) {
                        try {
                            mAdWorker.show();
                        } catch (Exception e) {
                            log("显示广告失败:" + e.getMessage());
                        }
                    }
                }
            });
        }

    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }


    private void log(String msg) {
        msg = adPlatConfig.platId + "------Mimo Interstitial " + msg;
        DAULogger.LogDByDebug(msg);
    }

    private MimoAdListener mMimoAdListener = new MimoAdListener() {

        @Override
        public void onStimulateSuccess() {
            log("onStimulateSuccess");
        }

        @Override
        public void onAdPresent() {
            log("onAdPresent");
            // Shows are reported even after a timeout, unlike loads and failures, which are
            // filtered out below.
            notifyShowAd();
        }

        @Override
        public void onAdLoaded(int count) {
            // A load that arrives after requestTimeOut or after the activity finishes is dropped,
            // so it is never reported as a success.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdLoaded");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdFailed(String error) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdFailed ： " + error);
            notifyRequestAdFail(error);
        }

        @Override
        public void onAdDismissed() {
            log("onAdDismissed");
            notifyCloseAd();
        }

        @Override
        public void onAdClick() {
            log("onAdClick");
            // A click counts as click and close, then releases the worker through
            // onFinishClearCache.
            notifyClickAd();
            notifyCloseAd();
            onFinishClearCache();
        }
    };


}
