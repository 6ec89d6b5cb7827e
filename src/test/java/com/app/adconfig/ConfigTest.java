/*
 * Checks how ConfigLoader turns config JSON into the zone map that AdsManager keeps, and how
 * initApplication fetches configs from a local HTTP server. config() and this class's zone()
 * overload build the JSON. Tests either call jsonBeanToConfig directly, or start AdConfigServer on
 * the configured port and wait with idleUntil until AdsManager shows the expected version. The
 * inherited reset wipes the SDK singletons after each test.
 */
package com.app.adconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ads.AdsTestSupport;
import com.ads.config.AdCallback;
import com.ads.config.AdZoneConfig;
import com.ads.config.BannerConfig;
import com.ads.config.InterstitialConfig;
import com.ads.config.NativeAdConfig;
import com.ads.config.SplashConfig;
import com.ads.config.VideoConfig;
import com.ads.manager.AdsManager;
import com.sun.net.httpserver.HttpServer;
import com.weltaria.common.UserApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AdsTestSupport {

    /**
     * With three arguments this overload is chosen over the inherited varargs zone(). Its third
     * argument is therefore the raw idsInfo contents, and no settings can be passed.
     */
    static String zone(int type, String zkey, String platforms) {
        return "{\"zoneType\":" + type + ",\"zkey\":\"" + zkey + "\",\"adzId\":\"9\",\"idsInfo\":[" + platforms + "]}";
    }

    /**
     * adsUpMoreDtl is always "1" here, unlike the "0" of the start-up config, so a test can tell
     * which config AdsManager holds.
     */
    static String config(String appId, String cfgVer, String... zones) {
        return "{\"appId\":\"" + appId + "\",\"cfgVer\":\"" + cfgVer + "\",\"country\":\"CN\",\"adsUpMoreDtl\":\"1\",\"adzs\":["
                + String.join(",", zones) + "]}";
    }

    private static List<Integer> platIds(AdZoneConfig zone) {
        List<Integer> ids = new ArrayList<>();
        // Keeps list order, so the assertions check the platforms' order, not just which ones are
        // present.
        for (AdCallback platform : zone.adPlatDistribConfigs) {
            ids.add(platform.platId);
        }
        return ids;
    }

    @Test
    public void theAppsAssetConfigLoadsAtStart() {
        AdsManager ads = AdsManager.getInstance();
        assertEquals("10001", ads.appId);
        assertEquals("1", ads.cfgVer);
        assertEquals("0", ads.adsUpMoreDtl);
        assertTrue(ads.getConfig(ConfigLoader.ADS_TYPE_BANNER) instanceof BannerConfig);
        assertEquals(30.0, ((BannerConfig) ads.adzConfigs.get("BANNER_1")).banRefreshTime, 0);
        assertTrue(ads.getConfig(ConfigLoader.ADS_TYPE_SPLASH) instanceof SplashConfig);
        assertTrue(ads.getNativeConfig(ConfigLoader.ADS_TYPE_NATIVE, "NATIVE") instanceof NativeAdConfig);
        assertTrue(ads.getConfig(ConfigLoader.ADS_TYPE_VIDEO) instanceof VideoConfig);
        // In the start-up config, index 0 gives INTERS_1 and index 1 gives INTERS_2.
        InterstitialConfig game = ads.getIntersConfig(ConfigLoader.ADS_TYPE_INTERS, 0);
        assertEquals("INTERS_1", game.adzCode);
        assertEquals(List.of(640, 696, 643), platIds(game));
        assertEquals("INTERS_2", ads.getIntersConfig(ConfigLoader.ADS_TYPE_INTERS, 1).adzCode);
        assertEquals(List.of(696, 640), platIds(ads.adzConfigs.get("NATIVE_1")));
    }

    @Test
    public void virtualIdsBecomeChildConfigsOfTheirPlatform() {
        String zoneVirIds = "\"virIds\":[{\"virId\":\"ca-app-pub-1/111,1\",\"platformId\":108},{\"virId\":\"\",\"platformId\":108}]";
        String platform = "{\"platformId\":130,\"idVals\":\"a,b\",\"priority\":1,\"percent\":1,"
                + "\"virIds\":[{\"virId\":\"x,ca-app-pub-2/222\",\"platformId\":64701}]}";
        // The local zone() takes no settings, so the zone-level virIds are spliced in just before
        // idsInfo.
        ConfigLoader.getInstance().jsonBeanToConfig(config("7", "1",
                zone(4, "VIDEO_1", platform).replace("\"idsInfo\"", zoneVirIds + ",\"idsInfo\"")));
        Map<String, ?> children = AdsManager.getInstance().admobChildConfigs;
        // Three virIds give two children, because the entry with an empty virId adds none. The
        // platform-level one is filed under its enclosing platform 130, not under its own 64701.
        assertEquals(2, children.size());
        assertEquals(108, AdsManager.getInstance().admobChildConfigs.get("ca-app-pub-1/111").pPlatId);
        assertEquals(130, AdsManager.getInstance().admobChildConfigs.get("ca-app-pub-24").pPlatId);
    }

    @Test
    public void abZonesReplaceTheirBaseZonesForTheInstallsChannel() {
        String json = config("7", "1",
                zone(1, "INTERS_1", "{\"platformId\":640,\"priority\":1,\"percent\":1}"),
                zone(1, "INTERS_1_A", "{\"platformId\":696,\"priority\":1,\"percent\":1}"),
                zone(4, "VIDEO_1", "{\"platformId\":640,\"priority\":1,\"percent\":1}"));
        // Channel id "0" picks the A zones: INTERS_1_A replaces INTERS_1, VIDEO_1 stays because it
        // has no A variant, and the suffix becomes "_testa". Channel "1" below keeps the base zone
        // and drops the A one.
        UserApp.curApp().setSharePrefParamValue("ad_channel_id", "0");
        Map<String, AdZoneConfig> zones = ConfigLoader.getInstance().jsonBeanToConfig(json);
        assertEquals(List.of(696), platIds(zones.get("INTERS_1_A")));
        assertFalse(zones.containsKey("INTERS_1"));
        assertTrue(zones.containsKey("VIDEO_1"));
        assertEquals("_testa", AdsManager.getInstance().chanl_TestAB);

        UserApp.curApp().setSharePrefParamValue("ad_channel_id", "1");
        zones = ConfigLoader.getInstance().jsonBeanToConfig(json);
        assertEquals(List.of(640), platIds(zones.get("INTERS_1")));
        assertFalse(zones.containsKey("INTERS_1_A"));
        assertEquals("", AdsManager.getInstance().chanl_TestAB);
    }

    @Test
    public void brokenOrEmptyConfigsLoadNothing() {
        ConfigLoader loader = ConfigLoader.getInstance();
        // null, empty, unparsable and appId-less text all give null, while a valid appId with no
        // zones gives an empty map.
        assertNull(loader.jsonBeanToConfig(null));
        assertNull(loader.jsonBeanToConfig(""));
        assertNull(loader.jsonBeanToConfig("{\"appId\": [broken"));
        assertNull(loader.jsonBeanToConfig("{\"cfgVer\":\"3\"}"));
        assertTrue(loader.jsonBeanToConfig("{\"appId\":\"7\"}").isEmpty());
        assertNull(ConfigDecryptor.getInstance().getDecryptConfig("not base64 !"));
    }

    private static AdConfigServer startServer() throws Exception {
        // Bound to the port of ads.config.url so the SDK's requests reach it; callers must stop it
        // in finally.
        AdConfigServer server = new AdConfigServer(configPort());
        server.start();
        return server;
    }

    @Test
    public void aNewerServerConfigIsSavedAndReloaded() throws Exception {
        AdConfigServer server = startServer();
        try {
            server.putConfig("10001", config("10001", "2",
                    zone(4, "VIDEO_1", "{\"platformId\":640,\"idVals\":\"a,b\",\"priority\":1,\"percent\":1}")));
            AdsManager ads = AdsManager.getInstance();
            ads.initApplication(UserApp.curApp());
            // The start-up config has version 1, so waiting for "2" waits for the server's answer
            // to be applied.
            idleUntil(() -> "2".equals(ads.cfgVer));
            assertEquals(1, ads.adzConfigs.size());
            assertTrue(ads.adzConfigs.get("VIDEO_1") instanceof VideoConfig);
            assertEquals("1", ads.adsUpMoreDtl);
            // The newer config is also saved where getConfigContant reads it back.
            assertTrue(ConfigDecryptor.getInstance().getConfigContant(UserApp.curApp()).contains("\"cfgVer\":\"2\""));
            // The latest request carries the app's id, package, channel and versions as
            // parameters.
            Map<String, String> first = server.requests.get(server.requests.size() - 1);
            assertEquals("10001", first.get("appId"));
            assertEquals("com.norrotix.lbxpt.mi", first.get("pkg"));
            assertEquals("mi", first.get("chnl"));
            assertEquals("1.0", first.get("appVer"));
            assertEquals("3.1", first.get("apiVer"));

            ads.initApplication(UserApp.curApp());
            Map<String, AdZoneConfig> loaded = ads.adzConfigs;
            // The second start sends the saved version 2. After a 300 ms wait, the same map
            // instance shows that an answer with an unchanged version did not replace the zones.
            idleUntil(() -> "2".equals(server.requests.get(server.requests.size() - 1).get("cfgVer")));
            Thread.sleep(300);
            idleUntil(() -> true);
            assertSame(loaded, ads.adzConfigs);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aConfigRequestThatTimesOutIsAskedAgainEveryTwoSeconds() throws Exception {
        // The handler never sends a response, so each request hangs until the client gives up.
        HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), configPort()), 0);
        List<Long> asked = new CopyOnWriteArrayList<>();
        silent.createContext("/getAdzCfg.do", exchange -> asked.add(System.currentTimeMillis()));
        silent.start();
        try {
            AdsManager.getInstance().initApplication(UserApp.curApp());
            // Needs at least three requests spread over more than 3.5 s, for example at 0, 2 and 4
            // seconds; idleUntil gives up after 10 s.
            idleUntil(() -> asked.size() > 2 && asked.get(asked.size() - 1) - asked.get(0) > 3500);
        } finally {
            silent.stop(0);
        }
    }

    @Test
    public void anotherAppIdFromTheServerIsAskedForAgain() throws Exception {
        AdConfigServer server = startServer();
        try {
            // A request for 10001 gets a config naming 10002, and the same text is served for
            // 10002, so the SDK's follow-up request also gets version 5.
            String moved = config("10002", "5", zone(0, "BANNER_1", ""));
            server.putConfig("10001", moved);
            server.putConfig("10002", moved);
            AdsManager ads = AdsManager.getInstance();
            ads.initApplication(UserApp.curApp());
            idleUntil(() -> "5".equals(ads.cfgVer) && server.requests.stream().anyMatch(r -> "10002".equals(r.get("appId"))));
            assertEquals("10002", ads.appId);
            assertTrue(ads.adzConfigs.get("BANNER_1") instanceof BannerConfig);
        } finally {
            server.stop();
        }
    }
}
