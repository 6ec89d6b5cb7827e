/*
 * Holds process-wide Mimo SDK state: one lazily created instance, a flag that the SDK init
 * callbacks set, and two timestamps that throttle banner loading and re-showing after a close. All
 * of this state is static, so every caller sees the same values.
 */
package com.jh.adapters;

import android.content.Context;

import com.ads.utils.AdLogger;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdkManager {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile MimoSdkManager instance = null;
    private static boolean init = false;

    private static final String APP_KEY = "fake_app_key";
    private static final String APP_TOKEN = "fake_app_token";

    private static long loadBannerTime;
    static final long CLOSE_RESHOW_BANNER_TIME = 60000;
    private static long closeBannerTime;

    private static final long RELOAD_BANNER_TIME = 3600000;


    public static MimoSdkManager getInstance() {
        if (instance == null) {
            synchronized (MimoSdkManager.class) {
                if (instance == null) {
                    instance = new MimoSdkManager();
                }
            }
        }
        return instance;
    }

    boolean isInit() {
        return init;
    }

    void initMimoSdk(Context ctx , String appId) {

        AdLogger.LogDByDebug("initMimoSdk MimoSdk.isSdkReady() : " + MimoSdk.isSdkReady());
        // When the SDK already reports ready, no init runs and the init flag keeps its current
        // value.
        if (!MimoSdk.isSdkReady()) {

            MimoSdk.setEnableUpdate(true);
            MimoSdk.setDebug(false);//调试日志开关
            MimoSdk.setStaging(false);
            MimoSdk.init(ctx, appId, APP_KEY, APP_TOKEN, new IMimoSdkListener() {
                @Override
                public void onSdkInitSuccess() {
                    // Set asynchronously, so isInit stays false until this callback fires.
                    init = true;
                    AdLogger.LogDByDebug("initMimoSdk onSdkInitSuccess");
                }

                @Override
                public void onSdkInitFailed() {
                    init = false;
                    AdLogger.LogDByDebug("initMimoSdk onSdkInitFailed");
                }
            });
        }
    }

    void setLoadBannerTime(long loadTime) {
        MimoSdkManager.loadBannerTime = loadTime;
    }

    boolean allowLoadBanner() {
        // loadBannerTime starts at 0, so before any setLoadBannerTime call the gap is huge and
        // loading is allowed; after a call, loading waits 3,600,000 ms, which is one hour.
        long time = System.currentTimeMillis() - loadBannerTime;
        if (time >= RELOAD_BANNER_TIME) {
            return true;
        }
        return false;
    }

    void setCloseBannerTime(long closeTime) {
        MimoSdkManager.closeBannerTime = closeTime;
    }

    boolean allowShowCloseBanner() {
        // The same scheme with 60,000 ms: a banner closed at time t may be shown again from t +
        // 60,000 on.
        long time = System.currentTimeMillis() - closeBannerTime;

        if (time >= CLOSE_RESHOW_BANNER_TIME) {
            return true;
        }
        return false;
    }


}
