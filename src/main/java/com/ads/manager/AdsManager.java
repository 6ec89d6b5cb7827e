/*
 * Routes ad requests from the app to one of three registered platform adapters and passes app
 * lifecycle events on to them. Adapters are registered by name through initManagerClass. Zone
 * configs are loaded from local storage in initApplication and reloaded whenever the remote config
 * requester reports a change; at that point every registered adapter gets the new map, and video
 * and interstitials are reloaded. Each ad kind picks its adapter from the zone config's union type
 * and caches it in a field. Until the matching init call has found both a config and an adapter,
 * show and load calls for that kind do nothing. Can-show checks and close notices are passed to
 * AdsShowUtil.
 */
package com.ads.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ads.config.AdPlatConfig;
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
import com.ads.adapter.AdPlatformAdapter;
import com.ads.utils.AdLogger;
import com.ads.utils.AdNumManager;
import com.ads.utils.AdsShowUtil;
import com.app.adconfig.AdConfigRequester;
import com.app.adconfig.ConfigLoader;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdsManager {

    /**
     * Keys into mManagerMap; getAdsManager maps union type 0, 1 and 2 to these three names, and
     * every lifecycle method visits them in this same order.
     */
    static final String ADMOB_MANAGER = "DAUAdsManagerAdmob";
    static final String DBT_MANAGER = "DAUAdsManagerDBT";
    static final String GDT_MANAGER = "DAUAdsManagerGDT";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * onDestroy sets it back to null, so the next getInstance builds a fresh instance with empty
     * maps and no registered adapters.
     */
    static volatile AdsManager instance;
    /**
     * Created by initConfigClient and released and nulled by onDestroy.
     */
    AdConfigRequester configClient;

    /**
     * Adapters cached by the init methods and by showSplash. They stay null until a config with a
     * known union type is found, and are not re-chosen when the config changes later.
     */
    AdPlatformAdapter bannerManager = null;
    AdPlatformAdapter interstitialManager = null;
    AdPlatformAdapter splashManager = null;
    AdPlatformAdapter videoManager = null;
    AdPlatformAdapter homeInterstitialManager = null;

    public String appId = "";
    public String adsUpMoreDtl = "0";
    public String cfgVer = "";
    public String chanl_TestAB = "";

    /**
     * Replaced as a whole by loadLocalConfig and by the config-change callback; lookups scan its
     * values, so the keys are never read in this class.
     */
    public Map<String, AdZoneConfig> adzConfigs = new HashMap<>();
    public Map<String, AdPlatConfig> admobChildConfigs =
            new HashMap<String, AdPlatConfig>();

    /**
     * Registry of adapters by manager name; getAdsManagerAdapter returns null for any name not
     * present here.
     */
    private HashMap<String, AdPlatformAdapter> mManagerMap = new HashMap<String, AdPlatformAdapter>();
    private HashMap<String, List<Class<?>>> mAdapterMap = new HashMap<String, List<Class<?>>>();

    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * HashMap.clone is shallow: later edits to the caller's map do not reach the registry, but the
     * adapter objects themselves are shared.
     */
    public void initManagerClass(HashMap<String, AdPlatformAdapter> value) {
        mManagerMap = (HashMap<String, AdPlatformAdapter>) value.clone();
    }

    public void initAdapterClass(HashMap<String, List<Class<?>>> value) {
        mAdapterMap = (HashMap<String, List<Class<?>>>) value.clone();
    }

    /**
     * Returns the live map rather than a copy, so callers' changes affect this instance.
     */
    public HashMap<String, List<Class<?>>> getAdapterClass()
    {
        return mAdapterMap;
    }

    /**
     * Local config is loaded first, so adzConfigs holds the saved zones (or an empty map) before
     * the remote request starts and before any adapter initialises; adapters missing from the
     * registry are skipped.
     */
    public void initApplication(Application application) {

        // 加载本地保存的配置信息
        loadLocalConfig(application);

        // 请求服务器配置信息
        initConfigClient(application);

        startSynNumUtil(application);

        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.initApplication(application);
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.initApplication(application);
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.initApplication(application);
        }
    }
    private void startSynNumUtil(Application application) {
        AdNumManager.getInstance().initUtil(application);
    }

    /**
     * ConfigLoader may hand back null; it is swapped for an empty map so the value scans in
     * getConfig and its siblings can iterate without a null check.
     */
    void loadLocalConfig(Context context) {
        adzConfigs = ConfigLoader.getInstance().loadConfig(context);
        AdLogger.LogDForConfig("loadLocalConfig adzConfigs : " + adzConfigs);
        if (adzConfigs == null) {
            AdLogger.LogDForConfig("没有配置本地配置文件");
            adzConfigs = new HashMap<>();
        }
    }

    void initConfigClient(Context context) {
        // Both the request queue and the requester are tied to the application context instead of
        // the context passed in.
        RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
        configClient = new AdConfigRequester(context.getApplicationContext(), queue);
        configClient.ReqRotaConfig();
        configClient.setConfigChangeListener(new AdConfigRequester.ConfigChangeListener() {
            @Override
            public void onConfigChange() {

                // Fires on each remote change: reload from ConfigLoader, push the map to every
                // registered adapter, then reload only the video and interstitial adapters already
                // chosen by initVideo and initInterstitial.
                adzConfigs = ConfigLoader.getInstance().loadConfig(context);
                AdLogger.LogDForConfig("onConfigChange adzConfigs : " + adzConfigs);

                reSetConfig();
                loadVideo();
                loadInterstitial();
            }

            private void reSetConfig() {

                AdPlatformAdapter adManger = getAdsManagerAdapter(DBT_MANAGER);
                if (adManger != null) {
                    adManger.reSetConfig(adzConfigs);
                }

                adManger = getAdsManagerAdapter(ADMOB_MANAGER);
                if (adManger != null) {
                    adManger.reSetConfig(adzConfigs);
                }

                adManger = getAdsManagerAdapter(GDT_MANAGER);
                if (adManger != null) {
                    adManger.reSetConfig(adzConfigs);
                }
            }
        });
    }

    /**
     * Empties the shared config map in place, so any other holder of that map sees it empty, then
     * tears down the requester and drops the singleton; no adapter is called here.
     */
    public void onDestroy() {

        AdNumManager.getInstance().clear();
        if (adzConfigs != null) {
            adzConfigs.clear();
        }
        if (configClient != null) {
            configClient.onDestroy();
            configClient = null;
        }
        instance = null;
    }

    /**
     * Returns null when the registry is null or lacks the name; every caller in this class
     * null-checks the result.
     */
    public AdPlatformAdapter getAdsManagerAdapter(String managerName) {
        AdPlatformAdapter adManager = null;
        if (mManagerMap != null && mManagerMap.containsKey(managerName)) {
            adManager = mManagerMap.get(managerName);
        }

        return adManager;
    }

    /**
     * Adapters are resumed first, then the counters in AdNumManager, then AdsShowUtil; pause below
     * follows the same order.
     */
    public void resume(Context context) {

        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.resume(context);
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.resume(context);
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.resume(context);
        }

        AdNumManager.getInstance().resume();
        AdsShowUtil.getInstance().resume();
    }

    /**
     * Only the adapter under DBT_MANAGER receives StarActResume and StarActPause.
     */
    public void StarActResume() {
        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.StarActResume();
        }
    }

    public void StarActPause() {
        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.StarActPause();
        }
    }

    public void pause(Context context) {
        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.pause(context);
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.pause(context);
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.pause(context);
        }

        AdNumManager.getInstance().pause();
        AdsShowUtil.getInstance().pause();
    }

    public void stopSynNetConfig(){
    }

    public void stop(Context context) {
        // stopSynNetConfig has an empty body, so stop only forwards to the registered adapters.
        stopSynNetConfig();
        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.stop(context);
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.stop(context);
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.stop(context);
        }
    }

    public void onConfigurationChanged(Context context, Configuration newConfig) {

        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.onConfigurationChanged(context, newConfig);
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.onConfigurationChanged(context, newConfig);
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.onConfigurationChanged(context, newConfig);
        }
    }

    /**
     * Every registered adapter is notified, and any result is ignored; the method always returns
     * false, so callers cannot treat the back press as handled here.
     */
    public boolean onBackPressed() {

        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.onBackPressed();
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.onBackPressed();
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.onBackPressed();
        }

        return false;
    }

    // 按联盟类型选择对应的管理器
    private AdPlatformAdapter getAdsManager(int unionType) {

        AdPlatformAdapter adManger = null;

        // Union type 0 selects DBT, 1 Admob and 2 GDT; any other value yields null, which leaves
        // the caller's cached adapter null so its later show calls do nothing.
        switch (unionType) {
            case 0:
                adManger = getAdsManagerAdapter(DBT_MANAGER);
                break;
            case 1:
                adManger = getAdsManagerAdapter(ADMOB_MANAGER);
                break;
            case 2:
                adManger = getAdsManagerAdapter(GDT_MANAGER);
                break;
        }
        return adManger;
    }

    /**
     * Linear scan returning the first zone whose adzType matches, or null if none does. HashMap
     * iteration order is unspecified, so when several zones share a type the one chosen is not
     * defined. Reading through getInstance means a reference kept after onDestroy reads the new
     * instance's map.
     */
    public AdZoneConfig getConfig(int adType) {

        AdZoneConfig adzConfig = null;
        Iterator<AdZoneConfig> iterator = AdsManager.getInstance().adzConfigs.values().iterator();
        while (iterator.hasNext()) {
            AdZoneConfig adzConfigLocal = iterator.next();
            if (adType == adzConfigLocal.adzType) {
                adzConfig = adzConfigLocal;
                break;
            }
        }
        return adzConfig;
    }

    public AdZoneConfig getNativeConfig(int adType, String adCode) {

        AdZoneConfig adzConfig = null;
        Iterator<AdZoneConfig> iterator = AdsManager.getInstance().adzConfigs.values().iterator();
        while (iterator.hasNext()) {
            AdZoneConfig adzConfigLocal = iterator.next();
            if (adType == adzConfigLocal.adzType) {
                // This is a substring match: an adCode of "list" would match a zone whose adzCode
                // is "list_big", and the first such zone in iteration order wins.
                if(adzConfigLocal.adzCode.contains(adCode)){
                    adzConfig = adzConfigLocal;
                    break;
                }

            }
        }
        return adzConfig;
    }

    /**
     * Returns the first interstitial zone of the type whose homeinters equals the flag;
     * initInterstitial uses 0 for regular and 1 for home. Zones of that type that are not
     * InterstitialConfig are skipped.
     */
    public InterstitialConfig getIntersConfig(int adType, int inHomeFlag) {

        InterstitialConfig adzInterstitialConfig = null;
        Iterator<AdZoneConfig> iterator = AdsManager.getInstance().adzConfigs.values().iterator();

        while (iterator.hasNext()) {

            AdZoneConfig adzConfig = iterator.next();

            if (adType == adzConfig.adzType) {

                if (adzConfig instanceof InterstitialConfig) {

                    InterstitialConfig interstitialConfig = (InterstitialConfig) adzConfig;
                    if (interstitialConfig.homeinters == inHomeFlag) {
                        adzInterstitialConfig = interstitialConfig;
                        break;
                    }
                }
            }
        }
        return adzInterstitialConfig;
    }

    /**
     *
     * banner
     */
    public void initBanner(Context context, BannerAdListener bannerListener) {

        // If the zone found for the banner type is not a BannerConfig, this cast throws
        // ClassCastException.
        BannerConfig adzConfig = (BannerConfig) getConfig(ConfigLoader.ADS_TYPE_BANNER);
        AdLogger.LogDByDebug("initBanner adzConfig : " + adzConfig);

        if(adzConfig != null) {
            bannerManager = getAdsManager(adzConfig.adzUnionType);
            AdLogger.LogDByDebug(" bannerManger ： " + bannerManager);
            if (bannerManager != null) {
                bannerManager.initBanner(adzConfig, context, bannerListener);
            }
        } else {
            AdLogger.LogDByDebug("服务器没有配置banner");
        }
    }

    public void showBanner(int position) {
        AdLogger.LogDByDebug("showBanner adPos : " + position);
        if (bannerManager != null) {
            bannerManager.showBanner(position);
        }
    }

    /**
     * Same as showBanner(int), with isHighMemorySDK passed through to the adapter unchanged.
     */
    public void showBanner(int position, boolean isHighMemorySDK) {
        AdLogger.LogDByDebug("showBanner adPos : " + position
                + " isHighMemorySDK : " + isHighMemorySDK);
        if (bannerManager != null) {
            bannerManager.showBanner(position, isHighMemorySDK);
        }
    }

    public void hiddenBanner() {
        if (bannerManager != null) {
            bannerManager.hiddenBanner();
        }
    }

    /**
     *
     * interstitial
     */
    public void initInterstitial(Context context, InterstitialAdListener interstitialListener) {

        // Two separate lookups: flag 0 fills interstitialManager and flag 1 fills
        // homeInterstitialManager. Both may resolve to the same adapter, and both get the same
        // listener.
        InterstitialConfig adzConfig = getIntersConfig(ConfigLoader.ADS_TYPE_INTERS, 0);
        AdLogger.LogDByDebug("initInterstitial adzConfig : " + adzConfig);

        if (adzConfig != null) {
            
            interstitialManager = getAdsManager(adzConfig.adzUnionType);
            if (interstitialManager != null) {
                AdLogger.LogDByDebug("服务器配置了 inters");
                interstitialManager.initInterstitial(adzConfig, context, interstitialListener);
            }
        }

        adzConfig = getIntersConfig(ConfigLoader.ADS_TYPE_INTERS, 1);
        AdLogger.LogDByDebug("initHomeInterstitial homeInterAdzConfig : " + adzConfig);

        if (adzConfig != null ) {
            
            homeInterstitialManager = getAdsManager(adzConfig.adzUnionType);
            if(homeInterstitialManager != null){
                AdLogger.LogDByDebug("服务器配置了 home插屏");
                homeInterstitialManager.initHomeInterstitial(adzConfig, context, interstitialListener);
            }
        }
    }

    /**
     * Called only by the config-change callback; an interstitial kind whose init never found an
     * adapter is skipped.
     */
    private void loadInterstitial() {
        if(interstitialManager != null) {
            interstitialManager.loadInterstitial();
        }
        if (homeInterstitialManager != null) {
            homeInterstitialManager.loadHomeInterstitial();
        }
    }

    public void showInterstitial(String placeholderId) {
        AdLogger.LogDByDebug("showInterstitial location ： " + placeholderId);
        // Only the exact string "home" goes to the home adapter; any other value, null included,
        // goes to the regular one.
        if(TextUtils.equals("home", placeholderId)){
            if (homeInterstitialManager != null) {
                homeInterstitialManager.showHomeInterstitial(placeholderId);
            }
        } else {
            if (interstitialManager != null) {
                interstitialManager.showInterstitial(placeholderId);
            }
        }
    }

    /**
     * Returns false when the adapter for the chosen route was never set.
     */
    public boolean isInterstitialReady(String placeholderId) {
        AdLogger.LogDByDebug("isInterstitialReady location ： " + placeholderId);
        if(TextUtils.equals("home", placeholderId)){
            if (homeInterstitialManager != null) {
                return homeInterstitialManager.isHomeInterstitialReady(placeholderId);
            }
        } else {
            if (interstitialManager != null) {
                return interstitialManager.isInterstitialReady(placeholderId);
            }
        }
        return false;
    }

    /**
     *
     * splash
     */
    public void showSplash(ViewGroup tempParent,
                           Context context,
                           SplashAdListener splashAdListener) {
        // Delegates straight away; no scheduling happens in this class.
        showSplashDelay(tempParent, context, splashAdListener);
    }

    private void showSplashDelay(ViewGroup tempParent,
                                 Context context,
                                 SplashAdListener splashAdListener) {


        // With no splash zone the listener, if non-null, gets onReceiveAdFailed. With a zone whose
        // union type has no registered adapter, no callback is made.
        SplashConfig adzConfig = (SplashConfig) getConfig(ConfigLoader.ADS_TYPE_SPLASH);
        AdLogger.LogDByDebug("showSplashDelay adzConfig : " + adzConfig);

        if(adzConfig != null) {
            
            splashManager = getAdsManager(adzConfig.adzUnionType);
            if (splashManager != null) {
                splashManager.showSplash(tempParent, adzConfig, context, splashAdListener);
            }
        } else {
            AdLogger.LogDByDebug("服务器没有配置 splash");
            if (splashAdListener != null) {
                splashAdListener.onReceiveAdFailed("服务器没有配置 splash");
            }
        }
    }

    /**
     * Uses the adapter chosen by the last showSplash; it does nothing if no splash was ever
     * started.
     */
    public void removeSplash(Context context) {

        if (splashManager != null) {
            splashManager.removeSplash(context);
        }
    }


    /**
     *
     * video
     */
    public void initVideo(Context context, VideoAdListener videoListener) {

        VideoConfig adzConfig = (VideoConfig) getConfig(ConfigLoader.ADS_TYPE_VIDEO);
        AdLogger.LogDByDebug("initVideo adzConfig : " + adzConfig);

        if (adzConfig != null) {
            
            videoManager = getAdsManager(adzConfig.adzUnionType);
            if (videoManager != null) {
                videoManager.initVideo(adzConfig, context, videoListener);
            }
        } else {
            AdLogger.LogDByDebug("服务器没有配置 video");
        }
    }

    /**
     * Public entry point that the config-change callback also calls after each remote update.
     */
    public void loadVideo() {
        if (videoManager != null) {
            videoManager.loadVideo();
        }
    }

    public void showVideo() {
        if (videoManager != null) {
            videoManager.showVideo();
        }
    }

    public boolean isVideoReady() {
        if (videoManager != null) {
            return videoManager.isVideoReady();
        }
        return false;
    }

    /**
     * Forwards the request report only once initVideo has cached an adapter; setVideoBack below
     * follows the same rule.
     */
    public void setVideoRequest() {
        if (videoManager != null) {

            videoManager.reportVideoRequest();
        }
    }

    public void setVideoBack() {
        if (videoManager != null) {
            videoManager.reportVideoBack();
        }
    }

    /**
     *
     * NATIVE
     *
     */
    public void requestNativeAds(String showType,int width,
                                 Context context, NativeAdListener nativeAdListener) {

        // The adapter is chosen for each request and not cached, so native ads need no init step;
        // showType is matched as a substring of the zone codes.
        NativeAdConfig adzConfig = (NativeAdConfig) getNativeConfig(ConfigLoader.ADS_TYPE_NATIVE, showType);
        AdLogger.LogDByDebug("requestNativeAds adzConfig : " + adzConfig);

        if(adzConfig != null) {
            AdPlatformAdapter nativeManager = getAdsManager(adzConfig.adzUnionType);
            if (nativeManager != null) {
                nativeManager.requestNativeAds(adzConfig, width, context, nativeAdListener);
            }
        } else {
            // With no matching zone, the listener is called without a null check, so callers must
            // pass a non-null listener.
            nativeAdListener.onReceiveNativeAdFailed("服务器没有配置 : " + showType);
            AdLogger.LogDByDebug("服务器没有配置 : " + showType);
        }
    }

    /**
     * Forwarded to every registered adapter in the fixed DBT, Admob, GDT order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AdPlatformAdapter adManager = getAdsManagerAdapter(DBT_MANAGER);
        if (adManager != null) {
            adManager.onActivityResult(requestCode, resultCode, data);
        }

        adManager = getAdsManagerAdapter(ADMOB_MANAGER);
        if (adManager != null) {
            adManager.onActivityResult(requestCode, resultCode, data);
        }

        adManager = getAdsManagerAdapter(GDT_MANAGER);
        if (adManager != null) {
            adManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * These checks and the close notices below are answered by AdsShowUtil alone, without
     * reference to which adapters are cached here.
     */
    public boolean canShowSplash() {
        return AdsShowUtil.getInstance().canShowSplash();
    }

    public boolean canShowBanner() {
        return AdsShowUtil.getInstance().canShowBanner();
    }

    public boolean canShowIntertitial(Context context, String placeholder) {
        return AdsShowUtil.getInstance().canShowIntertitial(context, placeholder);
    }

    public void setVideoStatusListener(AdsShowUtil.VideoStateListener listener){
        AdsShowUtil.getInstance().setVideoStatusListener(listener);
    }

    public boolean canShowNative(Context context) {
        return AdsShowUtil.getInstance().canShowNative(context);
    }

    public void setIntersClose(String placeholder) {
        AdsShowUtil.getInstance().setIntersClose(placeholder);
    }

    public void setVideoClose() {
        AdsShowUtil.getInstance().setVideoClose();
    }

    public void setNativeClose() {
        AdsShowUtil.getInstance().setNativeClose();
    }
}
