/*
 * Builds the query string that describes an ad request, made of app, device and attribution
 * fields, and sends signed reports on a background thread. getParam first refreshes the cached
 * fields through setParam on the shared instance, then joins them with the ad type, platform and
 * zone it is given. Fields filled at install time are cached and are refreshed only when the app
 * id changes. Channel and attribution fields are read again on every call. reportSever signs such
 * a string and sends it to a report server.
 */
package com.ads.manager;

import android.text.TextUtils;

import com.ads.utils.Base64Util;
import com.ads.utils.StringUtil;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetHelper;
import com.weltaria.common.utils.AdvertisingId;
import com.weltaria.common.utils.DataEncoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdsRequestParams {

	public static String UP_VER = "2.4";
	public final static double SDK_VER = 5.44;
	
	/**
	 * Port and address that reportSever uses when no override is set; the domain is kept encoded
	 * and is decoded with Base64Util just before sending.
	 */
	public static final int Reprot_Server_Port = 7001;
	public static final String Reprot_Server_Ip = "203.0.113.10";
	public static final String Reprot_Server_Domain = "uNmL55WYtJXZoR3bn9GduAXdzRWY";
	
	/**
	 * Reports run on pooled worker threads, so the caller is not blocked by signing or network
	 * work.
	 */
	ExecutorService threadPool = Executors.newCachedThreadPool();
	
	static volatile AdsRequestParams instance;
	/**
	 * Double-checked lazy singleton; the volatile field makes sure other threads see a fully built
	 * instance.
	 */
	public static AdsRequestParams getInstance() {
		if (instance == null) {
			synchronized (AdsRequestParams.class) {
				if (instance == null) {
					instance = new AdsRequestParams();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns at once. Any failure while signing or sending is only printed, so the caller never
	 * learns whether the report went out.
	 */
	public void reportSever(final String param){
		if(threadPool == null){
			threadPool = Executors.newCachedThreadPool();
		}
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String sign = DataEncoder.getSign(param);// 对参数进行签名
					// The signature covers param before the sign field is added, and it is sent in
					// lower case.
					String send = param + "&sign=" + sign.toLowerCase();
					// A system property of the form "host:port" overrides the built-in server, and
					// its host part is passed as both domain and IP. A value without a port makes
					// the index lookup throw, and the catch below prints it.
					String reportServer = System.getProperty("ads.report.server");
					if (!TextUtils.isEmpty(reportServer)) {
						String[] hostPort = reportServer.split(":");
						NetHelper.send(send, hostPort[0], hostPort[0], Integer.parseInt(hostPort[1]));
						return;
					}
					NetHelper.send(send, Base64Util.getBase64Decode(Reprot_Server_Domain), Reprot_Server_Ip, Reprot_Server_Port);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    });
	}
	
	private String appId;
	private String appVer;
	private String osVer;
	private String pkg;
	private String chnl;
	private String deviceId;
	private String isbroken;
	private String moreParam;
	private String upVer;
	private String chnl_ab;
	private String insver;
	private String afId;
	private String media;
	private String camp;
	private String siteId;
	private String gaid;
	private String dbtid;
	
	/**
	 * The install-time fields are filled only when the app object exists and the cached appId is
	 * empty or differs from AdsManager's current one. A change of app id therefore refreshes them.
	 */
	private void setParam(){
		if (UserApp.curApp() != null && (TextUtils.isEmpty(appId) || !TextUtils.equals(appId, AdsManager.getInstance().appId))) {
			appId = AdsManager.getInstance().appId;
			appVer = UserApp.getVersionName(null);
			osVer = String.valueOf(android.os.Build.VERSION.SDK_INT);
			pkg = UserApp.getAppPkgName(null);
			chnl_ab = UserApp.curApp().getUmengChannel();
			insver = BaseActivityHelper.getInstallVersion(UserApp.curApp());
			deviceId = UserApp.getDeviceId(false);
			// isbroken is "1" on a rooted device and "0" otherwise.
			if(UserApp.isRootSystem()){
	        	isbroken = String.valueOf(1);
	        }else{
	        	isbroken = String.valueOf(0);
	        }
			// A ready-made fragment that starts with "&". getParam appends it only when extra
			// detail is switched on.
			moreParam = "&aid=" +UserApp.getAndroidId() + "&model=" + StringUtil.toURLEncoded(UserApp.getMode()) + "&imei=" +UserApp.getIMEI()
					+ "&imsi=" + UserApp.getIMSI()+"&idfa=&idfv=&ouid=&mac=" + UserApp.getLocalMacAddress(UserApp.curApp());
			upVer = UP_VER;
		}
		// Rebuilt on every call, so a changed test flag shows up in the next request.
		chnl = UserApp.getAppChannelStatic() + AdsManager.getInstance().chanl_TestAB;//加上测试标识AB
		
		afId = UserApp.curApp().getAppsflyerId();
		media = UserApp.curApp().getAppsflyerMedia();
		camp = UserApp.curApp().getAppsflyerCamp();
		siteId = UserApp.curApp().getAppsflyerSetid();
		gaid = AdvertisingId.getInfo(UserApp.curApp()).getId();
		dbtid = UserApp.curApp().getUmengAppKey();
	}
	
	/**
	 * 
	 * @param adsType 广告类型
	 * @param platformId 平台Id
	 * @param adId 广告Id
	 */
	public String getParam(int adsType, int platformId, String adId) {
		// Runs before every build so the joined values are current.
		getInstance().setParam();
		String more = "";
		// Extra device detail is added only when adsUpMoreDtl is exactly "1".
		if(TextUtils.equals(AdsManager.getInstance().adsUpMoreDtl, "1")){
			more = getInstance().moreParam;
		}
		// Values are joined as they are, and a null field becomes the text "null". For example,
		// getParam(2, 5, "abc") gives "...&adzType=2&...&platformId=5&adzId=abc&devType=1...".
		String param = "appVer="+ getInstance().appVer 
				+ "&adzType=" + adsType 
				+ "&osVer=" + getInstance().osVer
				+ "&platformId=" + platformId + "&adzId=" + adId + "&devType=1"
				+ "&appId=" + getInstance().appId + "&pkg=" + getInstance().pkg
				+ "&chnl=" + getInstance().chnl + "&deviceId=" + getInstance().deviceId
				+ "&isbroken=" + getInstance().isbroken + more 
				+"&upVer="+getInstance().upVer+"&tchnl="+getInstance().chnl_ab
				+"&insver="+getInstance().insver
				+"&afId="+afId
				+"&media="+media
				+"&camp="+camp
				+"&siteId="+siteId
				+"&gaid="+gaid
				+"&dbtid="+dbtid;
		return param;
	}
}
