/*
 * Adapts a Mimo SDK rewarded-video worker to the VideoAdapter lifecycle. startRequestAd splits the
 * app and placement ids, starts the SDK through MimoSdkManager if it is not yet initialised, then
 * builds and loads a worker on the UI thread. The shared adListener turns SDK callbacks into the
 * inherited notify calls. The isLoaded flag is set by onAdLoaded and cleared by a new request or
 * by onVideoStart, and it gates startShowAd, so a show must follow a successful load.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ads.config.AdCallback;
import com.ads.config.VideoConfig;
import com.ad.listener.VideoListener;
import com.ads.utils.AdLogger;
import com.ixlebex.ad.VideoAdapter;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

public class MimoVideoAdapter extends VideoAdapter {
    public static final int ADPLAT_ID = 640;//平台id
    /**
     * Replaced by each request's UI-thread runnable, so it may still be null, or still hold the
     * previous worker, just after startRequestAd returns.
     */
    private IRewardVideoAdWorker mAdWorker = null;

    private boolean isLoaded;

    public MimoVideoAdapter(Context ctx, VideoConfig adzConfig,
                            AdCallback adPlatConfig, VideoListener listener) {
        super(ctx, adzConfig, adPlatConfig, listener);
    }

    @Override
    public boolean startRequestAd() {
        // Reset first so an ad loaded by an earlier worker cannot be shown while this request is
        // pending.
        isLoaded = false;
        // adIdVals is read as "appid,pid" and any further values are ignored; "123,abc" gives
        // appid 123 and pid abc, while a single value makes the method return false without
        // requesting.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length >= 2) {
            String appid = ids[0];
            final String pid = ids[1];

            log("广告开始 appid : " + appid + " pid : " + pid);

            if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(pid)) {
                // ctx is cast to Activity here and for runOnUiThread, so the adapter needs an
                // Activity context; a finishing activity also yields false.
                if (ctx != null && !((Activity) ctx).isFinishing()) {

                    if (!MimoSdkManager.getInstance().isInit()) {
                        log("SDK初始化失败");
                        MimoSdkManager.getInstance().initMimoSdk(ctx, appid);
                    }

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Failures while creating or loading the worker are reported through
                            // notifyRequestAdFail, even though startRequestAd has already returned
                            // true.
                            try {
                                mAdWorker = AdWorkerFactory.getRewardVideoAdWorker(ctx, pid, AdType.AD_REWARDED_VIDEO);
                                // The listener is attached before load so the load result cannot
                                // be missed.
                                mAdWorker.setListener(adListener);
                                mAdWorker.load();
                            } catch (Exception e) {
                                String msg = e.getMessage();
                                log("请求广告失败" + " error :" + msg);
                                notifyRequestAdFail(msg);
                            }
                        }
                    });
                    // True means the request was dispatched, not that an ad loaded; the outcome
                    // arrives through adListener.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void startShowAd() {

        // With no loaded ad this does nothing and fires no callback.
        if (isLoaded && null != mAdWorker) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        log("startShowAd");
                        mAdWorker.show();
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        log("展示广告失败" + " error :" + msg);
                        // A failed show is reported as a close so the caller is not left waiting
                        // for the video.
                        notifyCloseVideoAd();
                    }
                }
            });
        }
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Detaching the listener stops later SDK callbacks from reaching this adapter.
        if (null != mAdWorker) {
            mAdWorker.setListener(null);
            mAdWorker = null;
        }
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut");
        finish();
    }


    /**
     * One listener instance is shared by every worker this adapter creates.
     */
    private MimoRewardVideoListener adListener = new MimoRewardVideoListener() {
        @Override
        public void onAdLoaded(int i) {
            log("onAdLoaded:" + i);
            notifyRequestAdSuccess();
            // isLoaded turns true only after notifyRequestAdSuccess returns, so isLoaded() queried
            // inside that notification still reports false.
            isLoaded = true;
        }

        @Override
        public void onAdPresent() {
            log("onAdPresent");
        }

        @Override
        public void onAdClick() {
            log("onAdClick");
        }

        @Override
        public void onAdDismissed() {
            log("onAdDismissed");
            // The close is posted 1000 ms later on a Handler bound to the calling thread's Looper,
            // which that thread must have.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyCloseVideoAd();
                }
            }, 1000);
        }

        @Override
        public void onAdFailed(String s) {
            log("onAdFailed:" + s);
            notifyRequestAdFail(s);
        }

        @Override
        public void onVideoStart() {
            log("onVideoStart");
            notifyVideoStarted();
            // Clearing the flag at playback start keeps the same worker from being shown twice.
            isLoaded = false;
        }

        @Override
        public void onVideoPause() {
            log("onVideoPause");
        }

        @Override
        public void onVideoComplete() {
            log("onVideoComplete");
            notifyVideoCompleted();
            // Completion is reported in order as completed, rewarded with an empty string, then
            // clicked.
            notifyVideoRewarded("");
            notifyClickAd();
        }

        @Override
        public void onStimulateSuccess() {
            log("onStimulateSuccess");
        }

    };

    private void log(String msg) {
        // Each log line is prefixed with the platform id from adPlatConfig.
        String tag = adPlatConfig.platId + "------Mimo Video ";
        AdLogger.LogDByDebug(tag + msg);
    }
}
