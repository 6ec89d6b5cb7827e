/*
 * Tests the per-type ad controllers and the Mimo adapters directly, below AdsManager. It covers
 * banner rotation by priority, percent and daily limits; timeouts handing over to the next
 * platform; refresh, pause and close timing; interstitial choice by show counts; video reloads and
 * retries; native fill order and reports; and the gates adapters check before requesting. Daily
 * counts are read from AdNumManager under keys adzType_platId_n, where these tests treat n 0 as
 * requests and n 2 as shows. The network is switched through the Robolectric connectivity shadow,
 * and timers are advanced with idleFor on the main looper.
 */
package com.ad.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ads.AdsTestSupport;
import com.ads.config.AdCallback;
import com.ads.config.AdZoneConfig;
import com.ads.config.BannerConfig;
import com.ads.config.InterstitialConfig;
import com.ads.config.NativeAdConfig;
import com.ads.config.VideoConfig;
import com.ads.manager.AdsManager;
import com.ads.utils.AdNumManager;
import com.ixlebex.ad.NativeAdWrapper;
import com.ixlebex.ad.AdCloseTimer;
import com.ixlebex.ad.MimoInterstitialAdapter;
import com.ixlebex.ad.MimoTemplateInterstitial;
import com.ixlebex.ad.MimoTemplateNative;
import com.ixlebex.ad.VideoInterstitialAdapter;
import com.jh.adapters.MimoBannerAdapter;
import com.jh.adapters.MimoNativeAdapter;
import com.jh.adapters.MimoNativeInterstitialAdapter;
import com.jh.adapters.MimoVideoAdapter;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.weltaria.common.UserApp;
import com.xiaomi.ad.common.BlankAdView;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ReportReceiver;

@RunWith(RobolectricTestRunner.class)
public class MediationTest extends AdsTestSupport {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Events events = new Events();

    /**
     * The network active at construction is kept so network(true) can restore it; network(false)
     * sets the active network to null.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) UserApp.curApp().getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    private void network(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }

    /** A Mimo adapter's first request starts the SDK; it answers on the main looper. */
    private void startMimoSdk() {
        AdCallback platform = new AdCallback();
        // The second id is the placement; an empty one makes adapters refuse before they reach the
        // SDK, as the last test shows.
        platform.adIdVals = MIMO_APP + ",9f3a";
        assertFalse(new MimoBannerAdapter(null, activity, new BannerConfig(), platform, null).startRequestAd());
        idleUntil(MimoSdk::isSdkReady);
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Loads a one-zone banner config, shows the banner, then attaches its view full width and 150
     * px high so the checks can find the ad inside it.
     */
    private BannerAd showBanner(String settings, String... platforms) {
        BannerConfig config = (BannerConfig) loadZones(zone(0, "BANNER_1", settings, platforms)).get("BANNER_1");
        BannerAd banner = new BannerAd(config, activity, events);
        banner.show();
        activity.addContentView(banner.getAdView(), new FrameLayout.LayoutParams(-1, 150));
        return banner;
    }

    /**
     * For example, requests(0, 64002) reads the count under 0_64002_0.
     */
    private static int requests(int adzType, int platId) {
        return AdNumManager.getInstance().getNumCount(adzType + "_" + platId + "_0");
    }

    @Test
    public void bannerRotationGoesByPriorityPercentAndLimits() {
        startMimoSdk();
        String limit = "\"timesLimit\":\"1,0,0,0\"";
        // 64004 starts with one count, already at its timesLimit of 1, so it is not requested; the
        // idVals of 64003 has an empty placement.
        AdNumManager.getInstance().setNumCount("0_64004_0");
        BannerAd banner = showBanner("\"rotaTimeout\":3,\"reqTimeout\":9,\"banRefreshTime\":0.5",
                "{\"platformId\":64003,\"idVals\":\"" + MIMO_APP + ",\",\"priority\":1,\"percent\":1}",
                platform(64004, 1, 1, limit),
                platform(64002, 1, 0, limit),
                platform(64001, 2, 1, limit));
        idleUntil(() -> events.has("show"));
        // Exactly success then show: 64002 is requested once and fills, 64001 is never reached,
        // and nothing reports failed.
        assertEquals(java.util.List.of("success", "show"), events.heard);
        assertEquals(1, requests(0, 64002));
        assertEquals(1, requests(0, 64004));
        assertEquals(0, requests(0, 64001));
        assertNotNull(standInView(banner.getAdView(), BlankAdView.AD));
        banner.close();

        // The fourth platform entry gets reqInter 100, so canReqInter passes once and then refuses
        // an immediate second check.
        AdCallback throttled = banner.config.adPlatDistribConfigs.get(3);
        throttled.reqInter = 100;
        assertTrue(banner.canReqInter(throttled));
        assertFalse(banner.canReqInter(throttled));
    }

    @Test
    public void aBannerPlatformTimingOutHandsOver() {
        String limit = "\"timesLimit\":\"9,0,0,0\"";
        // A 0.1 rotation timeout moves on from 64001 after its single request; the test waits
        // until 64002 has been asked and two failed events have arrived.
        BannerAd banner = showBanner("\"rotaTimeout\":0.1,\"reqTimeout\":9,\"banRefreshTime\":0.3",
                platform(64001, 1, 1, limit), platform(64002, 2, 1, limit));
        idleUntil(() -> requests(0, 64002) > 0 && events.count("failed") >= 2);
        assertEquals(1, requests(0, 64001));
        assertFalse(events.has("success"));
        banner.close();
    }

    @Test
    public void aShownBannerRefreshesPausesAndClosesForItsCloseTime() throws Exception {
        // The manifest flag, together with closeBtn 1 in the zone, gives the banner a close button
        // for the test to press later.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("ShowBannerCloseButton", true);
        BannerAd banner = showBanner("\"rotaTimeout\":3,\"reqTimeout\":9,\"banRefreshTime\":0.5,\"closeBtn\":1",
                platform(640, 1, 1, "\"banShowTime\":0.5"));
        idleUntil(() -> events.has("show"));
        assertTrue(events.has("success"));
        long failed = events.count("failed");
        // A further failed event after the show proves that refresh rounds keep running at the 0.5
        // banRefreshTime.
        idleUntil(() -> events.count("failed") > failed);

        banner.pause();
        long paused = events.count("failed");
        // Real time is used rather than looper time because refresh rounds run on the banner's
        // scheduler; 1.2 s covers two 0.5 s periods, yet no failed event is added while paused.
        Thread.sleep(1200);
        // Runs queued main-looper work once, so any result posted during the sleep would be
        // counted.
        idleUntil(() -> true);
        assertEquals(paused, events.count("failed"));
        banner.resume();
        idleUntil(() -> events.count("failed") > paused);

        standInView(banner.getAdView(), BlankAdView.AD).performClick();
        assertTrue(events.has("click"));
        ViewGroup adView = banner.getAdView();
        Button closeButton = null;
        // Only direct children are scanned; the close button is the Button among them.
        for (int i = 0; i < adView.getChildCount(); i++) {
            if (adView.getChildAt(i) instanceof Button) {
                closeButton = (Button) adView.getChildAt(i);
            }
        }
        closeButton.performClick();
        assertEquals(View.GONE, adView.getVisibility());
        assertTrue(events.has("close"));
        // Looper time past 61 s brings the closed banner back, so the reopening delay runs on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, adView.getVisibility());
        banner.close();
    }

    @Test
    public void interstitialsLoadEveryPlatformAndShowTheLeastShownOfTheFirstGroup() {
        Map<String, AdZoneConfig> zones = AdsManager.getInstance().adzConfigs;
        // Uses the INTERS_1 zone already held by AdsManager, whose three platforms all load.
        InterstitialController inters = new InterstitialController((InterstitialConfig) zones.get("INTERS_1"), activity, events);
        idleUntil(() -> inters.loadedAdapters.size() == 3);
        assertTrue(inters.isLoaded());
        // Marks 640 as shown once today, so the first show goes to 696, which is still at zero.
        AdNumManager.getInstance().setNumCount("1_640_2");

        inters.show();
        idleUntil(() -> events.has("show"));
        assertEquals(1, AdNumManager.getInstance().getNumCount("1_696_2"));
        standInView(decor(), BlankAdView.AD).performClick();
        standInView(decor(), BlankAdView.CLOSE).performClick();
        assertTrue(events.has("click") && events.has("close"));

        // 696 and 640 now have one show each; 640 gets this one, which takes it to two.
        inters.show();
        idleUntil(() -> AdNumManager.getInstance().getNumCount("1_640_2") == 2);
        standInView(decor(), BlankAdView.CLOSE).performClick();
        assertEquals(2, events.count("close"));

        // The third show goes to 643, the only platform not yet shown.
        inters.show();
        idleUntil(() -> AdNumManager.getInstance().getNumCount("1_643_2") == 1);
        standInView(decor(), BlankAdView.CLOSE).performClick();
        idleUntil(() -> inters.isLoaded());
        // After the third close, 643 is the only adapter held as loaded.
        assertEquals(Set.of(643), Set.copyOf(inters.loadedAdapters.values().stream().map(a -> a.getAdPlatId()).toList()));

        // Swapping in a one-platform config and loading rebuilds adaptersByPlatId to just 696,
        // with nothing loaded yet.
        inters.reSetConfig(loadZones(zone(1, "INTERS_1", "\"reqTimeout\":9", platform(696, 1, 1, ""))).get("INTERS_1"));
        inters.load();
        assertEquals(Set.of(696), inters.adaptersByPlatId.keySet());
        assertFalse(inters.isLoaded());
    }

    @Test
    public void anInterstitialNotShownInTimeIsReported() throws Exception {
        // This activity is created but never started or resumed, so the interstitial can't appear;
        // the controller reports platform 643 with upType=12&eventType=4 instead of firing a show
        // event.
        Activity hidden = Robolectric.buildActivity(Activity.class).create().get();
        InterstitialConfig config = (InterstitialConfig) loadZones(zone(1, "INTERS_1", "\"reqTimeout\":9", platform(643, 1, 1, ""))).get("INTERS_1");
        ReportReceiver receiver = new ReportReceiver(reportPort());
        receiver.start();
        try {
            InterstitialController inters = new InterstitialController(config, hidden, events);
            idleUntil(inters::isLoaded);
            inters.show();
            idleUntil(() -> receiver.reports.stream().anyMatch(r -> r.contains("platformId=643") && r.contains("upType=12&eventType=4")));
            assertFalse(events.has("show"));
        } finally {
            receiver.stop();
        }
    }

    @Test
    public void aVideoPlaysToItsRewardAndLoadsAgain() {
        VideoController video = new VideoController((VideoConfig) AdsManager.getInstance().adzConfigs.get("VIDEO_1"), activity, events);
        idleUntil(video::isLoaded);
        assertTrue(events.has("loaded"));
        video.show();
        idleUntil(() -> events.has("closed"));
        assertEquals(java.util.List.of("loaded", "started", "failed", "completed", "rewarded", "closed"), events.heard.subList(0, 6));
        // The controller loads again after the close.
        idleUntil(video::isLoaded);
    }

    @Test
    public void aFailedVideoLoadIsTriedAgain() {
        network(false);
        VideoController video = new VideoController((VideoConfig) AdsManager.getInstance().adzConfigs.get("VIDEO_1"), activity, events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(video.isLoaded());
        // The load fails while offline; once the network is back, 60 s of looper time lets the
        // retry run and the video loads.
        network(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(video::isLoaded);
    }

    /**
     * Takes the first delivered ad and clears nativeAds so the next round waits for a new
     * delivery. It then attaches and shows the ad's view, clicks it, and waits for upType=4 and
     * upType=3 reports from that platform.
     */
    private void showAndClick(ReportReceiver receiver, int platId) {
        idleUntil(() -> events.nativeAds != null);
        NativeAdWrapper ad = events.nativeAds.get(0);
        events.nativeAds = null;
        View parent = (View) ad.getContent().get("parent_view");
        activity.addContentView(parent, new FrameLayout.LayoutParams(300, 200));
        ad.onShow(parent);
        standInView(parent, BlankAdView.AD).performClick();
        // The trailing & stops platformId=640 from matching a longer id such as 6400.
        String from = "platformId=" + platId + "&";
        idleUntil(() -> receiver.reports.stream().anyMatch(r -> r.contains(from) && r.contains("upType=4"))
                && receiver.reports.stream().anyMatch(r -> r.contains(from) && r.contains("upType=3")));
    }

    @Test
    public void nativeAdsComeFromTheFirstPlatformThatFills() throws Exception {
        NativeAdConfig config = (NativeAdConfig) loadZones(zone(3, "NATIVE_1", "\"rotaTimeout\":3,\"reqTimeout\":9",
                platform(640, 1, 1, ""), platform(696, 2, 1, ""))).get("NATIVE_1");
        NativeController controller = new NativeController(config, activity);
        ReportReceiver receiver = new ReportReceiver(reportPort());
        receiver.start();
        try {
            // The first request round is filled by 696, listed second, and the next round by 640;
            // offline, a third round ends in failed.
            controller.requestAds(300, events);
            showAndClick(receiver, 696);
            controller.requestAds(300, events);
            showAndClick(receiver, 640);
        } finally {
            receiver.stop();
        }
        network(false);
        controller.requestAds(300, events);
        idleUntil(() -> events.has("failed"));
    }

    @Test
    public void finishedAdaptersReleaseTheirAdsAndStartNoMoreRequests() {
        AdCallback placement = new AdCallback();
        placement.adIdVals = MIMO_APP + ",9f3a";
        // A separate activity, so finishing it leaves the shared one usable.
        Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
        MimoInterstitialAdapter inters = new MimoInterstitialAdapter(closing, new InterstitialConfig(), placement, null);
        inters.startRequestAd();
        idleUntil(inters::isLoaded);
        // After its activity finishes, finish releases the loaded ad, so isLoaded turns false.
        closing.finish();
        inters.finish();
        assertFalse(inters.isLoaded());

        int[] requested = {0};
        // The overrides make the adapter never loaded and count its requests, so only the reload
        // scheduling is observed.
        VideoInterstitialAdapter videoInters = new VideoInterstitialAdapter(activity, new InterstitialConfig(), placement, null) {
            @Override public boolean isLoaded() { return false; }
            @Override public boolean startRequestAd() { requested[0]++; return true; }
            @Override public void startShowAd() { }
            @Override public void onFinishClearCache() { }
            @Override public void requestTimeOut() { }
        };
        videoInters.startloadInter();
        videoInters.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Exactly the initial request: after finish, 61 s of looper time starts no retry.
        assertEquals(1, requested[0]);

        network(false);
        // Offline, with a 0.1 reqTimeout and a limit of 9, the video adapter's first request plus
        // one retry within 61 s give a count of 2 under 4_640_0.
        VideoConfig video = (VideoConfig) loadZones(zone(4, "VIDEO_1", "\"reqTimeout\":0.1", platform(640, 1, 1, "\"timesLimit\":\"9,0,0,0\""))).get("VIDEO_1");
        new MimoVideoAdapter(activity, video, video.adPlatDistribConfigs.get(0), null).startloadVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(2, requests(4, 640));
    }

    @Test
    public void mimoAdaptersCheckTheirIdsTheSdkAndTheirCloseGates() {
        // An app id with an empty placement: every Mimo adapter type refuses to request.
        AdCallback noPlacement = new AdCallback();
        noPlacement.adIdVals = MIMO_APP + ",";
        InterstitialConfig inters = new InterstitialConfig();
        NativeAdConfig natives = new NativeAdConfig();
        assertFalse(new MimoBannerAdapter(null, activity, new BannerConfig(), noPlacement, null).startRequestAd());
        assertFalse(new MimoInterstitialAdapter(activity, inters, noPlacement, null).startRequestAd());
        assertFalse(new MimoTemplateInterstitial(activity, inters, noPlacement, null).startRequestAd());
        assertFalse(new MimoNativeInterstitialAdapter(activity, inters, noPlacement, null).startRequestAd());
        assertFalse(new MimoTemplateNative(activity, natives, noPlacement, null).startRequestAd(300));
        assertFalse(new MimoNativeAdapter(activity, natives, noPlacement, null).startRequestAd(300));
        assertFalse(new MimoVideoAdapter(activity, new VideoConfig(), noPlacement, null).startRequestAd());

        AdCallback placement = new AdCallback();
        placement.adIdVals = MIMO_APP + ",9f3a";
        // Refused while the SDK is not ready, even though this request starts it.
        assertFalse(new MimoNativeAdapter(activity, natives, placement, null).startRequestAd(300));
        idleUntil(MimoSdk::isSdkReady);
        MimoBannerAdapter banner = new MimoBannerAdapter(null, activity, new BannerConfig(), placement, null);
        assertTrue(banner.startRequestAd());
        assertEquals(60000, banner.getBannerCloseTime());
        // A second banner adapter for the same placement is refused right after the first one was
        // accepted.
        assertFalse(new MimoBannerAdapter(null, activity, new BannerConfig(), placement, null).startRequestAd());

        assertTrue(new MimoInterstitialAdapter(activity, inters, placement, null).startRequestAd());
        // A close time of now in AdCloseTimer refuses the next interstitial request; the inter and
        // native close times gate the template interstitial and template native in the same way.
        AdCloseTimer.getInstance().setCloseTime(System.currentTimeMillis());
        assertFalse(new MimoInterstitialAdapter(activity, inters, placement, null).startRequestAd());
        AdCloseTimer.getInstance().setInterAdCloseTime(System.currentTimeMillis());
        assertFalse(new MimoTemplateInterstitial(activity, inters, placement, null).startRequestAd());
        assertTrue(new MimoTemplateNative(activity, natives, placement, null).startRequestAd(300));
        AdCloseTimer.getInstance().setNativeAdCloseTime(System.currentTimeMillis());
        assertFalse(new MimoTemplateNative(activity, natives, placement, null).startRequestAd(300));
    }
}
