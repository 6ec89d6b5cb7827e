/*
 * Periodically requests the ad configuration from a remote endpoint and passes a changed
 * configuration on to a listener. The constructor collects base app and device parameters into
 * requestParams. ReqRotaConfig schedules ConfigFetchTask every 600 seconds, and each run calls
 * startReqCfg unless isShenhe is true. startReqCfg builds the URL through getURL and queues a
 * Volley StringRequest. Its response listener decrypts and parses the body, stores the returned
 * country, may re-request under a corrected app id, and calls onConfigChange when ConfigDecryptor
 * reports the stored config was modified. onDestroy nulls the queue and scheduler, so neither
 * request method may be called after it.
 */
package com.app.adconfig;

import android.content.Context;
import android.text.TextUtils;

import com.ads.utils.Base64Util;
import com.ads.manager.AdsManager;
import com.ads.manager.AdsRequestParams;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.weltaria.common.UserApp;
import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.FirePerformanceManager;
import com.weltaria.common.utils.DataEncoder;

import gson.config.bean.local.AdzConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.ads.utils.AdLogger.LogDByDebug;
import static com.ads.utils.AdLogger.LogDForConfig;

public class AdConfigRequester {
	private static final String URL_ROOT = "==wLwBXYvYnclN1ZmN0ckF0LuNmL55WYtJXZoR3bn9GducmZjNHZh9yL6MHc0RHa";
	private static final String URL_CFG = "getAdzCfg.do";
	/**
	 * Per-attempt timeout in milliseconds for DefaultRetryPolicy; with ReqRetryMax 20 and a
	 * backoff multiplier of 0, one request can make up to 21 attempts of about 2000 ms each.
	 */
	private static final int ReqTimeOut = 2000;
	private static final int ReqRetryIntercalTime = 10000;
	private static final int ReqRetryMax = 20;
	/**
	 * Parameter names: key_cfgVer and key_ENCODE_DATA go into the plain query string, while the
	 * keys placed in the parameter map are joined and passed through DataEncoder.encode as the
	 * ENCODE_DATA value.
	 */
	public static final String key_appId = "appId";
	public static final String key_cfgVer = "cfgVer";
	public static final String key_pkg = "pkg";
	public static final String key_appVer = "appVer";
	public static final String key_chnl = "chnl";
	public static final String key_devType = "devType";
	public static final String key_osVer = "osVer";
	public static final String key_sdkVer = "sdkVer";
	public static final String key_deviceModel = "deviceModel";
	public static final String key_constantVer = "constantVer";
	public static final String key_apiVer = "apiVer";
	public static final String key_country = "country";
	public static final String key_adzId = "adzId";
	public static final String key_ENCODE_DATA = "ENCODE_DATA";

	private ConfigChangeListener mConfigChangeListener;
	/**
	 * Config version sent as cfgVer; starts at "0" and is replaced in getURL by AdsManager's
	 * cfgVer whenever that is non-empty, so the last non-empty version is kept.
	 */
	private String CFGVER = "0";
	public static String API_VER = "3.1";

	private RequestQueue requestQueue;
	private Context ctx;
	private Gson gson = null;
	/**
	 * Single-thread scheduler that runs ConfigFetchTask; nulled by onDestroy.
	 */
	ScheduledExecutorService scheduler =  Executors.newScheduledThreadPool(1);
	/**
	 * Filled once by getBaseParams; afterwards only the country entry changes, through
	 * putCountryParam.
	 */
	HashMap<String, Object> requestParams = new HashMap<String, Object>();
	private static final String KEY_COUNTRY = "key_country";
	private static final String KEY_FIRST_LOAD = "key_first_load";
	public interface ConfigChangeListener{
		void onConfigChange();
	}

	public AdConfigRequester(Context ctx, RequestQueue requestQueue){
		gson = new Gson();
		this.ctx = ctx;
		this.requestQueue = requestQueue;
		getBaseParams(ctx);
	}

	/**
	 * Registers the launcher task "DAUNetConfig", which the response listener later marks
	 * complete, then runs the fetch at once and every 600 seconds after. Each call adds another
	 * periodic task to the same scheduler.
	 */
	public void ReqRotaConfig(){
		ConfigFetchTask task = new ConfigFetchTask();
		LogDForConfig("请求开始");
		UserApp.curApp().registerLauncherTask("DAUNetConfig", false);
		//间隔执行
		scheduler.scheduleAtFixedRate(task, 0, 600, TimeUnit.SECONDS);

	}

	/**
	 * shutdownNow also interrupts a fetch in progress; because the fields are nulled,
	 * ReqRotaConfig and startReqCfg must not be called afterwards.
	 */
	public void onDestroy(){
		if(requestQueue != null){
			requestQueue.stop();
			requestQueue = null;
		}

		if(scheduler != null){
			scheduler.shutdownNow();
			scheduler = null;
		}
		ctx = null;
	}

	class ConfigFetchTask implements Runnable{

		@Override
		public void run() {
			// When true, this round sends nothing; the schedule keeps running and checks again
			// next period.
			if(isShenhe()){
				return;
			}
			startReqCfg();
		}
		
	}

	public void startReqCfg() {
		 Response.Listener<String> respListener = new Response.Listener<String>() {
			 @Override
			 public void onResponse(String response) {
				 // The trace is stopped and the launcher task completed before any validation, so
				 // both happen even for a response that is then discarded.
				 FirePerformanceManager manager = DBTClient.getManager(FirePerformanceManager.class);
				 manager.stopTrace("dbt_ad_config");
				 UserApp.curApp().notifyComplateLauncherTask("DAUNetConfig", false);
				 // A parse failure leaves jsonBean null, and the check below then drops the
				 // response.
				 String decryptConfig = ConfigDecryptor.getInstance().getDecryptConfig(response);
				 AdzConfig jsonBean = null;
				 try {
					 jsonBean = gson.fromJson(decryptConfig, AdzConfig.class);
				 }catch (Exception e){
					 LogDForConfig("Exception e : "  + decryptConfig);
				 }
				 // A response missing code, appId or cfgVer is ignored entirely, including its
				 // country.
				 if(jsonBean == null || TextUtils.isEmpty(jsonBean.getCode())
						 || TextUtils.isEmpty(jsonBean.getAppId()) || TextUtils.isEmpty(jsonBean.getCfgVer())){
					 return;
				 }
				 // Codes ending in 0 or 1 both carry a usable country; it is persisted under
				 // KEY_COUNTRY and copied into requestParams so the next request sends it. Only a
				 // code ending in 0 goes on to update the config.
				 if(jsonBean.getCode().endsWith("0") || jsonBean.getCode().endsWith("1")){
					 if(!TextUtils.isEmpty(jsonBean.getCountry())){
						 LogDForConfig("配置请求成功 jsonBean.getCountry() : " + jsonBean.getCountry());
						 UserApp.curApp().setSharePrefParamValue(KEY_COUNTRY, jsonBean.getCountry());
						 putCountryParam();
					 }
				 }
				 if(jsonBean.getCode().endsWith("0")){
					 // A different server appId replaces AdsManager's and triggers an immediate
					 // new request, and this response's config is not saved. The next response
					 // matches, so the repeat stops unless the server keeps returning another id.
					 if(needFixAppId(jsonBean.getAppId())){
						 return;
					 }
					 // The listener is called only when modifyNetConfig returns true and
					 // setConfigChangeListener has supplied one.
					 if(ConfigDecryptor.getInstance().modifyNetConfig(ctx, decryptConfig) && mConfigChangeListener != null){
						 mConfigChangeListener.onConfigChange();
					 }
				 }
			 }
		 };
		 Response.ErrorListener errorListener = new Response.ErrorListener(){
	        @Override
	        public void onErrorResponse (VolleyError error){
				LogDForConfig("配置请求网络失败："+error);
	        }
	    };
		FirePerformanceManager manager = DBTClient.getManager(FirePerformanceManager.class);
		manager.startTrace("dbt_ad_config");
		HashMap<String,Object> paramsHashMap = new HashMap<String, Object>();
		// appId is read on every call, so a value changed by needFixAppId is used; requestParams
		// never holds key_appId, so putAll does not overwrite it.
		paramsHashMap.put(key_appId, AdsManager.getInstance().appId);
		paramsHashMap.putAll(requestParams);
		String requestUrls = getRootUrl() + URL_CFG;
		requestUrls = getURL(requestUrls, paramsHashMap);
		LogDByDebug("startReqRotaConfig url : " + requestUrls);
		LogDByDebug("startReqRotaConfig mParamsHashMap.get(key_country) : " + requestParams.get(key_country));
		StringRequest mStringRequest = new StringRequest(requestUrls,respListener,errorListener);
		// Backoff multiplier 0 keeps every retry at the same 2000 ms timeout.
		RetryPolicy rPolicy = new DefaultRetryPolicy(ReqTimeOut, ReqRetryMax, 0f);
		mStringRequest.setRetryPolicy(rPolicy);
		requestQueue.add(mStringRequest);
	}

	/**
	 * TextUtils.equals treats two nulls as equal. A true result has already updated appId and
	 * started another request.
	 */
	private boolean needFixAppId(String netAppId) {
		LogDForConfig("needFixAppId appId : " + AdsManager.getInstance().appId);
		LogDForConfig("needFixAppId netAppId : " + netAppId);
		if(!TextUtils.equals(AdsManager.getInstance().appId, netAppId)){
			AdsManager.getInstance().appId = netAppId;
			startReqCfg();
			return true;
		}
		return false;
	}
	
	/**
	 * A non-empty system property ads.config.url overrides the built-in root. Otherwise the
	 * constant is Base64-decoded. The result is joined directly to URL_CFG, so it must end with a
	 * separator.
	 */
	private String getRootUrl(){
		String configUrl = System.getProperty("ads.config.url");
		if(!TextUtils.isEmpty(configUrl)){
			return configUrl;
		}
		return Base64Util.getBase64Decode(URL_ROOT);
	}

	/**
	 * Builds url?cfgVer=<CFGVER>&ENCODE_DATA=<encoded>. Every params entry becomes key=value,
	 * joined by & in HashMap order, and the whole string is encoded once. String values are
	 * URL-encoded first, while numbers are appended as text. Example: {devType=1, osVer="12"}
	 * yields devType=1&osVer=12, in either order, before encoding. Returns null when params is
	 * null or empty.
	 */
	public String getURL(String url, HashMap<String,Object> params) {
    	if(!TextUtils.isEmpty(AdsManager.getInstance().cfgVer)){
			CFGVER = AdsManager.getInstance().cfgVer;
		}
    	String postRequestURL = null;
        StringBuilder sb = new StringBuilder();
        sb.append(url);

        StringBuilder encodeSb = new StringBuilder();
        if(params != null && !params.isEmpty()){
        	sb.append("?");
        	sb.append(key_cfgVer);
			sb.append("=");
			sb.append(CFGVER);
        	sb.append("&");
        	sb.append(key_ENCODE_DATA);
        	sb.append("=");
	        Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
	        while(it.hasNext()) {
	            Map.Entry<String, Object> entry = it.next();
	            if (entry.getValue() instanceof String) {
					encodeSb.append(entry.getKey() + '=' + urlEncode((String)entry.getValue()));
				} else {
					encodeSb.append(entry.getKey() + '=' + entry.getValue());
				}
	        	if (it.hasNext()) {
	        		encodeSb.append('&');
	        	} else{
	        		// The URL is completed only on the last entry, so the final iteration sets the
	        		// return value.
	        		postRequestURL = sb.toString() + DataEncoder.encode(encodeSb.toString());
	        		break;
	        	}
	        }
        }
        
        return postRequestURL;
    }

	/**
	 * A null value becomes an empty string; URLEncoder form-encodes, so a space becomes +.
	 */
	private String urlEncode(String param){
		if(param == null)
			return "";
		String paramEncode;
		try {
			paramEncode = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			paramEncode = param;
		}
		return paramEncode;
	}
    
    /**
     * devType and sdkVer are stored as numbers and therefore skip URL-encoding in getURL.
     */
    private void getBaseParams(Context ctx){
    	requestParams.put(key_pkg, UserApp.getAppPkgName(ctx));
        requestParams.put(key_appVer, UserApp.getVersionName(ctx));
        requestParams.put(key_chnl, UserApp.getAppChannelStatic());
        requestParams.put(key_devType, 1);
        requestParams.put(key_osVer, android.os.Build.VERSION.RELEASE);
        requestParams.put(key_sdkVer, 1.1);
        requestParams.put(key_deviceModel, UserApp.getMode());
        requestParams.put(key_constantVer, AdsRequestParams.SDK_VER);
        requestParams.put(key_apiVer, API_VER);
        putCountryParam();
    }

	/**
	 * A missing or empty stored country is sent as an empty string, so the country key is always
	 * present in requestParams.
	 */
	private void putCountryParam() {
		String country = UserApp.curApp().getSharePrefParamValue(KEY_COUNTRY, null);
		LogDForConfig("putCountryParam country : " + country);
		if(TextUtils.isEmpty(country)){
			requestParams.put(key_country, "");
		}else{
			requestParams.put(key_country, country);
		}
	}

	public void setConfigChangeListener(ConfigChangeListener mConfigChangeListener) {
		this.mConfigChangeListener = mConfigChangeListener;
	}

	/**
	 * True only with a non-null ctx and getDesignMode equal to 1, so after onDestroy it returns
	 * false.
	 */
	private boolean isShenhe(){
		boolean shenhe_switch = ctx!=null && UserApp.getDesignMode(ctx)==1;
		if(shenhe_switch){
			LogDForConfig("shenhe 1 ");
		}else{
			LogDForConfig("shenhe 0 ");
		}
		return shenhe_switch;
	}

}
