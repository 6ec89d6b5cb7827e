/*
 * Singleton that, at application start, creates one instance of each class listed under the "app"
 * key of AdsManager's adapter class map and runs that instance's application-level setup. It then
 * calls the instance's per-platform setup once for each distinct platform id found in the ad zone
 * configs. Later, resume calls fan out to every instance it created. Subclasses override the empty
 * hooks initApp, initAppPlatID and onResume. initApplication must run first, because resume only
 * reaches instances that initApplication added to the list.
 */
package com.ixlebex.ad;

import android.app.Application;
import android.content.Context;

import com.ads.config.AdCallback;
import com.ads.config.AdZoneConfig;
import com.ads.utils.AdLogger;
import com.ads.manager.AdsManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdsAppManager {

    private static String TAG = "DAUAdsApp";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    static volatile AdsAppManager instance;

    /**
     * Filled only on the instance whose initApplication runs, in class-list order; each subclass
     * instance created here keeps its own empty list.
     */
    private List<AdsAppManager> mDAUAdsAppList = new ArrayList<>();

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static AdsAppManager getInstance() {
        if (instance == null) {
            synchronized (AdsAppManager.class) {
                if (instance == null) {
                    instance = new AdsAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * 各个服务的初始化
     *
     * @param application
     */
    public void initApplication(Application application) {
        List<Class<?>> apps = AdsManager.getInstance().getAdapterClass().get("app");

        AdLogger.LogDByDebug(TAG + " initAppComplete apps : " + apps);
        // A null or empty class list means no app-level services are configured, so nothing is
        // created.
        if (apps == null || apps.size() < 1) {
            return;
        }

        for (int i = 0; i < apps.size(); i++) {
            try {
                // Each class needs a public no-arg constructor and must extend AdsAppManager;
                // otherwise getConstructor or the cast throws, and the catch logs it and moves to
                // the next class.
                Constructor con = apps.get(i).getConstructor(new Class[]{});
                AdsAppManager mDAUAdsApp = (AdsAppManager) con.newInstance(new Object[]{});
                mDAUAdsApp.initApp(application);
                // The instance is added only if initApp returned normally, so a class whose setup
                // throws gets neither resume callbacks nor platform setup.
                mDAUAdsAppList.add(mDAUAdsApp);
                initApp(application, mDAUAdsApp);
            } catch (Exception e) {

                AdLogger.LogDByDebug(TAG + " initAppComplete Exception e : " + e.getMessage());
            }
        }
    }

    /**
     * 一些服务注册的Application初始化方法
     *
     * @param application
     */
    public void initApp(Application application) {

    }

    /**
     * Calls initAppPlatID on the instance once per distinct platId, passing the first AdCallback
     * met for that id. The seen-id list is local, so deduplication is per instance. Example: zone
     * A lists ids 640 and 101 and zone B lists 640, so two calls are made, for 640 and 101. Map
     * key order decides which zone's 640 config is passed.
     */
    private void initApp(Application application, AdsAppManager mDAUAdsApp) {
        Map<String, AdZoneConfig> adzConfigs = AdsManager.getInstance().adzConfigs;
        if (adzConfigs == null) {
            return;
        }

        ArrayList<Integer> adPlatIds = new ArrayList<>();
        for (String key : adzConfigs.keySet()) {
            AdZoneConfig adZoneConfig = adzConfigs.get(key);
            if (adZoneConfig == null) {
                continue;
            }

            List<AdCallback> adPlatDistribConfigs = adZoneConfig.adPlatDistribConfigs;
            if (adPlatDistribConfigs == null || adPlatDistribConfigs.size() < 1) {
                continue;
            }

            for (int i = 0; i < adPlatDistribConfigs.size(); i++) {
                AdCallback adPlatConfig = adPlatDistribConfigs.get(i);
                int adPlatId = adPlatConfig.platId;
                if (adPlatIds.contains(adPlatId)) {
                    continue;
                } else {
                    adPlatIds.add(adPlatId);
                    mDAUAdsApp.initAppPlatID(application, adPlatConfig);
                }
            }
        }
    }

    /**
     * 各个平台服务的初始化
     *
     * @param application
     * @param adPlatConfig
     */
    public void initAppPlatID(Application application, AdCallback adPlatConfig) {

    }

    /**
     * 回调到Activity的ON Resume生命周期
     *
     * @param act
     */
    public void onResume(Context act) {

    }

    /**
     * Forwards to onResume of each instance collected by initApplication; it does nothing before
     * that or if none were created.
     */
    public void resume(Context act) {
        if (mDAUAdsAppList != null && mDAUAdsAppList.size() > 0) {
            for (int i = 0; i < mDAUAdsAppList.size(); i++) {
                AdsAppManager adsApp = mDAUAdsAppList.get(i);
                adsApp.onResume(act);
            }
        }
    }
}
