/*
 * Requests one Mimo SDK standard feed ad and hands it to the caller as a ready-made view. The
 * worker loads into a MimoNativeInterceptView container. When the ad arrives, the ad view is added
 * to that container, and the container is wrapped in a single NativeAdWrapper with descriptive map
 * entries. notifyRequestAdSuccess then delivers the wrapper. A click sets the container's
 * intercept flag, and onFinishClearCache releases the worker and the views.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.ads.config.AdCallback;
import com.ads.config.NativeAdConfig;
import com.ixlebex.listener.NativeAdParam;
import com.ads.utils.AdLogger;
import com.ixlebex.ad.BaseTemplateAd;
import com.ixlebex.ad.NativeAdWrapper;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.weltaria.ad.FeedAdsType;
import com.weltaria.common.utils.CommonUtil;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MimoNativeAdapter extends BaseTemplateAd {

    /**
     * Holds the view returned by updateAdView for the most recently loaded ad.
     */
    private View nativeView;
    private IAdWorker mAdWorker;
    public final static int ADPLAT_ID = 640;
    /**
     * Made fresh on each request and passed to the caller under the "parent_view" key, so the
     * caller places this container and not nativeView itself.
     */
    private MimoNativeInterceptView container;

    public MimoNativeAdapter(Context context, NativeAdConfig adConfig,
                             AdCallback adPlatConfig, NativeAdParam coreListener) {
        super(context, adConfig, adPlatConfig, coreListener);
    }

    @Override
    public boolean startRequestAd(int canvasWidth) {
        // adIdVals must hold "appId,pid"; for example "123,abc" gives appId "123" and pid "abc".
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length >= 2) {
            String appId = ids[0];
            String pid = ids[1];
            log("广告开始 appid : " + appId + " pid : " + pid);
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(pid)) {
                if (ctx != null && !((Activity) ctx).isFinishing()) {

                    // Initialization is started and the request fails, so a later call has to
                    // retry once the SDK reports init.
                    if (!MimoSdkManager.getInstance().isInit()) {
                        log("SDK初始化失败");
                        MimoSdkManager.getInstance().initMimoSdk(ctx,appId);
                        return false;
                    }

                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                container = new MimoNativeInterceptView(ctx);
                                // The container is given to the worker as its parent, and the
                                // listener field receives the load callbacks.
                                mAdWorker = AdWorkerFactory.getAdWorker(ctx, container, listener, AdType.AD_STANDARD_NEWSFEED);
                                mAdWorker.load(pid);
                            } catch (Exception e) {
                                String result = e.getMessage();
                                log("请求广告失败 error :" + result);
                                notifyRequestAdFail(result);
                            }
                        }
                    });

                    // True means the load was posted; the result arrives in onAdLoaded or
                    // onAdFailed.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onFinishClearCache() {
        // Runs directly on the calling thread, unlike the banner and interstitial cleanup, which
        // post to the UI thread.
        try {

            if(mAdWorker != null){
                mAdWorker.recycle();
                mAdWorker = null;
            }
            log("onFinishClearCache container : " + container);
            if(container != null){
                // Detaches the ad view before dropping the container, so a caller still holding
                // the container from the map gets an empty view.
                container.removeAllViews();
                container = null;
            }
            if(listener != null){
                listener = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            log("onFinishClearCache e :" + e.getMessage());
        }
    }

    private MimoAdListener listener = new MimoAdListener() {

        @Override
        public void onStimulateSuccess() {
            log("onStimulateSuccess");
        }

        @Override
        public void onAdPresent() {
            log("onAdPresent");
            notifyShowAd();
        }

        @Override
        public void onAdLoaded(int count) {
            // Results that arrive after a timeout or after the activity finishes are dropped
            // without any report.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }

            try {

                // A load with zero ads is reported as a failure, not as an empty success.
                if (count==0) {
                    log(" ad is null request failed");
                    notifyRequestAdFail(" request failed");
                    return;
                }

                log(" 请求成功  refs.size() : " + count);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The ad is centered in the container and then moved up by 38 dp converted to
                // pixels, through a negative top margin.
                lp.setMargins(0, -CommonUtil.dip2px(ctx, 38), 0, 0);
                // Index 0 takes the first loaded ad, and passing null asks the worker for a new
                // view instead of reusing one.
                nativeView = mAdWorker.updateAdView(null, 0);
                container.addView(nativeView, lp);

                List<NativeAdWrapper> temp = new ArrayList<NativeAdWrapper>();
                // The wrapper's show and click callbacks only log; clicks are reported through the
                // SDK listener's onAdClick instead.
                NativeAdWrapper item = new NativeAdWrapper(new NativeAdWrapper.NativeAdListener() {
                    @Override
                    public void onShowNativeAd(View view) {
                        log("DAUNativeAdsInfoListener onShowNativeAd : " );
                    }

                    @Override
                    public void onClickNativeAd(View view)
                    {
                        log("DAUNativeAdsInfoListener onClickNativeAd : " );
                    }

                    @Override
                    public void onRemoveNativeAd(View view) {

                    }
                });

                HashMap<String,Object> map = new HashMap<String,Object>();
                // Describing entries for the caller, and "type" marks the content as a ready view
                // (DATA_VIEW) rather than raw ad data.
                map.put("ration_name", "小米");
                map.put("company", "mimo");
                map.put("parent_view",container);
                map.put("type",FeedAdsType.DATA_VIEW);
                item.setContent(map);
                temp.add(item);

                // Delivers a list that always holds exactly one wrapper.
                notifyRequestAdSuccess(temp);
            } catch (Exception e) {
                e.printStackTrace();
                notifyRequestAdFail("展示广告失败");
            }

            log("onAdLoaded");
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
            // Dismissal is only logged; no close is reported for native ads.
            log("onAdDismissed");
        }

        @Override
        public void onAdClick() {
            log("onAdClick");
            notifyClickAd();
            // Sets the intercept flag on the container after the first click.
            container.setIntercept(true);
        }
    };

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    private void log(String msg) {
        msg = adPlatConfig.platId + "------Mimo Native " + msg;
        AdLogger.LogDByDebug(msg);
    }
}
