/*
 * Requests a Mimo SDK banner and places it in a full-width strip 54 dp high, pinned to the bottom
 * of rootView. Each request is gated by the API level, by SDK initialization and by two timing
 * checks held in MimoSdkManager. The view work runs on the UI thread, and the outcome arrives
 * later through mMimoAdListener. That listener turns SDK callbacks into notify or report calls,
 * using isShowAd to tell a first success from a later refresh. getBannerCloseTime and onAdPresent
 * write the timestamps that the timing checks read, and onFinishClearCache tears the banner down.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ads.config.AdCallback;
import com.ads.config.BannerConfig;
import com.ad.listener.AdListener;
import com.ads.utils.AdLogger;
import com.ad.adapter.BannerAdapter;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.weltaria.common.utils.CommonUtil;
import com.xiaomi.ad.common.pojo.AdType;

public class MimoBannerAdapter extends BannerAdapter {
    public final static int ADPLAT_ID = 640;
    private RelativeLayout container;
    private IAdWorker mAdWorker;
    /**
     * Stays false until the first load or present has been reported for this request; while it is
     * true, later presents are counted through the report calls instead of the notify calls.
     */
    private boolean isShowAd = false;

    public MimoBannerAdapter(ViewGroup viewGroup, Context context, BannerConfig adapConfig, AdCallback platDistribConfig, AdListener listener) {
        super(viewGroup, context, adapConfig, platDistribConfig, listener);
    }

    @Override
    public boolean startRequestAd() {
        // Reset here so that the first callback of this new request is reported as a fresh
        // success.
        isShowAd = false;
        // adIdVals must hold "appId,pid"; for example "123,abc" gives appId "123" and pid "abc",
        // extra fields are ignored and a single field makes the method return false.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length >= 2) {
            String appId = ids[0];
            String pid = ids[1];
            log("广告开始 appid : " + appId + " pid : " + pid);
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(pid)) {
                // ctx is cast to Activity here and in every callback, so the adapter must be built
                // with an Activity context.
                if (ctx != null && !((Activity) ctx).isFinishing()) {
                    if (Build.VERSION.SDK_INT < 19) {
                        log("在API19以下不显示广告");
                        return false;
                    }
                    // An uninitialized SDK starts initialization with this appId, and this request
                    // still fails, so only a later call can proceed once isInit reports true.
                    if (!MimoSdkManager.getInstance().isInit()) {
                        log("SDK初始化失败");
                        MimoSdkManager.getInstance().initMimoSdk(ctx,appId);
                        return false;
                    }

                    // Reads the load timestamp that onAdPresent writes and that onFinishClearCache
                    // and onAdClick zero.
                    if (!MimoSdkManager.getInstance().allowLoadBanner()) {
                        log("重新请求时间没超过3600S，不去请求新广告");
                        return false;
                    }

                    // Reads the close timestamp that getBannerCloseTime records.
                    if (!MimoSdkManager.getInstance().allowShowCloseBanner()) {
                        log("关闭广告时间没有超过60s，不展示广告");
                        return false;
                    }

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                container = new RelativeLayout(ctx);
                                // The height is converted from 54 dp to pixels, and the strip is
                                // aligned to the parent's bottom edge.
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtil.dip2px(ctx,54));
                                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                                // With a null rootView the container is never attached, but the
                                // worker below still loads into it.
                                if (rootView != null) {
                                    rootView.addView(container, lp);
                                }

                                mAdWorker = AdWorkerFactory.getAdWorker(ctx, container, mMimoAdListener, AdType.AD_BANNER);
                                mAdWorker.loadAndShow(pid);
                            } catch (Exception e) {
                                String result = e.getMessage();
                                notifyRequestAdFail(result);

                            }
                        }
                    });

                    // True only means the request was posted to the UI thread; success or failure
                    // comes later through the listener.
                    return true;
                } else {
                    return false;
                }

            }
        }

        return false;
    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public int getBannerCloseTime() {
        // Stores the close time for allowShowCloseBanner and returns CLOSE_RESHOW_BANNER_TIME
        // narrowed to int.
        MimoSdkManager.getInstance().setCloseBannerTime(System.currentTimeMillis());
        return (int) MimoSdkManager.CLOSE_RESHOW_BANNER_TIME;
    }

    @Override
    public void onFinishClearCache() {
        if (ctx != null) {
            // isShowAd is cleared at once, while the view teardown is posted to the UI thread and
            // runs later.
            isShowAd = false;
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Zeroes the load time that allowLoadBanner reads, the same value
                        // onAdPresent sets on each present.
                        MimoSdkManager.getInstance().setLoadBannerTime(0);
                        if (mAdWorker != null) {
                            mAdWorker.recycle();
                            mAdWorker = null;
                        }
                        log("onFinishClearCache container : " + container);
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (rootView != null) {
                            rootView.removeView(container);
                        }
                        if (mMimoAdListener != null) {
                            mMimoAdListener = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        log("onFinishClearCache  e :" + e.getMessage());
                    }
                }
            });
        }

    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut");
        finish();
    }


    private void log(String msg) {
        // Prefixes every message with the platform id so that logs from several adapters can be
        // told apart.
        msg = adPlatConfig.platId + "------Mimo Banner " + msg;
        AdLogger.LogDByDebug(msg);
    }

    private MimoAdListener mMimoAdListener = new MimoAdListener() {

        @Override
        public void onStimulateSuccess() {
            log("onStimulateSuccess ");

        }

        @Override
        public void onAdPresent() {
            log("onAdPresent ");
            // Callbacks after a timeout or after the activity finishes are dropped, and the load
            // timestamp is then left unchanged.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            if (isShowAd) {
                // A refresh of a banner already shown is counted as request, success and show only
                // when banShowTime is above 30.
                if (adPlatConfig.banShowTime > 30) {
                    reportRequestAd();
                    reportRequestAdScucess();
                    reportShowAd();
                }
            } else {
                // The first present reports success and show once; onAdLoaded may already have
                // done this, in which case isShowAd sends control to the refresh branch.
                notifyRequestAdSuccess();
                notifyShowAd();
                isShowAd = true;
            }
            // Records each accepted present as the last load time for allowLoadBanner.
            MimoSdkManager.getInstance().setLoadBannerTime(System.currentTimeMillis());
        }

        @Override
        public void onAdLoaded(int count) {
            log("onAdLoaded ");
            // Either onAdLoaded or onAdPresent may arrive first, and the isShowAd check lets only
            // the earlier one send the notify pair.
            if (!isShowAd) {
                notifyRequestAdSuccess();
                notifyShowAd();
                isShowAd = true;
            }
        }

        @Override
        public void onAdFailed(String error) {
            String msg = "error : " + error;
            log("onAdFailed msg : " + msg);
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            // A failed refresh of a visible banner only counts a request, when banShowTime is
            // above 30, and leaves the current banner in place.
            if (isShowAd) {
                if (adPlatConfig.banShowTime > 30) {
                    reportRequestAd();
                }
            }
            if (isShowAd)
                return;
            ((Activity) ctx).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        log("onAdFailed container : " + String.valueOf(container));
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (rootView != null) {
                            rootView.removeView(container);
                        }
                    } catch (Exception e) {
                        log("onAdFailed  e :" + e.getMessage());
                    }
                }
            });
            // The failure is notified before the posted removal runs, because the removal waits
            // its turn on the UI thread.
            isShowAd = false;
            notifyRequestAdFail(msg);
        }

        @Override
        public void onAdDismissed() {
            log("onAdDismissed ");
            isShowAd = false;
            notifyCloseAd();
        }

        @Override
        public void onAdClick() {
            log("onAdClick");
            // A click is reported as both a click and a close, and then the banner is torn down
            // and the load timer zeroed so that a new request is not held back by it.
            notifyClickAd();
            notifyCloseAd();
            MimoSdkManager.getInstance().setLoadBannerTime(0);
            onFinishClearCache();
        }
    };
}
