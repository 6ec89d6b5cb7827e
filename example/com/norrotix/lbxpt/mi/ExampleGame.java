/*
 * Drives the ad library end to end under Robolectric as a game would, printing each answer with a
 * "[game]" prefix. The class setup starts a local config server and report receiver on ports read
 * from system properties. play() then opens an empty Activity, confirms the privacy dialog, waits
 * for the served config, and walks through the video, interstitial, banner, native and share
 * flows. PrintingListener records callbacks in volatile flags, and waitFor polls those flags while
 * it runs the main looper. Ad calls come after the privacy confirm and the config wait, and pause
 * and stop come last, before the wait for more than ten reports.
 */
package com.norrotix.lbxpt.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ad.banner.DBTAdsManager;
import com.ads.listener.BannerAdListener;
import com.ads.listener.InterstitialAdListener;
import com.ads.listener.NativeAdListener;
import com.ads.listener.VideoAdListener;
import com.ads.manager.AdsManager;
import com.ixlebex.ad.NativeAdWrapper;
import com.weltaria.common.UserApp;
import com.weltaria.common.policy.ui.BasePolicyDialog;
import com.weltaria.common.policy.ui.dialog.PrivacyAlertDialog;
import com.weltaria.common.share.ShareDialog;
import com.xiaomi.ad.common.BlankAdView;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AdConfigServer;
import standin.ReportReceiver;

/**
 * The game's part: the stand-in config server and report receiver run, the app starts from the manifest, the game's
 * Activity opens, and it uses the SDK's public calls as a game would, printing each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private static AdConfigServer configServer;
    private static ReportReceiver reportReceiver;

    @BeforeClass
    public static void startServers() throws Exception {
        // The config server listens on the port of the ads.config.url property, so a URL ending in
        // :8080 gives 8080; a URL without a port gives -1 here.
        configServer = new AdConfigServer(URI.create(System.getProperty("ads.config.url")).getPort());
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/ads_config.json")), StandardCharsets.UTF_8);
        // Serves the bundled asset under key 10001 with cfgVer raised from 1 to 2, so play() can
        // tell the served config from the bundled one; the replace matches only that exact
        // spacing, and otherwise the version stays 1.
        configServer.putConfig("10001", shipped.replace("\"cfgVer\": \"1\"", "\"cfgVer\": \"2\""));
        configServer.start();
        // ads.report.server is read as host:port, so localhost:9090 gives 9090; a value without a
        // colon throws here.
        reportReceiver = new ReportReceiver(Integer.parseInt(System.getProperty("ads.report.server").split(":")[1]));
        reportReceiver.start();
    }

    @AfterClass
    public static void stopServers() {
        // Runs once after all tests of the class and stops both servers.
        configServer.stop();
        reportReceiver.stop();
    }

    /**
     * An empty Activity that the ads are attached to; it is public and static so Robolectric can
     * build it without an outer instance.
     */
    public static class GameActivity extends Activity {
    }

    private static void print(String what) {
        System.out.println("[game] " + what);
    }

    /** Runs the app's main looper, its clock keeping pace with real time, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds without failing, so callers that need the result check the
        // condition again afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances the main looper's clock by 10 ms and then sleeps 10 ms, which
            // keeps simulated time roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the condition may still be false.
                return;
            }
        }
    }

    private static void click(View root, String what) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on content description, not on visible text.
        root.findViewsWithText(found, what, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the last match; with no match, get(-1) throws IndexOutOfBoundsException.
        found.get(found.size() - 1).performClick();
    }

    /** Prints every callback of the SDK's listeners. */
    static class PrintingListener implements BannerAdListener, InterstitialAdListener, VideoAdListener, NativeAdListener {
        final String kind;
        /**
         * The flags are volatile so that writes from any callback thread are seen by waitFor's
         * polling.
         */
        volatile boolean shown;
        volatile boolean closed;
        /**
         * Stays null until a native fill arrives, and play() reads null as no ads yet.
         */
        volatile List<NativeAdWrapper> nativeAds;

        PrintingListener(String kind) {
            this.kind = kind;
        }

        @Override public void onReceiveAdSuccess() { print(kind + ": loaded"); }
        @Override public void onReceiveAdFailed(String error) { print(kind + ": failed (" + error + ")"); }
        @Override public void onShowAd() { print(kind + ": shown"); shown = true; }
        @Override public void onClickAd() { print(kind + ": clicked"); }
        @Override public void onCloseAd() { print(kind + ": closed"); closed = true; }
        @Override public void onVideoAdLoaded() { print(kind + ": loaded"); }
        @Override public void onVideoAdFailedToLoad(String error) { print(kind + ": " + error); }
        @Override public void onVideoStarted() { print(kind + ": started"); }
        @Override public void onVideoCompleted() { print(kind + ": completed"); }
        @Override public void onVideoRewarded(String rewardName) { print(kind + ": rewarded, the player gets the bonus"); }
        @Override public void onVideoAdClosed() { print(kind + ": closed"); closed = true; }
        @Override public void onReceiveNativeAdSuccess(List<NativeAdWrapper> ads) { print(kind + ": " + ads.size() + " ad(s)"); nativeAds = ads; }
        @Override public void onReceiveNativeAdFailed(String error) { print(kind + ": failed (" + error + ")"); }
    }

    @Test
    public void play() {
        print("application started: " + UserApp.curApp().getClass().getName());
        // setup() takes the Activity through create, start and resume before the ads see it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        AdsManager ads = AdsManager.getInstance();
        // Hands the resumed Activity to the manager before any init call.
        ads.resume(game);

        // The callback prints every answer and returns true only for which 0; the confirm click
        // below answers the dialog.
        new PrivacyAlertDialog(game, new BasePolicyDialog.DialogConfig(new BasePolicyDialog.DialogCallback() {
            @Override
            public boolean onClick(int viewId, int which) {
                print("privacy dialog answered " + which);
                return which == 0;
            }

            @Override
            public void onHandled() {
                print("privacy dialog handled");
            }
        }), url -> print("privacy link " + url),
                "<p>Please read our <a href=\"https://example.org/privacy\">privacy policy</a>.</p>", null, null, null).show();
        // Runs pending main-thread work so the dialog is showing before its confirm button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(com.weltaria.common.R.id.alert_confirm).performClick();

        // Waits for the version that startServers made the config server serve.
        waitFor(() -> "2".equals(ads.cfgVer));
        print("ad config version " + ads.cfgVer + " from the config server, zones " + ads.adzConfigs.keySet());

        PrintingListener video = new PrintingListener("video");
        ads.initVideo(game, video);
        PrintingListener inters = new PrintingListener("interstitial");
        ads.initInterstitial(game, inters);
        // If this wait times out, the isInterstitialReady and isVideoReady checks below skip the
        // matching shows.
        waitFor(() -> ads.isVideoReady() && ads.isInterstitialReady("game"));

        PrintingListener banner = new PrintingListener("banner");
        ads.initBanner(game, banner);
        ads.showBanner(DBTAdsManager.BANNER_POSITION_TOP);
        waitFor(() -> banner.shown);

        View decor = game.getWindow().getDecorView();
        // Shows only when canShowIntertitial allows it and an ad is loaded.
        if (ads.canShowIntertitial(game, "game") && ads.isInterstitialReady("game")) {
            ads.showInterstitial("game");
            waitFor(() -> inters.shown);
            // Clicks the ad and then its close control, both found by content description among
            // the window's views.
            click(decor, BlankAdView.AD);
            click(decor, BlankAdView.CLOSE);
            // Tells the manager that the "game" interstitial closed, and the next line prints
            // whether another may show right away.
            ads.setIntersClose("game");
        }
        print("interstitial may show again now: " + ads.canShowIntertitial(game, "game"));

        // setVideoRequest comes before the ready check, and setVideoBack comes only after the
        // close callback.
        ads.setVideoRequest();
        if (ads.isVideoReady()) {
            ads.showVideo();
            waitFor(() -> video.closed);
            ads.setVideoBack();
        }

        PrintingListener natives = new PrintingListener("native");
        // Asks zone NATIVE for ads 300 wide.
        ads.requestNativeAds("NATIVE", 300, game, natives);
        waitFor(() -> natives.nativeAds != null);
        // Checked again because waitFor can time out.
        if (natives.nativeAds != null) {
            NativeAdWrapper ad = natives.nativeAds.get(0);
            // The wrapper's content map holds the ad view under parent_view; the view is added at
            // 900 by 300 before onShow reports it shown.
            View adView = (View) ad.getContent().get("parent_view");
            game.addContentView(adView, new FrameLayout.LayoutParams(900, 300));
            ad.onShow(adView);
            print("native ad shown in the game's layout");
        }

        ShareDialog share = new ShareDialog();
        // show2 opens the share dialog, and idle lets it appear before its list is read.
        share.show2(game, "I scored 1200 points!", null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView targets = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Picks the last share target in the dialog's list; the next line prints the action of the
        // Intent this started.
        share.onTargetClicked(targets.getAdapter().getCount() - 1);
        print("share started " + shadowOf(game).getNextStartedActivity().getAction());

        // pause and stop end the session; the wait then needs more than ten reports at the
        // receiver, and the count is printed either way.
        ads.pause(game);
        ads.stop(game);
        waitFor(() -> reportReceiver.reports.size() > 10);
        print(reportReceiver.reports.size() + " reports reached the report server");
    }
}
