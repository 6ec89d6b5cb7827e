/*
 * Keeps one process-wide copy of configuration served over HTTP, refreshes it on a timer, and
 * answers key lookups from memory first and from SharedPreferences second. init, or
 * getInstance(Context), must run before start or syncWithParams, because it sets the timer,
 * request queue, context and cache they use. Each sync builds a parameter map from call arguments
 * or package and manifest data. SyncTask sends the map as an encoded GET through Volley and blocks
 * on the timer thread for the reply; parseResponse then stores the returned opsContents object and
 * clears the cache. Every scheduling step cancels the previous task first, so at most one SyncTask
 * stays scheduled.
 */
package com.weltaria.common.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.FirePerformanceManager;
import com.weltaria.common.net.NetHelper;
import com.weltaria.common.utils.DataEncoder;
import com.weltaria.common.utils.ResponseParser;
import com.weltaria.common.utils.ValueUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OnlineConfigManager {
    /**
     * Public and mutable: changing it moves both the reads in getParam and the writes in
     * saveString to another preferences file.
     */
    public static String SP_FILE_NAME = "onlineSp";
    /**
     * Preference key under which parseResponse stores the opsContents JSON text and from which
     * getParam reads it back.
     */
    public static String SP_CONFIG_KEY = "";
    /**
     * Created lazily by getInstance; instanceLock only guards that creation, not the fields set
     * later by init.
     */
    private static OnlineConfigManager instance;
    private static final Object instanceLock = new Object();
    /**
     * Created by init; java.util.Timer runs all tasks on one background thread, so the blocking
     * wait in fetchConfig never runs on the UI thread and runs never overlap.
     */
    private Timer timer;
    private RequestQueue requestQueue;
    private Context appContext;
    /**
     * Kept so cancelTasks can cancel it before a replacement is scheduled.
     */
    private SyncTask syncTask;

    /**
     * Per-key results of getParam, cleared whenever a new config is stored so later lookups parse
     * the new JSON; ConcurrentHashMap lets the timer thread clear it while other threads read, but
     * it rejects null keys and values.
     */
    private ConcurrentHashMap<String, String> paramCache;

    private OnlineConfigManager() {
    }

    /**
     * Returns the bare singleton without initializing it, so timer, queue, context and cache stay
     * null until init runs.
     */
    public static OnlineConfigManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new OnlineConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * Creates a new Volley RequestQueue on every call and reruns init, which replaces the timer
     * and empties the cache.
     */
    public static OnlineConfigManager getInstance(Context context) {
        return init(context, Volley.newRequestQueue(context));
    }

    /**
     * Overwrites any earlier timer, queue and context and starts with an empty cache, discarding
     * every value getParam had cached.
     */
    public static OnlineConfigManager init(Context context, RequestQueue requestQueue) {
        instance = getInstance();
        instance.timer = new Timer("onlineSycTimer");

        instance.requestQueue = requestQueue;
        instance.appContext = context;

        instance.paramCache = new ConcurrentHashMap<String, String>();
        return instance;
    }

    /**
     * The launcher task is registered only when the network is available; SyncTask.run reports it
     * complete and stops the trace started here after a successful sync. Passing empty strings
     * makes buildParams take all three values from the package and manifest.
     */
    public OnlineConfigManager start() {
        if (NetHelper.isNetworkAvailable(appContext)) {
            UserApp.curApp().registerLauncherTask("updateOnlineConfig", false);
        }
        DBTClient.getManager(FirePerformanceManager.class).startTrace("dbt_online_config");
        return syncWithParams("", "", "");
    }

    /**
     * Delay 0 and period 5000 ms: the first fetch runs at once and repeats every 5 seconds until
     * SyncTask reschedules after a success or after ten failures.
     */
    public OnlineConfigManager syncWithParams(String umengId, String channel, String versionnName) {
        scheduleSync(
                appContext,
                requestQueue,
                buildParams(appContext, umengId, channel, versionnName),
                0, 5 * 1000
        );

        return getInstance();
    }

    /**
     * Looks up the cache, then parses the stored JSON on each cache miss. Any exception, such as
     * bad JSON or a non-object root failing the cast, is swallowed and leaves "". A missing key is
     * cached as "" too, so a later lookup of that key does not reparse until parseResponse clears
     * the cache; for example, two calls with an absent key "a" parse once and both return "".
     */
    public static String getParam(String key) {
        String rtnFlag = "";

        try {
            // Guards calls made before init, when the cache field is still null.
            if (getInstance().paramCache == null)
                getInstance().paramCache = new ConcurrentHashMap<String, String>();

            if (getInstance().paramCache.containsKey(key)) {
                return getInstance().paramCache.get(key);
            }

            // Reads through the context from UserApp.curApp() rather than appContext, so this path
            // does not depend on init having set a context.
            String content = getPrefs(UserApp.curApp()).getString(SP_CONFIG_KEY, "");

            // Content that is empty or exactly "{}" skips parsing and yields "".
            if (!TextUtils.isEmpty(content) && !"{}".equals(content)) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject) jsonParser.parse(content);
                if (jsonObject.containsKey(key)) {
                    rtnFlag = ValueUtil.getString(jsonObject.get(key), "");
                }
            }
        } catch (Exception e) {
        }
        // Both null checks are needed because ConcurrentHashMap.put throws on a null key or value.
        if (rtnFlag != null && key != null) {
            getInstance().paramCache.put(key, rtnFlag);
        }

        UserApp.LogD(tagOnlineParam, String.format("", key, rtnFlag == null ? "" : rtnFlag));
        return rtnFlag;
    }

    private void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // commit writes synchronously; it runs on the timer thread when called from parseResponse.
        editor.commit();
    }

    /**
     * Each empty argument is replaced by the manifest meta-data value, the package versionName, or
     * the app channel. The manifest and package lookups run even when all three arguments are
     * given, so their failure still ends in the RuntimeException below. Every value is a string:
     * devType is fixed at "1" and the OS version is the SDK_INT number as text.
     */
    private Map<String, String> buildParams(Context context, String umengId, String channel, String versionName) {
        try {
            String metaUmengId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_APPKEY");
            String metaVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String metaChannel = UserApp.getAppChannelStatic();
            umengId = TextUtils.isEmpty(umengId) ? metaUmengId : umengId;
            channel = TextUtils.isEmpty(channel) ? metaChannel : channel;
            versionName = TextUtils.isEmpty(versionName) ? metaVersionName : versionName;
            int debugVer = BaseActivityHelper.getAppDebugStatic();

            Map<String, String> result = new HashMap<>();
            result.put(umengIdKey, umengId);
            result.put(pkgKey, context.getPackageName());
            result.put(channelKey, channel);
            result.put(versionNameKey, versionName);
            result.put(installTimeKey, BaseActivityHelper.getInstallVersion(appContext));
            result.put(devTypeKey, "1");
            result.put(osVersionKey, String.valueOf(Build.VERSION.SDK_INT));
            result.put(debugKey, String.valueOf(debugVer));

            return result;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("没有UMENG_APPKEY");
        }
    }

    /**
     * Called from inside SyncTask.run: cancelling the running task lets the current run finish but
     * stops its further runs, and the new task takes over with the new delay.
     */
    private void rescheduleSync(Context context, RequestQueue queue, Map<String, String> params, long delay, long period) {
        cancelTasks();
        scheduleSync(context, queue, params, delay, period);
    }

    /**
     * Used for unexpected exceptions in run: cancels without scheduling a replacement, so syncing
     * stays stopped until start or syncWithParams is called again.
     */
    private void cancelSyncOnResume() {
        cancelTasks();
    }

    private void scheduleSync(Context context, RequestQueue queue, Map<String, String> params, long delay, long period) {
        cancelTasks();

        // A new SyncTask is required each time because a TimerTask that has been scheduled or
        // cancelled cannot be scheduled again. The three-argument schedule is fixed-delay: after a
        // success the next fetch comes 1,800,000 ms later, then every 5000 ms.
        syncTask = new SyncTask(context, queue, params);
        timer.schedule(syncTask, delay, period);
    }

    private void cancelTasks() {
        if (syncTask != null) {
            syncTask.cancel();
        }
        if (timer != null) {
            // purge drops cancelled tasks from the timer queue; both null checks cover calls
            // before the first schedule or before init.
            timer.purge();
        }
    }

    private static final String channelKey = "";
    private static final String versionNameKey = "";
    private static final String installTimeKey = "installVer";
    private static final String osVersionKey = "";
    private static final String umengIdKey = "umengId";
    private static final String pkgKey = "pkg";
    private static final String devTypeKey = "devType";
    private static final String debugKey = "debug";
    private static final String tagOnlineParam = "DBT-OnlineParams";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A non-static inner class, so it calls the outer manager's rescheduleSync, parseResponse and
     * cancelSyncOnResume on the shared timer. runCount counts failures on this task instance only,
     * and each new task starts at 0.
     */
    class SyncTask extends TimerTask {
        private Context context;
        private RequestQueue requestQueue;
        private Map<String, String> params;
        private int runCount;

        public SyncTask(Context context, RequestQueue requestQueue, Map<String, String> params) {
            this.context = context;
            this.requestQueue = requestQueue;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                String response = fetchConfig(context, requestQueue, params);

                if ("0".equals(parseResponse(context, response))) {
                    DBTClient.getManager(FirePerformanceManager.class).stopTrace("dbt_online_config");
                    // 30 × 60 × 1000 = 1,800,000 ms before the next successful-cycle fetch.
                    long delay = 30 * 60 * 1000;
                    UserApp.LogD(tagOnlineParam, "同步成功,30分钟后再次同步,数据=" + response);

                    runCount = 0;
                    UserApp.curApp().notifyComplateLauncherTask("updateOnlineConfig", false);
                    rescheduleSync(context, requestQueue, params, delay, 5 * 1000);

                } else {
                    this.handleFailure();
                }
            } catch (InterruptedException e) {
                this.handleError(e);
            } catch (ExecutionException e) {
                this.handleError(e);
            } catch (TimeoutException e) {
                this.handleError(e);
            } catch (Exception e) {
                UserApp.LogD(tagOnlineParam, "" + e);
                cancelSyncOnResume();
            }
        }

        private void handleError(Exception e) {
            if (e != null)
                UserApp.LogD(tagOnlineParam, "" + e.getMessage());
            // Every caught fetch error goes through the same failure counting as a non-success
            // response.
            this.retryOrGiveUp();
        }

        private void handleFailure() {
            UserApp.LogD(tagOnlineParam, "");
            this.retryOrGiveUp();
        }

        // After 10 failed attempts, wait 30 minutes before syncing again
        private void retryOrGiveUp() {
            // Below ten, the task stays scheduled and fires again on its 5-second period. On the
            // tenth failure a fresh task replaces it with a 30-minute delay, so counting restarts
            // at 0 after that pause.
            runCount++;
            UserApp.LogD(tagOnlineParam, "同步失败，重试runCount:" + runCount + "" + System.currentTimeMillis());
            if (runCount >= 10) {
                UserApp.LogD(tagOnlineParam, "同步失败，重复" + runCount + "次，然后间隔1800000毫秒在开始同步");
                runCount = 0;
                rescheduleSync(context, requestQueue, params, 1 * 30 * 60 * 1000, 5 * 1000);
            }
        }
    }

    /**
     * The code field is compared as a string, so both numeric 0 and "0" match. On a match,
     * opsContents is saved as JSON text and the cache is cleared so getParam rereads. If
     * opsContents is absent, the NullPointerException is caught and logged, and nothing is saved.
     */
    private String parseResponse(Context context, String response) {
        String rtnFlag = "";
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(response);
            Object errorCode = jsonObject.get("code");
            if (errorCode != null && "0".equals(ValueUtil.asString(errorCode))) {
                JSONObject opsContents = (JSONObject) jsonObject.get("opsContents");
                UserApp.LogD(tagOnlineParam, "json解析opsContents:" + opsContents.toJSONString());
                saveString(context, SP_CONFIG_KEY, opsContents.toJSONString());
                if (getInstance().paramCache != null) {
                    getInstance().paramCache.clear();
                }

                rtnFlag = "";
            }
        } catch (Exception e) {
            UserApp.LogD(tagOnlineParam, "" + e);
        }

        return rtnFlag;
    }

    /**
     * The map becomes JSON, is encoded by DataEncoder and sent as the ENCODE_DATA query value with
     * scVer=4. RequestFuture serves as both listener and error listener, so get returns the body,
     * throws ExecutionException wrapping a Volley error, or throws TimeoutException after 10000
     * ms. The wait must stay off the main thread, where Volley delivers responses, or it could
     * never complete.
     */
    private String fetchConfig(Context context, RequestQueue requestQueue, Map<String, String> params) throws InterruptedException, ExecutionException, TimeoutException {
        RequestFuture<String> future = RequestFuture.newFuture();
        String jsonString = JSONObject.toJSONString(params);
        String params2 = DataEncoder.encode(jsonString);
        String url = buildUrl("/OpsServ/query.do") + "?scVer=4&ENCODE_DATA=" + params2;
        StringRequest request = new StringRequest(Request.Method.GET, url, future, future);
        requestQueue.add(request);

        // The raw body is decoded by ResponseParser before parseResponse parses it as JSON.
        String result = ResponseParser.decode(future.get(10000, TimeUnit.MILLISECONDS), "", "");
        UserApp.LogD(tagOnlineParam, "" + result);

        return result;
    }

    /**
     * Prefixes the given path with the fixed base of the configuration server.
     */
    private String buildUrl(String path) {
        return "https://config.example" + path;
    }
}
