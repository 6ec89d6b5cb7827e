/*
 * Loads a template interstitial through the mediation SDK and shows it in a dimmed full-screen
 * overlay added to the hosting Activity. startRequestAd checks the comma-separated config, API
 * level and close cooldown, then, on the UI thread, builds the render container and loader and
 * starts a load whose result arrives in templateAdListener. A successful load keeps the first ad
 * and sets isLoad, which isLoaded checks; startShowAd then renders the ad into tempContainer and
 * wraps it with a custom close button. Closing by the SDK or by the button records the close time
 * in AdCloseTimer, notifies the callback and detaches the overlay, while onFinishClearCache drops
 * the overlay and ad references.
 */
package com.ixlebex.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.ct.ResourceUtil;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import com.ads.config.InterstitialConfig;
import com.ads.config.AdCallback;
import com.ads.listener.AdCoreListener;
import com.ads.utils.AdLogger;
import com.jh.adapters.MimoNativeInterceptView;

import java.util.List;

public class MimoTemplateInterstitial extends BaseInterstitialAdapter {
    public static final int ADPLAT_ID = 696;
    private MMTemplateAd templateAd;
    private MMAdTemplate mmAdTemplate;
    /**
     * The SDK renders the template into this view, and startShowAd centres it in the overlay; it
     * is switched to intercept mode after a click.
     */
    private MimoNativeInterceptView tempContainer;
    /**
     * Rebuilt on each startShowAd and set to null by onFinishClearCache.
     */
    private RelativeLayout interRootView;
    /**
     * Set only by a successful load and cleared at each new request and on cache clear, so
     * isLoaded is false in between.
     */
    private boolean isLoad;

    public MimoTemplateInterstitial(Context context, InterstitialConfig adzConfig, AdCallback adCallback, AdCoreListener baseAdListener) {
        super(context, adzConfig, adCallback, baseAdListener);
    }

    @Override
    public boolean startRequestAd() {
        // Reset first so that a success from an earlier request cannot make isLoaded true while
        // this request is still pending.
        isLoad = false;
        // The config must read "appId,pid": "123,456" gives appId 123 and pid 456, while "123,"
        // splits to a single element because trailing empty strings are dropped, so it fails the
        // length check; only pid reaches the SDK.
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
        // The context is used as an Activity throughout, and no request is made once that Activity
        // is finishing.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 19) {
            log("在API19以下不显示广告");
            return false;
        }
        // AdCloseTimer holds the close time recorded in onAdDismissed and by the close button;
        // while it refuses, nothing is requested.
        if (!AdCloseTimer.getInstance().canShowInterAd()) {
            log("关闭广告时间没有超过60s，不展示广告");
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs after startRequestAd has already returned true, so failures in here
                // are reported through notifyRequestAdFail, not through the return value.
                try {
                    tempContainer = new MimoNativeInterceptView(ctx);
                    mmAdTemplate = new MMAdTemplate(ctx, pid);
                    mmAdTemplate.onCreate();
                    MMAdConfig miAdConfig = new MMAdConfig();
                    // Asks for portrait creative sizing, 1080 wide by 1920 tall.
                    miAdConfig.imageHeight = 1920;
                    miAdConfig.imageWidth = 1080;
                    miAdConfig.setTemplateContainer(tempContainer);
                    mmAdTemplate.load(miAdConfig, templateAdListener);

                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    log("请求广告失败 error :" + errorMsg);
                    notifyRequestAdFail(errorMsg);
                }
            }
        });
        // True means only that the load was scheduled; the result comes later through
        // templateAdListener.
        return true;
    }

    /**
     * Both callbacks drop results that arrive after a timeout or once the Activity is finishing,
     * so a late answer is not reported.
     */
    MMAdTemplate.TemplateAdListener templateAdListener = new MMAdTemplate.TemplateAdListener() {
        @Override
        public void onTemplateAdLoaded(List<MMTemplateAd> refs) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            // An empty result list is treated as a failed request.
            if (refs.size() == 0) {
                log(" ad is null request failed");
                notifyRequestAdFail(" request failed");
                return;
            }

            log(" 请求成功  refs.size() : " + refs.size());
            // Only the first returned ad is kept; any others are ignored.
            templateAd = refs.get(0);
            isLoad = true;
            notifyRequestAdSuccess();
            log("onTemplateAdLoaded");
        }

        @Override
        public void onTemplateAdLoadError(MMAdError error) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            String errorMsg = "errorCode : " + error.errorCode + " errorMsg:" + error.errorMessage;
            log("onAdFailed ： " + errorMsg);
            notifyRequestAdFail(errorMsg);
        }
    };

    @Override
    public void startShowAd() {
        log("startShowAd");
        // Renders the loaded ad into tempContainer; show and click map to the adapter callbacks,
        // and dismissal follows the same close path as the custom button.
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
                tempContainer.setIntercept(true);
            }

            @Override
            public void onAdDismissed() {
                log("onAdDismissed");
                // Recording the close time starts the cooldown that canShowInterAd checks before
                // the next request.
                AdCloseTimer.getInstance().setInterAdCloseTime(System.currentTimeMillis());
                notifyCloseAd();
                ViewGroup parent = (ViewGroup) interRootView.getParent();
                if (parent != null) {
                    parent.removeView(interRootView);
                }
            }
        });
        // Returning true from the touch listener consumes every touch on the overlay, so the
        // Activity underneath gets none while the ad is up.
        interRootView = new RelativeLayout(ctx);
        interRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Alpha 160 of 255 gives black at about 63 percent opacity.
        interRootView.setBackgroundColor(Color.argb(160, 0, 0, 0));

        final Activity activity = (Activity) ctx;
        // Nothing is attached when the Activity is finishing or there is no container to show.
        if (activity == null || activity.isFinishing() || tempContainer == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                float widthPx = BaseActivityHelper.getScreenWidth(ctx);
                float heightPx = BaseActivityHelper.getScreenHeight(ctx);
                // The ad area is a square 90 percent of the shorter screen side: 1080x1920 gives
                // 0.9 * 1080 = 972, so 972x972 px, and 1920x1080 also gives 972.
                if (widthPx > heightPx) {
                    widthPx = heightPx * 0.9f;
                } else {
                    widthPx = widthPx * 0.9f;
                }
                int whint = (int) (widthPx);
                int hhint = whint;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(whint, hhint);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                // A fixed id lets the close button's layout rules refer to the container.
                tempContainer.setId(100);
                interRootView.addView(tempContainer, params);
                // The close background is looked up by resource name at runtime.
                Drawable wdBack = ctx.getResources().getDrawable(ResourceUtil.getResId("drawable", "ic_ad_close_outview"));
                Button closeBtn = new Button(ctx);
                closeBtn.setBackgroundDrawable(wdBack);
                closeBtn.setText("关闭");
                closeBtn.setTextColor(Color.WHITE);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        log("自定义关闭按钮 onClick  ");
                        AdCloseTimer.getInstance().setInterAdCloseTime(System.currentTimeMillis());
                        notifyCloseAd();
                        ViewGroup parent = (ViewGroup) interRootView.getParent();
                        if (parent != null) {
                            parent.removeView(interRootView);
                        }
                    }
                });
                RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // These two rules place the button just above the container's top edge, aligned
                // with its right edge.
                paramsClose.addRule(RelativeLayout.ALIGN_RIGHT, tempContainer.getId());
                paramsClose.addRule(RelativeLayout.ABOVE, tempContainer.getId());
                interRootView.addView(closeBtn, paramsClose);

                // Detaching first avoids the exception Android throws when a view that already has
                // a parent is added again.
                ViewGroup parent = (ViewGroup) interRootView.getParent();
                if (parent != null) {
                    parent.removeView(interRootView);
                }
                // Added on top of the Activity's existing content and sized to fill the window.
                activity.addContentView(interRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });

    }

    @Override
    public boolean isLoaded() {
        // True only after a successful load and before the next request or cache clear.
        return templateAd != null && isLoad;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // Cleared before the posted work runs, so isLoaded turns false at once.
        isLoad = false;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (interRootView != null) {
                        ViewGroup parent = (ViewGroup) interRootView.getParent();
                        if (parent != null) {
                            parent.removeView(interRootView);
                        }
                        interRootView = null;
                    }
                    if (null != templateAdListener) {
                        templateAdListener = null;
                    }
                    if (templateAd != null) {
                        templateAd = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void requestTimeOut() {
        // A timeout ends this adapter through finish(); late load results are then filtered by the
        // isTimeOut checks.
        finish();
    }

    private void log(String msg) {
        // The platform id prefixes every log line so output from several adapters can be told
        // apart.
        String tag = adPlatConfig.platId
                + "------Mimo Template Native Inter ";
        AdLogger.LogDByDebug(tag + msg);
    }
}
