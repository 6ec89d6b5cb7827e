/*
 * Shared base for the Robolectric ad tests. platform(), zone() and loadZones() nest JSON text,
 * from platform entry to zone to whole config, and feed it to the ConfigLoader singleton. Events
 * turns each listener callback into a short word, so tests can assert order and counts. The SDK
 * keeps its state in singletons and static fields, so resetSdk() wipes them by reflection after
 * every test.
 */
package com.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;

import com.ads.config.AdZoneConfig;
import com.ads.listener.BannerAdListener;
import com.ads.listener.InterstitialAdListener;
import com.ads.listener.NativeAdListener;
import com.ads.listener.VideoAdListener;
import com.ads.manager.AdsManager;
import com.app.adconfig.ConfigLoader;
import com.ixlebex.ad.NativeAdWrapper;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;

/** What every ad test shares: the ports the settings name, waiting on the main looper, and a clean SDK after each test. */
public abstract class AdsTestSupport {

    /**
     * Always the first of the two comma-separated idVals that platform() writes; the second is the
     * fixed text 9f3a.
     */
    public static final String MIMO_APP = "2882303761520012345";

    public static String platform(int platId, int priority, double percent, String more) {
        // more is spliced in raw after a comma, so it must be whole JSON members. For example,
        // platform(640, 1, 1.0, "") ends with "priority":1,"percent":1.0 and nothing after it. A
        // null more throws from isEmpty().
        return "{\"platformId\":" + platId + ",\"idVals\":\"" + MIMO_APP + ",9f3a\",\"priority\":" + priority
                + ",\"percent\":" + percent + (more.isEmpty() ? "" : "," + more) + "}";
    }

    public static String zone(int type, String zkey, String settings, String... platforms) {
        // settings likewise goes in as raw members ahead of idsInfo, and every platform string is
        // joined with commas into that array; adzId is always "9".
        return "{\"zoneType\":" + type + ",\"zkey\":\"" + zkey + "\",\"adzId\":\"9\","
                + (settings.isEmpty() ? "" : settings + ",") + "\"idsInfo\":[" + String.join(",", platforms) + "]}";
    }

    public static Map<String, AdZoneConfig> loadZones(String... zones) {
        // Wraps the zones in a config with appId 7 and cfgVer 1 and returns the loader's map as
        // is. That map is null when the loader rejects the text.
        return ConfigLoader.getInstance().jsonBeanToConfig("{\"appId\":\"7\",\"cfgVer\":\"1\",\"adzs\":[" + String.join(",", zones) + "]}");
    }

    /** The last view in the tree described as the stand-in ads describe theirs. */
    public static View standInView(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches content descriptions by case-insensitive substring and collects them in
        // depth-first order, so the match met last in the walk is returned.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Records what the game's listeners hear. */
    public static class Events implements BannerAdListener, InterstitialAdListener, VideoAdListener, NativeAdListener {
        /**
         * Copy-on-write, so has() and count() can iterate while a callback on another thread
         * appends.
         */
        public final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * Volatile and set before "native" is added, so a test that sees has("native") also sees
         * the list.
         */
        public volatile List<NativeAdWrapper> nativeAds;

        public boolean has(String event) {
            return heard.contains(event);
        }

        public long count(String event) {
            return heard.stream().filter(event::equals).count();
        }

        @Override public void onReceiveAdSuccess() { heard.add("success"); }
        /**
         * All three failure callbacks record the same word "failed" and drop the error text.
         */
        @Override public void onReceiveAdFailed(String error) { heard.add("failed"); }
        @Override public void onShowAd() { heard.add("show"); }
        @Override public void onClickAd() { heard.add("click"); }
        @Override public void onCloseAd() { heard.add("close"); }
        @Override public void onVideoAdLoaded() { heard.add("loaded"); }
        @Override public void onVideoAdFailedToLoad(String error) { heard.add("failed"); }
        @Override public void onVideoStarted() { heard.add("started"); }
        @Override public void onVideoCompleted() { heard.add("completed"); }
        @Override public void onVideoRewarded(String rewardName) { heard.add("rewarded"); }
        @Override public void onVideoAdClosed() { heard.add("closed"); }
        @Override public void onReceiveNativeAdSuccess(List<NativeAdWrapper> ads) { nativeAds = ads; heard.add("native"); }
        @Override public void onReceiveNativeAdFailed(String error) { heard.add("failed"); }
    }

    public static int configPort() {
        // A URL without an explicit port gives -1.
        return URI.create(System.getProperty("ads.config.url")).getPort();
    }

    public static int reportPort() {
        // Expects ads.report.server as host:port and parses the text after the first colon.
        return Integer.parseInt(System.getProperty("ads.report.server").split(":")[1]);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time. Each round advances looper time 10 ms and also
        // sleeps 10 ms, so posted delays and work on other threads move at about the same pace. A
        // condition that is already true returns at once, without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition that turned true in the last round
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void resetStatic(String className, String... fields) throws Exception {
        Class<?> cls = Class.forName(className);
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // Each field must be static. long fields get 0, boolean fields false and all others
            // null, so an int or other primitive field makes Field.set throw
            // IllegalArgumentException.
            field.set(null, field.getType() == long.class ? 0L : field.getType() == boolean.class ? false : null);
        }
    }

    @After
    public void resetSdk() throws Exception {
        // onDestroy runs while the singletons still exist. The fields cleared after it make the
        // next test build fresh instances, run Mimo init again and start with sdkReady false.
        AdsManager.getInstance().onDestroy();
        resetStatic("com.ads.utils.AdsShowUtil", "instance");
        resetStatic("com.ixlebex.ad.AdsAppManager", "instance");
        resetStatic("com.ixlebex.ad.AdCloseTimer", "instance");
        resetStatic("com.jh.adapters.MimoSdkManager", "init", "loadBannerTime", "closeBannerTime");
        resetStatic("com.miui.zeus.mimo.sdk.MimoSdk", "sdkReady");
    }
}
