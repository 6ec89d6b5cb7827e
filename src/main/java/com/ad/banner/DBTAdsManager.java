/*
 * Implements the union contract by keeping one banner, a game and a home interstitial controller,
 * one video controller and one native controller per zone code, and by forwarding each lifecycle
 * and ad call to them. The banner, interstitial and video objects exist only after their init
 * call. Lifecycle methods skip any that are still null, but load, show and ready calls use them
 * without a check, so their init must come first. stop() closes and drops everything, so they must
 * be initialised again before the next use. showSplash always reports failure at once.
 */
package com.ad.banner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.adapter.AdPlatformAdapter;
import com.ads.config.AdZoneConfig;
import com.ads.config.BannerConfig;
import com.ads.config.InterstitialConfig;
import com.ads.config.NativeAdConfig;
import com.ads.config.SplashConfig;
import com.ads.config.VideoConfig;
import com.ads.listener.BannerAdListener;
import com.ads.listener.InterstitialAdListener;
import com.ads.listener.NativeAdListener;
import com.ads.listener.SplashAdListener;
import com.ads.listener.VideoAdListener;
import com.ads.manager.AdsManager;
import com.ads.utils.AdLogger;
import com.app.adconfig.ConfigLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The DBT union's manager: its zones run through the rotation controllers and the registered adapters.
 */
public class DBTAdsManager implements AdPlatformAdapter {
    /**
     * Only this value means top; placeBanner puts every other position at the bottom.
     */
    public static final int BANNER_POSITION_TOP = 1;
    /**
     * The error text passed to the splash listener.
     */
    static final String NO_SPLASH = "no splash platform in this SDK";

    /**
     * The Context given to initBanner; placeBanner casts it to Activity, so it must be one.
     */
    Context bannerContext;
    BannerAd bannerAd;
    InterstitialController interstitialController;
    InterstitialController homeInterstitialController;
    VideoController videoController;
    /**
     * Keyed by zone code and reused across requests until reSetConfig or stop clears it.
     */
    final Map<String, NativeController> nativeControllers = new HashMap<>();

    @Override
    public void initApplication(Application application) {
        AdLogger.LogD("DBTAdsManager initApplication");
    }

    @Override
    public void reSetConfig(Map<String, AdZoneConfig> adzConfigs) {
        // The passed map is not read; each live object gets its zone config from AdsManager again,
        // index 0 for the game interstitial and index 1 for the home one.
        AdsManager ads = AdsManager.getInstance();
        if (bannerAd != null) {
            bannerAd.reSetConfig(ads.getConfig(ConfigLoader.ADS_TYPE_BANNER));
        }
        if (interstitialController != null) {
            interstitialController.reSetConfig(ads.getIntersConfig(ConfigLoader.ADS_TYPE_INTERS, 0));
        }
        if (homeInterstitialController != null) {
            homeInterstitialController.reSetConfig(ads.getIntersConfig(ConfigLoader.ADS_TYPE_INTERS, 1));
        }
        if (videoController != null) {
            videoController.reSetConfig(ads.getConfig(ConfigLoader.ADS_TYPE_VIDEO));
        }
        // Native controllers are built again on the next request, so they pick up the new config.
        nativeControllers.clear();
    }

    @Override
    public void resume(Context context) {
        if (bannerAd != null) {
            bannerAd.resume();
        }
        if (interstitialController != null) {
            interstitialController.resume();
        }
        if (homeInterstitialController != null) {
            homeInterstitialController.resume();
        }
        if (videoController != null) {
            videoController.resume();
        }
    }

    @Override
    public void pause(Context context) {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (interstitialController != null) {
            interstitialController.pause();
        }
        if (homeInterstitialController != null) {
            homeInterstitialController.pause();
        }
        if (videoController != null) {
            videoController.pause();
        }
    }

    @Override
    public void stop(Context context) {
        // Each object is released and set to null, so later resume, pause or back calls skip it.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (interstitialController != null) {
            interstitialController.close();
            interstitialController = null;
        }
        if (homeInterstitialController != null) {
            homeInterstitialController.close();
            homeInterstitialController = null;
        }
        if (videoController != null) {
            videoController.close();
            videoController = null;
        }
        nativeControllers.clear();
    }

    @Override
    public void StarActResume() {
    }

    @Override
    public void StarActPause() {
    }

    @Override
    public void onConfigurationChanged(Context context, Configuration newConfig) {
        if (interstitialController != null) {
            interstitialController.onConfigChanged(newConfig.orientation);
        }
        if (homeInterstitialController != null) {
            homeInterstitialController.onConfigChanged(newConfig.orientation);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (videoController != null) {
            // The video controller sees the back press, but its answer is not counted.
            videoController.onBackPressed();
        }
        // Checked in order: banner, then game interstitial, then home interstitial; the first that
        // returns true stops the later ones from seeing the press, and true means the press was
        // consumed.
        return (bannerAd != null && bannerAd.onBackPressed())
                || (interstitialController != null && interstitialController.onBackPressed())
                || (homeInterstitialController != null && homeInterstitialController.onBackPressed());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (interstitialController != null) {
            interstitialController.onActivityResult(requestCode, resultCode, data);
        }
        if (homeInterstitialController != null) {
            homeInterstitialController.onActivityResult(requestCode, resultCode, data);
        }
        if (videoController != null) {
            videoController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void initBanner(BannerConfig config, Context context, BannerAdListener listener) {
        // A second initBanner destroys the previous banner before replacing it.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        bannerContext = context;
        bannerAd = new BannerAd(config, context, listener);
    }

    @Override
    public void showBanner(int position) {
        // Needs initBanner first; the banner is shown, then its view is added to the Activity.
        bannerAd.show();
        placeBanner(position);
    }

    @Override
    public void showBanner(int position, boolean isHighMemorySDK) {
        bannerAd.show(isHighMemorySDK);
        placeBanner(position);
    }

    /** The banner's view goes on the Activity, at its top or (any other position) at its bottom. */
    private void placeBanner(int position) {
        // Position 1 gives TOP | CENTER_HORIZONTAL and position 2 gives BOTTOM |
        // CENTER_HORIZONTAL; the view matches the parent's width and wraps its height.
        int gravity = (position == BANNER_POSITION_TOP ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        ((Activity) bannerContext).addContentView(bannerAd.getAdView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    @Override
    public void hiddenBanner() {
        bannerAd.close();
    }

    @Override
    public void initInterstitial(InterstitialConfig config, Context context, InterstitialAdListener listener) {
        interstitialController = new InterstitialController(config, context, listener);
    }

    @Override
    public void initHomeInterstitial(InterstitialConfig config, Context context, InterstitialAdListener listener) {
        homeInterstitialController = new InterstitialController(config, context, listener);
    }

    @Override
    public void loadInterstitial() {
        interstitialController.load();
    }

    @Override
    public void loadHomeInterstitial() {
        homeInterstitialController.load();
    }

    @Override
    public void showInterstitial(String placeholderId) {
        // The placeholder id is not used, and the single game interstitial controller shows its
        // ad.
        interstitialController.show();
    }

    @Override
    public void showHomeInterstitial(String placeholderId) {
        homeInterstitialController.show();
    }

    @Override
    public boolean isInterstitialReady(String placeholderId) {
        // The answer comes from the game interstitial controller whatever the placeholder id is.
        return interstitialController.isLoaded();
    }

    @Override
    public boolean isHomeInterstitialReady(String placeholderId) {
        return homeInterstitialController.isLoaded();
    }

    @Override
    public void showSplash(ViewGroup parent, SplashConfig config, Context context, SplashAdListener listener) {
        AdLogger.LogDByDebug("showSplash : " + NO_SPLASH);
        // Fails synchronously on the caller's thread, before showSplash returns.
        listener.onReceiveAdFailed(NO_SPLASH);
    }

    @Override
    public void removeSplash(Context context) {
    }

    @Override
    public void initVideo(VideoConfig config, Context context, VideoAdListener listener) {
        // Each init builds a new controller from the given config and listener.
        videoController = new VideoController(config, context, listener);
    }

    @Override
    public void loadVideo() {
        videoController.load();
    }

    @Override
    public void showVideo() {
        videoController.show();
    }

    @Override
    public boolean isVideoReady() {
        return videoController.isLoaded();
    }

    @Override
    public void reportVideoRequest() {
        // This method and reportVideoBack only forward to the controller.
        videoController.reportVideoRequest();
    }

    @Override
    public void reportVideoBack() {
        videoController.reportVideoBack();
    }

    @Override
    public void requestNativeAds(NativeAdConfig config, int width, Context context, NativeAdListener listener) {
        // One controller per adzCode: the first request builds it with this config and context,
        // and later requests reuse it and pass only the width and the listener.
        NativeController controller = nativeControllers.get(config.adzCode);
        if (controller == null) {
            controller = new NativeController(config, context);
            nativeControllers.put(config.adzCode, controller);
        }
        controller.requestAds(width, listener);
    }
}
