/*
 * Contract for one ad union's manager. It covers application and Activity lifecycle hooks, a
 * config reload, and per-format init, load, show and ready calls for banner, interstitial, home
 * interstitial, splash, video and native ads.
 */
package com.ads.adapter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;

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

import java.util.Map;

/**
 * The manager of one ad union, as AdsManager drives it.
 */
public interface AdPlatformAdapter {
    void initApplication(Application application);

    void reSetConfig(Map<String, AdZoneConfig> adzConfigs);

    void resume(Context context);

    void pause(Context context);

    void stop(Context context);

    void StarActResume();

    void StarActPause();

    void onConfigurationChanged(Context context, Configuration newConfig);

    /**
     * Returns true when an ad handled the back press.
     */
    boolean onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void initBanner(BannerConfig config, Context context, BannerAdListener listener);

    void showBanner(int position);

    void showBanner(int position, boolean isHighMemorySDK);

    void hiddenBanner();

    void initInterstitial(InterstitialConfig config, Context context, InterstitialAdListener listener);

    void initHomeInterstitial(InterstitialConfig config, Context context, InterstitialAdListener listener);

    void loadInterstitial();

    void loadHomeInterstitial();

    /**
     * placeholderId is a string chosen by the game, such as "game".
     */
    void showInterstitial(String placeholderId);

    void showHomeInterstitial(String placeholderId);

    boolean isInterstitialReady(String placeholderId);

    boolean isHomeInterstitialReady(String placeholderId);

    /**
     * The listener hears the outcome, including failure when the union serves no splash.
     */
    void showSplash(ViewGroup parent, SplashConfig config, Context context, SplashAdListener listener);

    void removeSplash(Context context);

    void initVideo(VideoConfig config, Context context, VideoAdListener listener);

    void loadVideo();

    void showVideo();

    boolean isVideoReady();

    void reportVideoRequest();

    void reportVideoBack();

    /**
     * width is the requested ad width, and the ads or an error go to listener.
     */
    void requestNativeAds(NativeAdConfig config, int width, Context context, NativeAdListener listener);
}
