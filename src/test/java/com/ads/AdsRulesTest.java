/*
 * Checks ads rules that need no rendered ad: the exact signed form of a report datagram, show
 * gating by accumulated play time, spacing and the day change, defaults when no zones exist, daily
 * request caps, and the start of app plugins. Play time is simulated by resuming AdsManager,
 * advancing the main looper and pausing again. A new day is forced by storing an old date under
 * day in the ads_num preferences.
 */
package com.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ads.config.AdCallback;
import com.ads.manager.AdsManager;
import com.ads.manager.AdsRequestParams;
import com.ads.utils.AdNumManager;
import com.app.adconfig.ConfigLoader;
import com.ixlebex.ad.AdsAppManager;
import com.weltaria.common.UserApp;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest extends AdsTestSupport {

    @Test
    public void aReportIsOneSignedDatagramToTheReportServer() throws Exception {
        ReportReceiver receiver = new ReportReceiver(reportPort());
        receiver.start();
        try {
            // upType is appended before sending, so the sign covers it; the base query is built
            // for adzType 1, platform 640 and a marker string.
            String param = AdsRequestParams.getInstance().getParam(1, 640, "report-test") + "&upType=5";
            AdsRequestParams.getInstance().reportSever(param);
            idleUntil(() -> receiver.reports.stream().anyMatch(r -> r.contains("report-test")));
            String report = receiver.reports.stream().filter(r -> r.contains("report-test")).findFirst().get();
            // HexFormat gives lowercase hex, so the sign must be the lowercase MD5 of the exact
            // unsigned string.
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(param.getBytes(StandardCharsets.UTF_8)));
            assertEquals(param + "&sign=" + md5, report);
            assertTrue(report.contains("&adzType=1&") && report.contains("&platformId=640&") && report.contains("&appId=10001&"));
            assertTrue(report.contains("&pkg=com.norrotix.lbxpt.mi&chnl=mi&"));
        } finally {
            receiver.stop();
        }
    }

    /**
     * timing is spliced in as raw JSON members after a comma, so it must hold at least one member.
     */
    private static String zone(int type, String zkey, String timing) {
        return "{\"zoneType\":" + type + ",\"zkey\":\"" + zkey + "\"," + timing + "}";
    }

    private static void play(int seconds) {
        AdsManager.getInstance().resume(UserApp.curApp());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AdsManager.getInstance().pause(UserApp.curApp());
    }

    /**
     * The stored day becomes an old one, so the next check starts a new day and clears the daily
     * counts.
     */
    private static void newDay() {
        UserApp.curApp().getSharedPreferences("ads_num", 0).edit().putString("day", "20000101").commit();
    }

    @Test
    public void showRulesFollowPlayTimeAndSpacing() throws Exception {
        AdsManager ads = AdsManager.getInstance();
        ads.adzConfigs = ConfigLoader.getInstance().jsonBeanToConfig("{\"appId\":\"7\",\"adzs\":["
                + zone(1, "INTERS_1", "\"spaceTime\":1,\"delayTime\":2,\"dayDelayTime\":1") + ","
                + zone(1, "INTERS_2", "\"spaceTime\":0") + ","
                + zone(0, "BANNER_1", "\"delayTime\":1") + ","
                + zone(2, "SPLASH_1", "\"dayDelayTime\":3") + ","
                + zone(3, "NATIVE_1", "\"spaceTime\":1") + ","
                + zone(4, "VIDEO_1", "\"delayTime\":3,\"spaceTime\":20") + "]}");
        // Each listener registration is answered with the seconds left before a video may show,
        // first 180 from a delayTime of 3.
        List<Integer> videoWaits = new ArrayList<>();
        // At zero play time the interstitial and banner still wait out their delayTime, while
        // native has none.
        assertFalse(ads.canShowIntertitial(UserApp.curApp(), "game"));
        assertFalse(ads.canShowBanner());
        assertTrue(ads.canShowNative(UserApp.curApp()));
        ads.setVideoStatusListener(videoWaits::add);

        // 70 s of play passes the banner's delayTime of 1 (60 s) but not the interstitial's 2 (120
        // s), and not the splash's dayDelayTime of 3.
        play(70);
        assertFalse(ads.canShowIntertitial(UserApp.curApp(), "game"));
        assertTrue(ads.canShowBanner());
        assertFalse(ads.canShowSplash());
        // Play is now 130 s: both interstitial positions open, and the video wait becomes 180 −
        // 130 = 50.
        play(60);
        assertTrue(ads.canShowIntertitial(UserApp.curApp(), "game"));
        assertTrue(ads.canShowIntertitial(UserApp.curApp(), "home"));
        ads.setVideoStatusListener(videoWaits::add);

        // Closing an interstitial shuts both positions and closing a native shuts natives for the
        // 1 s spaceTime; spacing follows the wall clock, so the test really sleeps 1.1 s.
        ads.setIntersClose("game");
        ads.setNativeClose();
        assertFalse(ads.canShowIntertitial(UserApp.curApp(), "game"));
        assertFalse(ads.canShowIntertitial(UserApp.curApp(), "home"));
        assertFalse(ads.canShowNative(UserApp.curApp()));
        Thread.sleep(1100);
        assertTrue(ads.canShowIntertitial(UserApp.curApp(), "home"));
        assertTrue(ads.canShowNative(UserApp.curApp()));

        // On the new day the game interstitial waits again for its dayDelayTime of 1, while the
        // banner stays open.
        newDay();
        assertFalse(ads.canShowIntertitial(UserApp.curApp(), "game"));
        assertTrue(ads.canShowBanner());
        play(60);
        // After a video close, the wait is the video spaceTime of 20 s.
        ads.setVideoClose();
        ads.setVideoStatusListener(videoWaits::add);
        assertEquals(List.of(180, 50, 20), videoWaits);
    }

    @Test
    public void missingZonesLeaveTheirAdsOff() {
        AdsManager ads = AdsManager.getInstance();
        // With no zones, init and show calls do nothing, readiness is false, the can-show checks
        // answer true and the video wait is 0.
        ads.adzConfigs = loadZones();
        ads.initBanner(UserApp.curApp(), null);
        ads.initInterstitial(UserApp.curApp(), null);
        ads.initVideo(UserApp.curApp(), null);
        ads.showBanner(1);
        ads.showInterstitial("game");
        assertFalse(ads.isInterstitialReady("home"));
        assertFalse(ads.isVideoReady());
        assertTrue(ads.canShowBanner() && ads.canShowSplash() && ads.canShowIntertitial(UserApp.curApp(), "game"));
        List<Integer> videoWaits = new ArrayList<>();
        ads.setVideoStatusListener(videoWaits::add);
        assertEquals(List.of(0), videoWaits);
    }

    @Test
    public void dailyCapsStopRequestsUntilTheNextDay() {
        AdCallback platform = new AdCallback();
        platform.platId = 640;
        // Traced: type 1 allows two 1_640_0 counts; a 4_640_2 count alone doesn't block type 1,
        // and after the second type-1 count, type 4 is refused too.
        platform.timesLimit = "2,0,1,0";
        AdNumManager counts = AdNumManager.getInstance();
        assertTrue(counts.canReqMaxNum(platform, 1));
        counts.setNumCount("1_640_0");
        counts.setNumCount("4_640_2");
        assertTrue(counts.canReqMaxNum(platform, 1));
        counts.setNumCount("1_640_0");
        assertFalse(counts.canReqMaxNum(platform, 1));
        assertFalse(counts.canReqMaxNum(platform, 4));
        // All-zero limits lift every cap.
        platform.timesLimit = "0,0,0,0";
        assertTrue(counts.canReqMaxNum(platform, 1));
        platform.timesLimit = "2,0,1,0";
        // The day change empties the counts, so type 1 is allowed again.
        newDay();
        assertTrue(counts.canReqMaxNum(platform, 1));
        assertEquals(0, counts.getNumCount("1_640_0"));
    }

    /**
     * Registered by class rather than by instance, so calls are counted in static fields that the
     * test can read.
     */
    public static class CountingPlugin extends AdsAppManager {
        static int initApps;
        static List<Integer> platIds = new ArrayList<>();

        @Override
        public void initApp(Application application) {
            initApps++;
        }

        @Override
        public void initAppPlatID(Application application, AdCallback adPlatConfig) {
            platIds.add(adPlatConfig.platId);
        }
    }

    @Test
    public void appPluginsStartOnceAndOncePerPlatform() {
        // Adds the plugin under the app key to a copy of the registered adapter classes.
        HashMap<String, List<Class<?>>> adapters = new HashMap<>(AdsManager.getInstance().getAdapterClass());
        adapters.put("app", List.of(CountingPlugin.class));
        AdsManager.getInstance().initAdapterClass(adapters);
        AdsAppManager.getInstance().initApplication(UserApp.curApp());
        // initApp runs once and initAppPlatID once per configured platform, here 640, 643 and 696;
        // sorting first makes the check independent of call order.
        assertEquals(1, CountingPlugin.initApps);
        CountingPlugin.platIds.sort(null);
        assertEquals(List.of(640, 643, 696), CountingPlugin.platIds);
    }
}
