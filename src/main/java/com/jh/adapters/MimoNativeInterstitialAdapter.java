/*
 * Shows a Mimo newsfeed ad as a full-screen interstitial overlay. startRequestAd reads the app and
 * ad ids and starts SDK setup if needed. It then builds, on the UI thread, a dimmed container and
 * an ad worker bound to mMimoAdListener, and loads the ad; the listener reports success or failure
 * through the base class notify methods. startShowAd later places the worker's ad view and a close
 * button in that container and attaches it over the activity content. A close, a click or a
 * dismissal detaches the overlay and clears isShow, and onFinishClearCache tears everything down.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ads.config.AdCallback;
import com.ads.config.InterstitialConfig;
import com.ads.listener.AdCoreListener;
import com.ads.utils.AdLogger;
import com.ixlebex.ad.BaseInterstitialAdapter;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.game.R;
import com.xiaomi.ad.common.pojo.AdType;

public class MimoNativeInterstitialAdapter extends BaseInterstitialAdapter {
    public static final int ADPLAT_ID = 643;
    /**
     * Set only by the listener's onAdLoaded; cleared at each new request, on load failure and on
     * cache clearing.
     */
    private boolean isloaded = false;
    /**
     * Guards against showing twice; set once the overlay is attached and cleared whenever it is
     * detached or the cache is cleared.
     */
    private boolean isShow = false;
    /**
     * Created on the UI thread in startRequestAd and replaced on every request; recycled in
     * onFinishClearCache.
     */
    private IAdWorker mAdWorker = null;
    private RelativeLayout interstitialContainer = null; //广告页


    public MimoNativeInterstitialAdapter(Context context, InterstitialConfig adsConfig,
                                         AdCallback platConfig, AdCoreListener listener) {
        super(context, adsConfig, platConfig, listener);

    }

    @Override
    public boolean isLoaded() {
        return isloaded;
    }

    @Override
    public void onFinishClearCache() {
        // ctx must be an Activity, since it is cast here and before every UI step; a finishing
        // activity leaves nothing to clean.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        isloaded = false;
        isShow = false;

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread because Android only lets the thread that owns a view
                // hierarchy change it, while the flags above are reset at once on the calling
                // thread.
                try {
                    if(interstitialContainer != null){
                        ViewGroup viewGroup = (ViewGroup) interstitialContainer.getParent();
                        if(viewGroup != null){
                            viewGroup.removeView(interstitialContainer);
                        }
                        interstitialContainer = null;
                    }
                    if(mMimoAdListener != null){
                        mMimoAdListener = null;
                    }

                    if(mAdWorker != null){
                        mAdWorker.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean startRequestAd() {
        isloaded = false;
        isShow = false;
        // adIdVals holds "appId,adId"; "123,456" gives appId 123 and adId 456, while "123," splits
        // to a single element because split drops trailing empty strings, so the request is
        // refused.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return false;
        }
        final String appId = ids[0];
        final String adId = ids[1];
        log("广告开始 appid : " + appId + " pid : " + adId);
        // ",456" passes the length check but yields an empty appId, so it is refused here.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Requests are refused below API level 19.
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }

        // If the SDK is not ready, initialisation is started with this appId and the request still
        // goes ahead; the init result only arrives later through the callback in MimoSdkManager.
        if (!MimoSdkManager.getInstance().isInit()) {
            log("SDK初始化失败");
            MimoSdkManager.getInstance().initMimoSdk(ctx, appId);
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container and worker are built on the UI thread because the worker receives
                // the container view; a fresh container replaces any earlier one, and any
                // exception is reported as a request failure.
                try {
                    initView();
                    mAdWorker = AdWorkerFactory.getAdWorker(ctx, interstitialContainer, mMimoAdListener, AdType.AD_STANDARD_NEWSFEED);
                    mAdWorker.load(adId);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    log("请求广告失败 error :" + msg);
                    notifyRequestAdFail(msg);
                }
            }
        });

        // True only means the request was dispatched; the outcome arrives later through onAdLoaded
        // or onAdFailed.
        return true;
    }

    /**
     * 开始展示广告
     */
    @Override
    public void startShowAd() {
        final Activity activity = (Activity) ctx;
        // A null container means startRequestAd has not run or the cache was cleared, so there is
        // nothing to show.
        if (activity == null || activity.isFinishing() || interstitialContainer == null) {
            return;
        }
        if (isShow) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAdWorker != null) {
                        View adView = mAdWorker.updateAdView(null, 0);
                        // The id lets addClose anchor its RelativeLayout rules to the ad view.
                        adView.setId(10001);
                        int width = BaseActivityHelper.getScreenWidth(ctx);
                        // The ad takes the full screen width minus 20 px margins on each side and
                        // its own height, centred in the overlay.
                        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        adParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        adParams.setMargins(20, 0, 20, 0);
                        interstitialContainer.addView(adView, adParams);

                        addClose(adView);
                    }
                    // Any earlier parent is removed first, since a view that already has a parent
                    // cannot be added again.
                    ViewGroup viewGroup = (ViewGroup) interstitialContainer.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(interstitialContainer);
                    }
                    // Filling the whole content area, the semi-transparent backdrop covers the
                    // screen behind the ad.
                    activity.addContentView(interstitialContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Set only when every step succeeded; an exception leaves isShow false, so a
                    // later call can try again.
                    isShow = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void requestTimeOut() {
        finish();
    }

    // 初始化布局
    private void initView() {
        // #88000000 is semi-transparent black behind the ad.
        interstitialContainer = new RelativeLayout(ctx);
        interstitialContainer.setBackgroundColor(Color.parseColor("#88000000"));
        // The empty listener makes the backdrop clickable, so it consumes taps instead of letting
        // them reach the views beneath the overlay.
        interstitialContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Receives SDK callbacks for the worker built in startRequestAd and turns them into base class
     * notifications.
     */
    private MimoAdListener mMimoAdListener = new MimoAdListener() {
        @Override
        public void onAdPresent() {
            log("onAdPresent");
            notifyShowAd();
        }


        @Override
        public void onAdClick() {
            log("onAdClick");
            // A click is reported and also closes the overlay, just as a dismissal does.
            notifyClickAd();
            if (interstitialContainer != null) {
                ViewGroup viewGroup = (ViewGroup) interstitialContainer.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(interstitialContainer);
                }
            }
            notifyCloseAd();
            isShow = false;
        }

        @Override
        public void onAdDismissed() {
            log("onAdDismissed");
            if (interstitialContainer != null) {
                ViewGroup viewGroup = (ViewGroup) interstitialContainer.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(interstitialContainer);
                }
            }
            notifyCloseAd();
            isShow = false;
        }


        @Override
        public void onAdFailed(String s) {
            // Callbacks that arrive after a timeout or once the activity is finishing are dropped,
            // so a late result is never reported.
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdFailed s : " + s);
            isloaded = false;
            notifyRequestAdFail(s);
        }

        @Override
        public void onAdLoaded(int i) {
            if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onAdLoaded");
            // Any onAdLoaded call marks the ad ready, whatever count it carries.
            isloaded = true;
            notifyRequestAdSuccess();
        }

        @Override
        public void onStimulateSuccess() {
            log("onStimulateSuccess");
        }

    };

    /**
     * Places the close button at the ad's right edge. clsbtnPosition 2 uses ic_ad_close_outview at
     * its own intrinsic size, just above the ad. Position 1 or any other value uses ic_ad_close
     * aligned to the ad's top-right corner.
     */
    private void addClose(View adView) {
        // The intrinsic size of ic_ad_close, read here, is kept for every position except 2.
        Drawable drawable = ctx.getResources().getDrawable(R.drawable.ic_ad_close);

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        log(" adPlatConfig.clsbtnPosition : " + adPlatConfig.clsbtnPosition);
        if (adPlatConfig.clsbtnPosition == 1) {
            drawable = ctx.getResources().getDrawable(R.drawable.ic_ad_close);
        } else if (adPlatConfig.clsbtnPosition == 2) {
            drawable = ctx.getResources().getDrawable(R.drawable.ic_ad_close_outview);
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(width, height);
        if (adPlatConfig.clsbtnPosition == 2) {
            closeParams.addRule(RelativeLayout.ABOVE, adView.getId());
        } else {
            closeParams.addRule(RelativeLayout.ALIGN_TOP, adView.getId());
        }
        closeParams.addRule(RelativeLayout.ALIGN_RIGHT, adView.getId());

        // The drawable serves as the button background, with white text drawn over it.
        Button btnClose = new Button(ctx);
        btnClose.setBackgroundDrawable(drawable);
        btnClose.setText("关闭");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing only detaches the overlay and keeps the worker; full cleanup happens in
                // onFinishClearCache.
                if (interstitialContainer != null) {
                    ViewGroup viewGroup = (ViewGroup) interstitialContainer.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(interstitialContainer);
                    }
                }

                notifyCloseAd();
                isShow = false;
            }
        });
        interstitialContainer.addView(btnClose, closeParams);
    }

    /**
     * 打印日志
     */
    private void log(String log) {
        // Every message is prefixed with adPlatConfig.platId and the adapter label.
        String tag = adPlatConfig.platId + "------Mimo NativeInterstitial";
        AdLogger.LogDByDebug(tag + log);
    }
}
