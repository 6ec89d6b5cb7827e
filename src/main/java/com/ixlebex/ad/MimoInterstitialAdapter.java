/*
 * Interstitial adapter for the Xiaomi mediation SDK's full-screen interstitial. startRequestAd
 * parses "appid,pid" from adIdVals, checks the host activity, the API level and the close
 * cooldown, then creates and loads the SDK object on the UI thread. The load listener stores the
 * returned ad, routes its interaction callbacks to the base notify methods and marks it ready.
 * startShowAd shows the stored ad on the UI thread, and onFinishClearCache destroys it. ctx is
 * cast to Activity throughout, so it must be an Activity.
 */
package com.ixlebex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.ads.config.AdCallback;
import com.ads.config.InterstitialConfig;
import com.ads.listener.AdCoreListener;
import com.ads.utils.AdLogger;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

/**********************************************
 *@功能描述 MIMO插屏
 *********************************************/
public class MimoInterstitialAdapter extends BaseInterstitialAdapter {

    public final static int ADPLAT_ID = 640;
    private MMAdFullScreenInterstitial mmAdFullScreenInterstitial;
    private MMFullScreenInterstitialAd interstitialAd;
    /**
     * True only after a successful load and reset by each new request; isLoaded needs both this
     * flag and a stored ad.
     */
    private boolean isReady = false;
    /**
     * Lets only the first click of each loaded ad be reported.
     */
    private boolean hasClicked = false;

    public MimoInterstitialAdapter(Context ctx, InterstitialConfig adzConfig, AdCallback adPlatConfig, AdCoreListener coreListener) {
        super(ctx, adzConfig, adPlatConfig, coreListener);

    }

    @Override
    public boolean startRequestAd() {
        // appid 和 pid
        String[] adPlatConfigId = adPlatConfig.adIdVals.split(",");
        // Reset before validation, so a rejected request also clears stale ready and clicked
        // flags.
        isReady = false;
        hasClicked = false;
        // Example: "123,456" gives appid "123" and pid "456", and extra fields are ignored. Fewer
        // than two fields returns false, so the base arms no timeout. Only pid reaches the SDK
        // here.
        if (adPlatConfigId.length >= 2) {
            String appid = adPlatConfigId[0];
            String pid = adPlatConfigId[1];
            log("广告开始 appid : " + appid + " pid : " + pid);
            if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(pid)) {
                return false;
            }
            // Casting ctx to Activity throws ClassCastException if it is some other Context.
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return false;
            }
            if (Build.VERSION.SDK_INT < 19) {
                log("在API19以下不显示广告");
                return false;
            }
            // AdCloseTimer decides whether enough time has passed since the last close, which
            // onAdClosed records.
            if (!AdCloseTimer.getInstance().canShowAd()) {
                log("关闭广告时间没有超过60s，不展示广告");
                return false;
            }
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mmAdFullScreenInterstitial = new MMAdFullScreenInterstitial(ctx, pid);
                        mmAdFullScreenInterstitial.onCreate();
                        MMAdConfig mInterstitialAdConfig = new MMAdConfig();
                        mInterstitialAdConfig.supportDeeplink = true;// 启用或者禁用 deep link
                        mInterstitialAdConfig.imageHeight = 1920;
                        mInterstitialAdConfig.imageWidth = 1080;
                        mInterstitialAdConfig.setInsertActivity((Activity) ctx);
                        // Any orientation other than portrait, including undefined, requests
                        // horizontal video.
                        int orientation = ctx.getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            mInterstitialAdConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;// 横屏或者竖屏
                        } else {
                            log("横屏");
                            mInterstitialAdConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;// 横屏或者竖屏
                        }
                        mmAdFullScreenInterstitial.load(mInterstitialAdConfig, adListener);
                    } catch (Exception e) {
                        String errorMsg = e.getMessage();
                        log("请求广告失败 error :" + errorMsg);
                        notifyRequestAdFail(errorMsg);
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        // Silently does nothing if the activity is finishing or no ad has loaded; the caller is
        // not told.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd != null) {
                        try {
                            interstitialAd.showAd((Activity) ctx);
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
        // A timeout tears the ad down through finish, which clears the cache.
        finish();
    }

    @Override
    public boolean isLoaded() {
        boolean isReadyState = false;
        try {
            if (interstitialAd != null && isReady) {
                isReadyState = true;
            }
        } catch (Exception e) {
            isReadyState = false;
        }
        return isReadyState;
    }

    @Override
    public void onFinishClearCache() {
        // Cleanup is posted to the UI thread, so it runs after this method returns. It nulls the
        // listener field and destroys the loaded ad but leaves mmAdFullScreenInterstitial in
        // place.
        if (ctx != null) {
            log("onFinishClearCache ");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener = null;
                    }
                    if (interstitialAd != null) {
                        interstitialAd.onDestroy();
                        interstitialAd = null;
                    }
                }
            });
        }
    }

    MMAdFullScreenInterstitial.FullScreenInterstitialAdListener adListener = new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
        @Override
        public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
            // A result arriving after a timeout, or after the activity began finishing, is dropped
            // without notifying anyone.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdLoaded");
            interstitialAd = mmFullScreenInterstitialAd;
            // The interaction listener is attached before success is reported, so show, click and
            // close events from this ad are routed.
            interstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                @Override
                public void onAdShown(MMFullScreenInterstitialAd mmAd) {
                    log("onAdShown");
                    notifyShowAd();
                }

                @Override
                public void onAdClicked(MMFullScreenInterstitialAd mmAd) {
                    if (!hasClicked) {
                        log("onAdClicked");
                        notifyClickAd();
                        hasClicked = true;
                    } else {
                        log("onAdClicked重复点击");
                    }
                }

                @Override
                public void onAdVideoComplete(MMFullScreenInterstitialAd mmAd) {
                    log("onAdVideoComplete");
                }

                @Override
                public void onAdClosed(MMFullScreenInterstitialAd mmAd) {
                    log("onAdClosed");
                    // The close time is recorded before notifyCloseAd starts the next load, so
                    // that load is checked against this close by canShowAd.
                    AdCloseTimer.getInstance().setCloseTime(System.currentTimeMillis());
                    notifyCloseAd();
                }

                @Override
                public void onAdVideoSkipped(MMFullScreenInterstitialAd mmAd) {
                    log("onAdVideoSkipped");
                }

                // A render failure is only logged; the state and listener are left unchanged.
                @Override
                public void onAdRenderFail(MMFullScreenInterstitialAd mmAd, int errorCode, String errorMsg) {
                    String errMsg = "onAdRenderFail ： " + errorMsg;
                    log(errMsg);
                }
            });
            // Success is reported before isReady is set, so isLoaded still returns false while
            // onReceiveAdSuccess runs.
            notifyRequestAdSuccess();
            isReady = true;
        }

        @Override
        public void onFullScreenInterstitialAdLoadError(MMAdError error) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            String msg = "errorCode : " + error.errorCode + " errorMsg:" + error.errorMessage;
            log("onError msg : " + msg);
            notifyRequestAdFail(msg);
        }
    };

    private void log(String msg) {
        // Prefixes each message with the platform id and goes to the debug-only logger.
        String str = adPlatConfig.platId + "------Mimo Interstitial ";
        AdLogger.LogDByDebug(str + msg);
    }


}
