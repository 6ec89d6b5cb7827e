/*
 * Loads a template ad through the mediation SDK and hands it to the feed ad framework as a
 * NativeAdWrapper whose view is tempContainer. startRequestAd checks the "appId,pid" config, API
 * level and native close cooldown, then, on the UI thread, creates tempContainer, interceptView
 * and the loader and starts a load that renders into interceptView. On success templateAdListener
 * keeps the first ad, puts interceptView inside tempContainer and reports a one-item list whose
 * content map carries tempContainer as "parent_view". The wrapper's onShowNativeAd calls showAd
 * with a listener for show and click, and onRemoveNativeAd records the close time that the
 * cooldown reads; onFinishClearCache empties the views and drops every reference.
 */
package com.ixlebex.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.weltaria.ad.FeedAdsType;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import com.ads.config.NativeAdConfig;
import com.ads.config.AdCallback;
import com.ixlebex.listener.NativeAdParam;
import com.ads.utils.AdLogger;
import com.jh.adapters.MimoNativeInterceptView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MimoTemplateNative extends BaseTemplateAd {
    public static final int ADPLAT_ID = 696;
    private MMTemplateAd templateAd;
    private MMAdTemplate mmAdTemplate;
    /**
     * The view handed to the framework as "parent_view"; it holds interceptView once a load
     * succeeds.
     */
    private RelativeLayout tempContainer;
    /**
     * The SDK renders the template here; it is switched to intercept mode after a click.
     */
    private MimoNativeInterceptView interceptView;

    public MimoTemplateNative(Context context, NativeAdConfig adzConfig, AdCallback adCallback, NativeAdParam coreListener) {
        super(context, adzConfig, adCallback, coreListener);
    }

    @Override
    public boolean startRequestAd(final int canvasWidth) {
        // Same "appId,pid" format as the interstitial: "123,456" requests pid 456, and a string
        // with no comma returns false.
        String[] adids = adPlatConfig.adIdVals.split(",");
        if (adids.length < 2) {
            return false;
        }
        String appId = adids[0];
        final String pid = adids[1];
        log("广告开始 appid : " + appId + " pid : " + pid);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 19) {
            log("在API19以下不显示广告");
            return false;
        }
        // The native cooldown is driven by the time recorded in onRemoveNativeAd.
        if (!AdCloseTimer.getInstance().canShowNativeAd()) {
            log("关闭广告时间没有超过60s，不展示广告");
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after startRequestAd has returned true, so an exception here is reported
                // only through notifyRequestAdFail.
                try {
                    tempContainer = new RelativeLayout(ctx);

                    interceptView = new MimoNativeInterceptView(ctx);

                    mmAdTemplate = new MMAdTemplate(ctx, pid);
                    mmAdTemplate.onCreate();
                    MMAdConfig adConfig = new MMAdConfig();
                    adConfig.imageHeight = 1920;
                    adConfig.imageWidth = 1080;
                    // The SDK renders into interceptView, not into tempContainer directly.
                    adConfig.setTemplateContainer(interceptView);
                    mmAdTemplate.load(adConfig, templateAdListener);

                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    log("请求广告失败 error :" + errorMsg);
                    notifyRequestAdFail(errorMsg);
                }
            }
        });
        // True means only that the load was scheduled.
        return true;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache adContainer ");
        // The views are emptied with removeAllViews before their references are dropped.
        try {
            if (templateAd != null) {
                templateAd = null;
            }

            if (interceptView != null) {
                interceptView.removeAllViews();
                interceptView = null;
            }

            if (tempContainer != null) {
                tempContainer.removeAllViews();
                tempContainer = null;
            }

            if (mmAdTemplate != null) {
                mmAdTemplate = null;
            }
            if (null != templateAdListener) {
                templateAdListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("onFinishClearCache e :" + e.getMessage());
        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    /**
     * Like the interstitial listener, both callbacks drop results that arrive after a timeout or
     * once the Activity is finishing.
     */
    MMAdTemplate.TemplateAdListener templateAdListener = new MMAdTemplate.TemplateAdListener() {
        @Override
        public void onTemplateAdLoaded(List<MMTemplateAd> refs) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            // An empty list counts as a failed request.
            if (refs.size() == 0) {
                log(" ad is null request failed");
                notifyRequestAdFail(" request failed");
                return;
            }

            log(" 请求成功  refs.size() : " + refs.size());
            templateAd = refs.get(0);
            // showAd is called here once without a listener, and again with a listener when the
            // wrapper's onShowNativeAd fires.
            if (null != templateAd) {
                templateAd.showAd(null);
            }

            List<NativeAdWrapper> adWrapperList = new ArrayList<NativeAdWrapper>();
            // The framework drives display through this wrapper; show and click events reach the
            // adapter only through the showAd listener set in onShowNativeAd.
            NativeAdWrapper tempWrapper = new NativeAdWrapper(new NativeAdWrapper.NativeAdListener() {
                @Override
                public void onShowNativeAd(View adView) {
                    log(" onShowNativeAd : ");
                    templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {//这里监听广告事件
                        @Override
                        public void onAdLoaded() {
                            log("onAdLoaded");
                        }

                        @Override
                        public void onAdRenderFailed() {
                            log("onAdRenderFailed");
                        }

                        @Override
                        public void onError(MMAdError error) {
                            log("onError  " + error.errorCode + "  " + error.errorMessage);
                        }

                        @Override
                        public void onAdShow() {
                            log("onAdShow");
                            notifyShowAd();
                        }

                        @Override
                        public void onAdClicked() {
                            log("onAdClicked");
                            notifyClickAd();
                            // After a click the render view is switched to intercept mode.
                            interceptView.setIntercept(true);
                        }

                        @Override
                        public void onAdDismissed() {
                            log("onAdDismissed");
                        }
                    });
                }

                @Override
                public void onClickNativeAd(View adView) {
                    log(" onClickNativeAd : ");
                }

                @Override
                public void onRemoveNativeAd(View adView) {
                    log(" onRemoveNativeAd : ");
                    // Removal, not dismissal, starts the cooldown checked by canShowNativeAd.
                    AdCloseTimer.getInstance().setNativeAdCloseTime(System.currentTimeMillis());
                }
            });

            // interceptView is stretched to fill tempContainer, so the view the framework shows is
            // the rendered ad.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tempContainer.addView(interceptView, params);

            // The framework reads display details from this map: "parent_view" is the view to
            // show, and "type" marks it as FeedAdsType.DATA_VIEW.
            HashMap<String, Object> wrapperContent = new HashMap<>();
            wrapperContent.put("ration_name", "小米");
            wrapperContent.put("company", "mimo");
            wrapperContent.put("parent_view", tempContainer);

            wrapperContent.put("type", FeedAdsType.DATA_VIEW);
            tempWrapper.setContent(wrapperContent);

            adWrapperList.add(tempWrapper);
            // Reports a one-element list, since only the first loaded ad is wrapped.
            notifyRequestAdSuccess(adWrapperList);

            log("onTemplateAdLoaded");
        }

        @Override
        public void onTemplateAdLoadError(MMAdError error) {
            // Same late-result and finishing-Activity guard as the success path.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            String errorMsg = "errorCode : " + error.errorCode + " errorMsg:" + error.errorMessage;
            log("onAdFailed ： " + errorMsg);
            notifyRequestAdFail(errorMsg);
        }
    };

    private void log(String msg) {
        // The platform id prefixes every log line so this adapter's output can be told apart.
        String tag = adPlatConfig.platId
                + "------Mimo TemplateNative " ;
        AdLogger.LogDByDebug(tag + msg);
    }
}
