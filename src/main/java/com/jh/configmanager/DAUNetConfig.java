/*
 * Fetches the ad-zone configuration from a remote server and applies it. ReqRotaConfig schedules
 * ReqRotaTask at once and then every 600 seconds. A run skips the fetch when design mode is 1;
 * otherwise startReqCfg builds a URL carrying cfgVer in plain text and the base parameters
 * encrypted into ENCODE_DATA, then queues it on Volley. Based on the last digit of the response
 * code, the decrypted response may store a country, recheck the app id and pass the data to
 * DAUConfigFileManger, which triggers ConfigChangeListener when it reports a change.
 * mParamsHashMap is shared state, filled in the constructor and updated for the country.
 */
package com.jh.configmanager;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.jh.sdk.DAUAdzManager;
import com.jh.utils.DAULogger;
import com.jh.utils.EncodeUtil;
import com.weltaria.common.UserApp;
import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.FirePerformanceManager;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.EncryptUtil;

import gson.config.bean.local.AdzConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DAUNetConfig {
	private Context ctx;
	private RequestQueue requestQueue;

	private static final int ReqTimeOut = 2000;
	private static final int ReqRetryMax = 20;
	private static final int ReqRetryIntercalTime = 10000;

	public static final String key_pkg = "pkg";
	public static final String key_appVer = "appVer";
	public static final String key_chnl = "chnl";
	public static final String key_appId = "appId";
	public static final String key_cfgVer = "cfgVer";
	public static final String key_devType = "devType";
	public static final String key_adzId = "adzId";
	public static final String key_osVer = "osVer";
	public static final String key_sdkVer = "sdkVer";
	public static final String key_deviceModel = "deviceModel";
	public static final String key_constantVer = "constantVer";
	public static final String key_ENCODE_DATA = "ENCODE_DATA";
	public static final String key_apiVer = "apiVer";

	/**
	 * getBaseParams reads this when the object is constructed, so later changes do not reach
	 * mParamsHashMap.
	 */
	public static String API_VER = "3.1";

	public static final String key_country = "country";


	private static final String KEY_COUNTRY = "key_country";

	/**
	 * Starts as "0" and is replaced in getURL by DAUAdzManager's cfgVer whenever that is
	 * non-empty.
	 */
	private String CFGVER = "0";

	private static final String URL_ROOT = "==wLwBXYvYnclN1ZmN0ckF0LuNmL55WYtJXZoR3bn9GducmZjNHZh9yL6MHc0RHa";
	private static final String URL_CFG = "getAdzCfg.do";

	private Gson gson = null ;

	/**
	 * Single-threaded, so scheduled runs execute one after another; onDestroy shuts it down and
	 * clears it.
	 */
	ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
	private static final String KEY_FIRST_LOAD = "key_first_load";
	/**
	 * Filled once by getBaseParams; only the key_country entry changes later, through
	 * putCountryParam.
	 */
	HashMap<String, Object> mParamsHashMap = new HashMap<String, Object>();

	private ConfigChangeListener mConfigChangeListener;

	public DAUNetConfig(Context context, RequestQueue mRequestQueue) {
		gson = new Gson();
		this.ctx = context;
		this.requestQueue = mRequestQueue;

		getBaseParams(context);
	}

	// 请求路由 600秒一次
	public void ReqRotaConfig() {
		ReqRotaTask reqRotaTask = new ReqRotaTask();
		boolean isFistLoad = !TextUtils.isEmpty(UserApp.curApp().getSharePrefParamValue(KEY_FIRST_LOAD, null));

		if (NetUtil.isPingConnecting(null)) {
			DAULogger.LogDForConfig("请求开始");
			UserApp.curApp().registerLauncherTask("DAUNetConfig", false);
		}
		// The first run fires immediately, then every 600 s; the ping check above only affects the
		// launcher-task registration, not the schedule.
		service.scheduleAtFixedRate(reqRotaTask, 0L, 600L, TimeUnit.SECONDS);
	}

	public void onDestroy(){
		if(requestQueue != null){
			// Stopping the queue and shutting down the executor ends pending requests and future
			// scheduled runs.
			requestQueue.stop();
			requestQueue = null ;
		}
		if(service != null){
			service.shutdownNow();
			service = null ;
		}
		ctx = null ;
	}

	class ReqRotaTask implements Runnable {

		@Override
		public void run() {
			// The schedule keeps running while skipped, so a later run fetches once design mode is
			// no longer 1.
			if (!isShenhe()) {
				startReqCfg();
			}
		}

	}

	public void startReqCfg() {
		Response.Listener<String> rotaListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String data) {
				DAULogger.LogDForConfig("请求结束 data : " + data);

				// The trace and the launcher task are closed for any response body, before it is
				// decrypted or validated.
				DBTClient.getManager(FirePerformanceManager.class).stopTrace("dbt_ad_config");

				UserApp.curApp().notifyComplateLauncherTask("DAUNetConfig", false);

				String nowData = DAUConfigFileManger.getInstance().getDecryptConfig(data);
				DAULogger.LogDForConfig("配置请求成功 data : " +nowData);

				AdzConfig jsonBean = null;

				try {
					jsonBean = gson.fromJson(nowData, AdzConfig.class);
				} catch (Exception e) {
					DAULogger.LogDForConfig("Exception e : "+nowData);
				}

				// A parse failure or a missing code, appId or cfgVer drops the response without
				// further action.
				if (jsonBean == null || TextUtils.isEmpty(jsonBean.getCode()) || TextUtils.isEmpty(jsonBean.getAppId()) ||
						TextUtils.isEmpty(jsonBean.getCfgVer())) {
					return ;
				}

				// Codes ending in 0 or 1 both store the country: "200" or "201" saves it and
				// rewrites key_country for later requests, but only a code ending in 0 goes on to
				// apply the configuration.
				if (jsonBean.getCode().endsWith("0") || jsonBean.getCode().endsWith("1")) {
					if (!TextUtils.isEmpty(jsonBean.getCountry())) {
						DAULogger.LogDForConfig("配置请求成功 jsonBean.getCountry() : "+jsonBean.getCountry());
						UserApp.curApp().setSharePrefParamValue(KEY_COUNTRY, jsonBean.getCountry());
						putCountryParam();
					}
				}

				if (jsonBean.getCode().endsWith("0")) {

					// 校验配置appid是否正确
					if(needFixAppId(jsonBean.getAppId())){
						return ;
					}

					// The listener fires only when modifyNetConfig returns true.
					if(DAUConfigFileManger.getInstance().modifyNetConfig(ctx, nowData)){
						if(mConfigChangeListener != null){
							mConfigChangeListener.onConfigChange();
						}
					}
				}
			}
		};

		Response.ErrorListener mErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				DAULogger.LogDForConfig("配置请求网络失败：" + err);
			}
		};

		DBTClient.getManager(FirePerformanceManager.class).startTrace("dbt_ad_config");

		HashMap<String, Object> mParamsHashMapTmp = new HashMap<String, Object>();
		// appId is read on every call, so an id replaced by needFixAppId is sent in the reissued
		// request.
		mParamsHashMapTmp.put(DAUNetConfig.key_appId, DAUAdzManager.getInstance().appId);
		mParamsHashMapTmp.putAll(mParamsHashMap);
		String rotaUrl = getRootUrl() + URL_CFG;

		rotaUrl = getURL(rotaUrl, mParamsHashMapTmp);

		DAULogger.LogDByDebug("startReqRotaConfig url : " + rotaUrl);
		DAULogger.LogDByDebug("startReqRotaConfig mParamsHashMap.get(key_country) : " + mParamsHashMap.get(key_country));

		StringRequest request = new StringRequest(rotaUrl, rotaListener,
				mErrorListener);
		// 2000 ms timeout, up to 20 retries, and a backoff multiplier of 0, so every retry keeps
		// the same 2 s timeout.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(ReqTimeOut,
				ReqRetryMax, 0f);
		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}

	private boolean needFixAppId(String netAppId) {
		DAULogger.LogDForConfig("needFixAppId appId : " + DAUAdzManager.getInstance().appId);
		DAULogger.LogDForConfig("needFixAppId netAppId : " + netAppId);

		// The caller has already rejected an empty netAppId, so this branch runs only for a real
		// mismatch, and the reissued request carries netAppId.
		if (!TextUtils.equals(DAUAdzManager.getInstance().appId, netAppId)) {
			DAUAdzManager.getInstance().appId = netAppId;
			startReqCfg();
			return true;
		}
		return false;
	}

	private String getRootUrl(){
		// The root address is the result of EncodeUtil.getBase64Decode applied to URL_ROOT,
		// computed on each call.
		return EncodeUtil.getBase64Decode(URL_ROOT);
	}

	public String getURL(String prefix, HashMap<String, Object> mMap) {
		if(!TextUtils.isEmpty(DAUAdzManager.getInstance().cfgVer)){
			CFGVER = DAUAdzManager.getInstance().cfgVer;
		}

		String url = null;
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		StringBuilder data = new StringBuilder();
		// A null or empty map makes the method return null rather than the bare prefix.
		if (mMap != null && !mMap.isEmpty()) {
			sb.append("?");
			sb.append(key_cfgVer);
			sb.append("=");
			sb.append(CFGVER);
			sb.append("&");
			sb.append(key_ENCODE_DATA);
			sb.append("=");
			Iterator<Map.Entry<String, Object>> iterator = mMap.entrySet()
					.iterator();
			// Pairs are joined as key=value with '&'. String values are URL-encoded and other
			// values use toString, so pkg "a b" and devType 1 become "pkg=a+b&devType=1". The
			// order follows HashMap iteration.
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				if (entry.getValue() instanceof String) {
					String value = (String) entry.getValue();
					data.append(entry.getKey());
					data.append('=');
					data.append(urlEncode(value));
				} else {
					data.append(entry.getKey());
					data.append('=');
					data.append(entry.getValue());
				}
				if (iterator.hasNext()) {
					data.append('&');
				} else {
					// Only after the last pair is the whole block encrypted with DBT_EasyEncrypt
					// and appended after ENCODE_DATA=; the encrypted text is not URL-encoded here.
					String params = data.toString();
					url = sb.append(EncryptUtil.DBT_EasyEncrypt(params)).toString();
				}
			}
		}
		return url;
	}

	private String urlEncode(String str) {
		String result = str;
		// Null becomes an empty string, and if UTF-8 encoding throws, the raw string is kept.
		if (str == null) {
			return "";
		}
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	private void getBaseParams(Context context) {
		mParamsHashMap.put(key_pkg, UserApp.getAppPkgName(context));
		mParamsHashMap.put(key_appVer, UserApp.getVersionName(context));
		mParamsHashMap.put(key_chnl, UserApp.getAppChannelStatic());
		// Numeric values such as this 1 and the doubles below skip URL encoding in getURL and are
		// appended through toString, e.g. "1.1".
		mParamsHashMap.put(key_devType, 1);
		mParamsHashMap.put(key_osVer, android.os.Build.VERSION.RELEASE);
		mParamsHashMap.put(key_sdkVer, 1.1);
		mParamsHashMap.put(key_deviceModel, UserApp.getMode());
		mParamsHashMap.put(key_constantVer, 5.24);
		mParamsHashMap.put(key_apiVer, API_VER);
		putCountryParam();
	}

	private void putCountryParam(){
		String country= UserApp.curApp().getSharePrefParamValue(KEY_COUNTRY, null);
		DAULogger.LogDForConfig("putCountryParam country : "+country);
		// The key is always present, holding an empty string when no country has been stored yet.
		if (TextUtils.isEmpty(country)){
			mParamsHashMap.put(key_country, "");
		}else{
			mParamsHashMap.put(key_country, country);
		}
	}

	public void setConfigChangeListener(ConfigChangeListener configChangeListener) {
		mConfigChangeListener = configChangeListener;
	}

	public interface ConfigChangeListener {
		void onConfigChange();
	}

	private boolean isShenhe(){
		if(ctx != null){
			// Returns true only while ctx is set and design mode is 1; after onDestroy clears ctx
			// it always returns false.
			if(UserApp.getDesignMode(ctx) == 1){
				DAULogger.LogDForConfig("shenhe 1 ");
				return true ;
			}
		}
		DAULogger.LogDForConfig("shenhe 0 ");

		return false ;
	}
}
