/*
 * Application class that registers the adapter classes for each ad kind and the banner manager
 * with AdsManager at startup. It then offers static helpers for app identity, channel, device data
 * and a private string preference store. Its instance is set in onCreate, and every helper that
 * uses curApp() relies on that having run first. The device id, ad channel and install version are
 * created on first request and kept in the UserApp preferences, so they last until app data is
 * cleared.
 */
package com.weltaria.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.ad.banner.DBTAdsManager;
import com.ads.adapter.AdPlatformAdapter;
import com.ads.manager.AdsManager;
import com.ads.utils.AdLogger;
import com.ixlebex.ad.AdsAppManager;
import com.ixlebex.ad.MimoInterstitialAdapter;
import com.ixlebex.ad.MimoTemplateInterstitial;
import com.ixlebex.ad.MimoTemplateNative;
import com.jh.adapters.MimoBannerAdapter;
import com.jh.adapters.MimoNativeAdapter;
import com.jh.adapters.MimoNativeInterstitialAdapter;
import com.jh.adapters.MimoVideoAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class UserApp extends Application {
    private static final String SP_NAME = "UserApp";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_AD_CHANNEL = "ad_channel_id";

    /**
     * Set only in onCreate and read by curApp(); it is null before the application is created.
     */
    private static UserApp instance;
    /**
     * Names of launcher tasks started but not yet completed, guarded by the synchronized register
     * and complete methods.
     */
    private final Set<String> launcherTasks = new HashSet<>();

    public static UserApp curApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so curApp() already returns this app while the ad managers initialize
        // below.
        instance = this;
        HashMap<String, List<Class<?>>> adapters = new HashMap<>();
        adapters.put("banner", Arrays.<Class<?>>asList(MimoBannerAdapter.class));
        adapters.put("inters", Arrays.<Class<?>>asList(MimoInterstitialAdapter.class, MimoTemplateInterstitial.class, MimoNativeInterstitialAdapter.class));
        adapters.put("video", Arrays.<Class<?>>asList(MimoVideoAdapter.class));
        adapters.put("native", Arrays.<Class<?>>asList(MimoNativeAdapter.class, MimoTemplateNative.class));
        AdsManager.getInstance().initAdapterClass(adapters);
        HashMap<String, AdPlatformAdapter> managers = new HashMap<>();
        managers.put("DAUAdsManagerDBT", new DBTAdsManager());
        AdsManager.getInstance().initManagerClass(managers);
        AdsManager.getInstance().initApplication(this);
        AdsAppManager.getInstance().initApplication(this);
    }

    public static boolean checkInstallPkg(Context ctx, String pkgName) {
        // A null context falls back to the application instance.
        Context context = ctx != null ? ctx : curApp();
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The context argument is ignored; the package name comes from the application instance.
     */
    public static String getAppPkgName(Context ctx) {
        return curApp().getPackageName();
    }

    public static String getVersionName(Context ctx) {
        try {
            return curApp().getPackageManager().getPackageInfo(getAppPkgName(ctx), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getUmengChannel() {
        return ConfigHelper.getString("UMENG_CHANNEL");
    }

    public static String getAppChannelStatic() {
        return curApp().getUmengChannel();
    }

    public String getUmengAppKey() {
        return ConfigHelper.getString("UMENG_APPKEY");
    }

    /** 1 while the app is in review (design) mode: the manifest's meta-data "DesignMode". */
    public static int getDesignMode(Context ctx) {
        // The context is ignored, and a missing key or unreadable meta-data gives 0.
        return ConfigHelper.getInt("DesignMode", 0);
    }

    /** The install's A/B ad channel, 0 or 1, drawn once and kept. */
    public int getAdChannelId() {
        // Stored as a string and parsed back on each call, so Integer.parseInt throws if a
        // non-numeric value was stored under this key.
        String channel = getSharePrefParamValue(KEY_AD_CHANNEL, null);
        if (channel == null) {
            channel = String.valueOf(new Random().nextInt(2));
            setSharePrefParamValue(KEY_AD_CHANNEL, channel);
        }
        return Integer.parseInt(channel);
    }

    /** A random id made at the first run and kept. */
    public static String getDeviceId(boolean isEncrypt) {
        // isEncrypt has no effect. The id is a random UUID string, so it differs per install and
        // after app data is cleared.
        String deviceId = curApp().getSharePrefParamValue(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            curApp().setSharePrefParamValue(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(curApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android id becomes an empty string, so the result is never null.
        return androidId == null ? "" : androidId;
    }

    public static String getMode() {
        return Build.MODEL;
    }

    /** Not readable without the phone-state permission, which the app does not ask for. */
    public static String getIMEI() {
        return "";
    }

    public static String getIMSI() {
        return "";
    }

    /** Android hides the MAC address from apps. */
    public static String getLocalMacAddress(Context ctx) {
        return "";
    }

    public static boolean isRootSystem() {
        // Reports root when an su file exists in any of these three directories; it checks only
        // that the file exists.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /** AppsFlyer is not in this build. */
    public String getAppsflyerId() {
        return "";
    }

    public String getAppsflyerMedia() {
        return "";
    }

    public String getAppsflyerCamp() {
        return "";
    }

    public String getAppsflyerSetid() {
        return "";
    }

    /**
     * Every helper here reads and writes the private "UserApp" preference file. apply() saves to
     * disk asynchronously, but reads in this process see the new value at once.
     */
    private SharedPreferences getSharePref() {
        return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getSharePrefParamValue(String key, String defValue) {
        return getSharePref().getString(key, defValue);
    }

    public void setSharePrefParamValue(String key, String value) {
        getSharePref().edit().putString(key, value).apply();
    }

    /**
     * Adds the name to the pending set; a name already pending is kept once.
     */
    public synchronized void registerLauncherTask(String taskName, boolean block) {
        launcherTasks.add(taskName);
        AdLogger.LogD("launcher task started : " + taskName);
    }

    public synchronized void notifyComplateLauncherTask(String taskName, boolean block) {
        // Logs only when the name was pending, so a duplicate or unknown completion is silent.
        if (launcherTasks.remove(taskName)) {
            AdLogger.LogD("launcher task completed : " + taskName);
        }
    }
}
