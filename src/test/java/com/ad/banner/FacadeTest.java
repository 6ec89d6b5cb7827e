/*
 * Drives the AdsManager singleton from the outside inside a Robolectric activity. It covers banner
 * placement and clicks, game and home interstitials, a rewarded video whose request and back calls
 * are checked as report datagrams, native ads by zone key, splash failure answers, and lifecycle
 * calls together with a configuration fetched from AdConfigServer. Each test records callback
 * names in an Events object and uses idleUntil to run the main looper until a condition holds, so
 * assertions see asynchronous loads that have finished.
 */
package com.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.AdsTestSupport;
import com.ads.manager.AdsManager;
import com.ixlebex.ad.NativeAdWrapper;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.weltaria.ad.FeedAdsType;
import com.weltaria.common.UserApp;
import com.xiaomi.ad.common.BlankAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdConfigServer;
import standin.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest extends AdsTestSupport {

    /**
     * JUnit makes a new instance for each test, so every test gets its own fully set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One singleton is shared by all tests; some tests assign its adzConfigs field directly.
     */
    private final AdsManager ads = AdsManager.getInstance();
    private final Events events = new Events();

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void aBannerShowsOnTheActivityAtItsPosition() {
        // Video is initialised with its own Events so its callbacks stay out of the banner's list;
        // the banner request waits until the Mimo SDK is ready.
        ads.initVideo(activity, new Events());
        idleUntil(MimoSdk::isSdkReady);
        ads.initBanner(activity, events);
        ads.showBanner(DBTAdsManager.BANNER_POSITION_TOP);
        idleUntil(() -> events.has("show"));
        assertTrue(events.has("success"));
        View ad = standInView(decor(), BlankAdView.AD);
        // The banner container sits three parents above the ad view; its FrameLayout gravity is
        // how the top position is applied.
        View bannerView = (View) ad.getParent().getParent().getParent();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) bannerView.getLayoutParams()).gravity);
        ad.performClick();
        assertTrue(events.has("click"));
        ads.hiddenBanner();
        assertNull(bannerView.getParent());
    }

    @Test
    public void gameAndHomeInterstitialsLoadShowAndCloseForTheGame() {
        ads.initInterstitial(activity, events);
        idleUntil(() -> ads.isInterstitialReady("game") && ads.isInterstitialReady("home"));
        ads.showInterstitial("game");
        idleUntil(() -> events.has("show"));
        standInView(decor(), BlankAdView.AD).performClick();
        standInView(decor(), BlankAdView.CLOSE).performClick();
        // Only the last four names are compared, because loading both zones may have added earlier
        // entries.
        assertEquals(List.of("success", "show", "click", "close"), events.heard.subList(events.heard.size() - 4, events.heard.size()));

        // The game zone is ready again after its close, so a second show works.
        assertTrue(ads.isInterstitialReady("game"));
        ads.showInterstitial("game");
        idleUntil(() -> events.count("show") == 2);
        // The second game ad is never closed; closing the home ad makes two closes in total.
        ads.showInterstitial("home");
        idleUntil(() -> events.count("show") == 3);
        standInView(decor(), BlankAdView.CLOSE).performClick();
        assertEquals(2, events.count("close"));
    }

    @Test
    public void aRewardedVideoPlaysAndItsRequestAndBackAreReported() throws Exception {
        ReportReceiver receiver = new ReportReceiver(reportPort());
        receiver.start();
        try {
            ads.initVideo(activity, events);
            idleUntil(ads::isVideoReady);
            ads.setVideoRequest();
            ads.showVideo();
            idleUntil(() -> events.has("closed"));
            ads.setVideoBack();
            assertTrue(events.heard.containsAll(List.of("started", "completed", "rewarded", "closed")));
            // Both reports belong to zone type 4; the upType=6 report is directly followed by its
            // sign, and an upType=5 report must also arrive.
            idleUntil(() -> receiver.reports.stream().anyMatch(r -> r.contains("adzType=4&") && r.contains("&upType=6&sign="))
                    && receiver.reports.stream().anyMatch(r -> r.contains("adzType=4&") && r.contains("&upType=5&")));
        } finally {
            // Stopped in finally so the receiving port is freed even when an assertion fails.
            receiver.stop();
        }
    }

    @Test
    public void nativeAdsArriveForTheirZoneKey() {
        ads.requestNativeAds("NATIVE", 300, activity, events);
        idleUntil(() -> events.nativeAds != null);
        NativeAdWrapper ad = events.nativeAds.get(0);
        assertEquals(FeedAdsType.DATA_VIEW, ad.getContent().get("type"));
        assertNotNull(standInView((View) ad.getContent().get("parent_view"), BlankAdView.AD));
        // A key with no zone fails at once, which is why no idle wait comes before the check.
        ads.requestNativeAds("BOGUS", 300, activity, events);
        assertTrue(events.has("failed"));
    }

    @Test
    public void splashAnswersItsFailureWithOrWithoutAZone() {
        List<String> failures = new ArrayList<>();
        // With no splash zone the callback receives NO_SPLASH; once zones holding only a video
        // zone are loaded, it receives the not-configured message instead.
        ads.showSplash(null, activity, failures::add);
        ads.adzConfigs = loadZones(zone(4, "VIDEO_1", ""));
        ads.showSplash(null, activity, failures::add);
        assertEquals(List.of(DBTAdsManager.NO_SPLASH, "服务器没有配置 splash"), failures);
    }

    @Test
    public void lifecycleCallsAndAServerConfigReachTheControllers() throws Exception {
        DBTAdsManager dbt = (DBTAdsManager) ads.getAdsManagerAdapter("DAUAdsManagerDBT");
        ads.initBanner(activity, events);
        ads.showBanner(0);
        ads.initInterstitial(activity, events);
        ads.initVideo(activity, events);
        // pause shuts the banner scheduler down, and a shut-down executor can't restart, so resume
        // has to provide a running one.
        ads.pause(activity);
        assertTrue(dbt.bannerAd.scheduler.isShutdown());
        ads.resume(activity);
        assertFalse(dbt.bannerAd.scheduler.isShutdown());
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ads.onConfigurationChanged(activity, landscape);
        assertFalse(ads.onBackPressed());
        ads.onActivityResult(1, Activity.RESULT_OK, null);

        AdConfigServer server = new AdConfigServer(configPort());
        server.start();
        try {
            // Version 2 for app 10001 lists one interstitial on 696 and one video on 64001;
            // initApplication fetches it, and the test waits for cfgVer to read 2.
            server.putConfig("10001", "{\"appId\":\"10001\",\"cfgVer\":\"2\",\"adzs\":["
                    + zone(1, "INTERS_1", "\"reqTimeout\":9", platform(696, 1, 1, "")) + ","
                    + zone(4, "VIDEO_1", "\"reqTimeout\":9", platform(64001, 1, 1, "")) + "]}");
            ads.initApplication(UserApp.curApp());
            idleUntil(() -> "2".equals(ads.cfgVer));
        } finally {
            server.stop();
        }
        // The fetched config replaces each controller's adapters, so only the configured platform
        // ids remain.
        assertEquals(Set.of(696), dbt.interstitialController.adaptersByPlatId.keySet());
        assertEquals(Set.of(64001), dbt.videoController.adaptersByPlatId.keySet());
        idleUntil(ads::isVideoReady);

        // Read before stop, because stop detaches the banner container.
        ViewGroup bannerView = dbt.bannerAd.getAdView();
        ads.stop(activity);
        assertNull(bannerView.getParent());
    }
}
