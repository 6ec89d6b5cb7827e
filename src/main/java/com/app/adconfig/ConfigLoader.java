/*
 * Turns decrypted ad configuration JSON into a map of ad zone configurations keyed by zone key,
 * filling AdsManager's shared fields along the way. loadConfig reads stored content through
 * ConfigDecryptor and passes it to jsonBeanToConfig. jsonBeanToConfig parses it with Gson and
 * copies appId, cfgVer and adsUpMoreDtl into AdsManager. It then builds a typed AdZoneConfig per
 * zone and registers each virtual id as an AdPlatConfig in admobChildConfigs or in one of two A/B
 * maps. checkConfigAB picks normal or test zones from the app's ad channel id, and when test zones
 * apply, replaceAdmobChildConfigs copies the matching A/B map into admobChildConfigs.
 */
package com.app.adconfig;

import android.content.Context;
import android.text.TextUtils;

import com.ads.config.AdCallback;
import com.ads.config.AdPlatConfig;
import com.ads.config.AdZoneConfig;
import com.ads.config.BannerConfig;
import com.ads.config.InterstitialConfig;
import com.ads.config.NativeAdConfig;
import com.ads.config.SplashConfig;
import com.ads.config.VideoConfig;
import com.ads.manager.AdsManager;
import com.google.gson.Gson;
import com.weltaria.common.UserApp;

import gson.config.bean.local.AdzConfig;
import gson.config.bean.local.Adzs;
import gson.config.bean.local.IdsInfo;
import gson.config.bean.local.VirIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.ads.utils.AdLogger.LogDForConfig;

public class ConfigLoader {
	
	/**
	 * Zone type codes compared with getZoneType; any other type gets a plain AdZoneConfig.
	 */
	public static int ADS_TYPE_INTERS = 1;
	public static int ADS_TYPE_SPLASH = 2;
	public static int ADS_TYPE_NATIVE = 3;
	public static int ADS_TYPE_BANNER = 0;
	public static int ADS_TYPE_VIDEO = 4;


	/**
	 * Created lazily with double-checked locking; volatile lets other threads see the fully built
	 * instance.
	 */
	private static volatile ConfigLoader instance = null;
	/**
	 * Zone keys containing _A or _Z mark A/B test zones; their ids go to the A/B maps instead of
	 * admobChildConfigs.
	 */
	private static final String TEST_A = "_A";
	private static final String TEST_Z = "_Z";


	public static ConfigLoader getInstance(){
		if(instance == null){
			synchronized(ConfigLoader.class){
				if(instance == null){
					instance = new ConfigLoader();
				}
			}
		}
		return instance;
	}
	
	private ConfigLoader(){
		
	}
	

	/**
	 * Returns null when the stored content is null, empty, unparsable or lacks an appId.
	 */
	public Map<String, AdZoneConfig> loadConfig(Context ctx) {
		String configContant = ConfigDecryptor.getInstance().getConfigContant(ctx);
		return jsonBeanToConfig(configContant);
	}

	/**
	 * Written by jsonBeanToConfig and read by replaceAdmobChildConfigs, so they hold only the last
	 * successful parse.
	 */
	Map<String,AdPlatConfig> abTestAMap = new HashMap<String, AdPlatConfig>();
	Map<String,AdPlatConfig> abTestZMap = new HashMap<String, AdPlatConfig>();

	/**
	 * Null or empty input, unparsable JSON or a missing appId return null and leave AdsManager
	 * untouched. Otherwise admobChildConfigs is cleared and rebuilt, so a successful parse fully
	 * replaces the earlier child configs.
	 */
	public Map<String, AdZoneConfig> jsonBeanToConfig(String jsonContant){
		if(jsonContant == null || jsonContant.length() == 0)
			return null;
		Map<String, AdZoneConfig> adzConfigsTest = new HashMap<String, AdZoneConfig>();
		Map<String, AdZoneConfig> adzConfigs = new HashMap<String, AdZoneConfig>();
		Gson gson = new Gson();
		AdzConfig adzConfig = null;
		try {
			adzConfig = gson.fromJson(jsonContant, AdzConfig.class);
		}catch (Exception e){
			LogDForConfig("Exception e : "  + jsonContant);
		}
		if(adzConfig == null || TextUtils.isEmpty(adzConfig.getAppId())){
			return null;
		}
		AdsManager.getInstance().appId = adzConfig.getAppId();
		LogDForConfig("jsonBeanToConfig adzConfig.getAppId() : " + adzConfig.getAppId());
		AdsManager.getInstance().adsUpMoreDtl = adzConfig.getAdsUpMoreDtl();
		LogDForConfig("jsonBeanToConfig adzConfig.getCfgVer() : " + adzConfig.getCfgVer());
		AdsManager.getInstance().cfgVer = adzConfig.getCfgVer();
		LogDForConfig("jsonBeanToConfig adzConfig.getCountry() : " + adzConfig.getCountry());
		// Clearing all three maps keeps ids from an earlier config from surviving into this one.
		AdsManager.getInstance().admobChildConfigs.clear();
		abTestAMap.clear();
		abTestZMap.clear();
			List<Adzs> adzConfigsList = adzConfig.getAdzs();
			if(adzConfigsList != null){
				for (Adzs adzsListBean : adzConfigsList) {
					AdZoneConfig mAdzConfig = null;
					// Each zone type gets its subclass with type-specific fields; the common
					// fields are set after the branch for every type.
					if(ADS_TYPE_BANNER == adzsListBean.getZoneType()){
						mAdzConfig = new BannerConfig();
						((BannerConfig)mAdzConfig).closeBtn = adzsListBean.getCloseBtn();
						((BannerConfig)mAdzConfig).banRefreshTime = adzsListBean.getBanRefreshTime();
						((BannerConfig)mAdzConfig).banCloseTime = adzsListBean.getBanCloseTime();
					}else if(ADS_TYPE_INTERS == adzsListBean.getZoneType()){
						mAdzConfig = new InterstitialConfig();
						// Any occurrence of the digit 2 or 3 anywhere in the key sets homeinters,
						// not only a suffix.
						if(adzsListBean.getZkey().contains("2") || adzsListBean.getZkey().contains("3")){
							((InterstitialConfig)mAdzConfig).homeinters = 1;
						}
						((InterstitialConfig)mAdzConfig).countDown = adzsListBean.getCountDown();
					}else if(ADS_TYPE_SPLASH == adzsListBean.getZoneType()){
						mAdzConfig = new SplashConfig();
						((SplashConfig)mAdzConfig).skipBtn = adzsListBean.getSplaClickSkip();
						((SplashConfig)mAdzConfig).showMaxTime = adzsListBean.getSplaMaxShowTm();
					}else if(ADS_TYPE_NATIVE == adzsListBean.getZoneType()){
						mAdzConfig = new NativeAdConfig();
					}else if(ADS_TYPE_VIDEO == adzsListBean.getZoneType()){
						mAdzConfig = new VideoConfig();
						((VideoConfig)mAdzConfig).closeBtn = adzsListBean.getCloseBtn();
					}
					else{
						mAdzConfig = new AdZoneConfig();
					}
					mAdzConfig.adzType = adzsListBean.getZoneType();
					mAdzConfig.adzCode = adzsListBean.getZkey();
					mAdzConfig.adzId = adzsListBean.getAdzId();
					mAdzConfig.adzUnionType = adzsListBean.getJhType();
					mAdzConfig.adzUnionIdVals = adzsListBean.getJhId();
					mAdzConfig.adzRefreshVer = adzsListBean.getAdzVer();
					mAdzConfig.adSize = adzsListBean.getZoneSize();

					mAdzConfig.acceptType = adzsListBean.getAcceptType();
					mAdzConfig.skipOutTime = adzsListBean.getRotaTimeout();
					mAdzConfig.reqOutTime = adzsListBean.getReqTimeout();

					mAdzConfig.spaceTime = adzsListBean.getSpaceTime();
					mAdzConfig.delayTime = adzsListBean.getDelayTime();
					mAdzConfig.dayDelayTime = adzsListBean.getDayDelayTime();

					mAdzConfig.admobPlatVirIds = adzsListBean.getVirIds();

					// Zone-level virtual ids get pPlatId fixed at 108, while ids under an IdsInfo
					// entry below use that entry's platform id.
					if(mAdzConfig.admobPlatVirIds != null){
						for(VirIds virIds : mAdzConfig.admobPlatVirIds){
							String virId = virIds.getVirId();
							// getLocationId extracts the id and spaces are stripped; an empty
							// result registers nothing.
							virId = getLocationId(virId).replaceAll(" ","");
							if(TextUtils.isEmpty(virId)){
								continue;
							}
							AdPlatConfig adPlatConfig = new AdPlatConfig();
							adPlatConfig.adzId = mAdzConfig.adzId;
							adPlatConfig.adzType = mAdzConfig.adzType;
							adPlatConfig.adzUnionType = mAdzConfig.adzUnionType;
							adPlatConfig.platformId = virIds.getPlatformId();
							adPlatConfig.pPlatId = 108;
							// Platform 647 or 709, or any id whose division by 100 gives them
							// (64700–64799, 70900–70999), gets the zone type appended. For
							// example, id abc in zone type 1 becomes abc1, so one id used in
							// several zone types keeps separate entries.
							if(virIds.getPlatformId() == 647 || (virIds.getPlatformId()/100) == 647  || virIds.getPlatformId() == 709 || virIds.getPlatformId()/100 == 709){
								virId += mAdzConfig.adzType;
							}
							// A later id with the same key overwrites the earlier entry in
							// whichever map it lands in.
							if(adzsListBean.getZkey().contains(TEST_A)){
								abTestAMap.put(virId,adPlatConfig);
							}else if(adzsListBean.getZkey().contains(TEST_Z)){
								abTestZMap.put(virId,adPlatConfig);
							}else{
								AdsManager.getInstance().admobChildConfigs.put(virId, adPlatConfig);
							}

						}
					}
					List<AdCallback> adPlatDistribConfigs = new ArrayList<AdCallback>();
					if(adzsListBean.getIdsInfo() != null){
						// Sorts by priority by scanning the list once for each value 1 to 29.
						// Entries with priority below 1 or above 29 are dropped, and entries
						// sharing a priority keep list order.
						for(int priority = 1; priority < 30; priority++){
							for(IdsInfo idsInfo: adzsListBean.getIdsInfo()){
								if(idsInfo.getPriority() == priority){
									AdCallback adPlatDistribConfig = new AdCallback();
									adPlatDistribConfig.platId = idsInfo.getPlatformId();
									adPlatDistribConfig.adIdVals = idsInfo.getIdVals();
									adPlatDistribConfig.priority = idsInfo.getPriority();
									adPlatDistribConfig.percent = idsInfo.getPercent();
									adPlatDistribConfig.reqInter = idsInfo.getReqInter();
									adPlatDistribConfig.banShowTime = idsInfo.getBanShowTime();
									adPlatDistribConfig.timesLimit = idsInfo.getTimesLimit();
									adPlatDistribConfig.clsbtnPosition = idsInfo.getClsBtnPosition();

									adPlatDistribConfig.clsbtnSize = idsInfo.getClsBtnSize();
									adPlatDistribConfig.ensure = idsInfo.getEnsure();
									adPlatDistribConfig.maxReqFailTimes = idsInfo.getMaxReqFailTimes();
									adPlatDistribConfig.retryTimes = idsInfo.getRetryTimes();
									adPlatDistribConfig.admobPlatVirIds = idsInfo.getVirIds();
									adPlatDistribConfigs.add(adPlatDistribConfig);
									if(adPlatDistribConfig.admobPlatVirIds != null){
										for(VirIds virIds : adPlatDistribConfig.admobPlatVirIds){
											String virId = virIds.getVirId();
											virId = getLocationId(virId).replaceAll(" ","");
											if(TextUtils.isEmpty(virId)){
												continue;
											}
											AdPlatConfig adPlatConfig = new AdPlatConfig();
											adPlatConfig.adzId = mAdzConfig.adzId;
											adPlatConfig.adzType = mAdzConfig.adzType;
											adPlatConfig.adzUnionType = mAdzConfig.adzUnionType;
											adPlatConfig.platformId = virIds.getPlatformId();
											adPlatConfig.pPlatId = adPlatDistribConfig.platId;
											if(virIds.getPlatformId() == 647 || (virIds.getPlatformId()/100) == 647   || virIds.getPlatformId() == 709 || virIds.getPlatformId()/100 == 709){
												virId += mAdzConfig.adzType;
											}
											if(adzsListBean.getZkey().contains(TEST_A)){
												abTestAMap.put(virId,adPlatConfig);
											}else if(adzsListBean.getZkey().contains(TEST_Z)){
												abTestZMap.put(virId,adPlatConfig);
											}else{
												AdsManager.getInstance().admobChildConfigs.put(virId, adPlatConfig);
											}

										}
									}
								}
							}
						}
					}
					// A zone without IdsInfo gets an empty list, not null.
					mAdzConfig.adPlatDistribConfigs = adPlatDistribConfigs;
					// Test zones are kept apart and reach the result only through checkConfigAB.
					if(!adzsListBean.getZkey().contains(TEST_A) && !adzsListBean.getZkey().contains(TEST_Z)){
						adzConfigs.put(adzsListBean.getZkey(), mAdzConfig);
					}else{
						adzConfigsTest.put(adzsListBean.getZkey(), mAdzConfig);
					}
				}
			}
		return checkConfigAB(adzConfigs,adzConfigsTest);
	}

	private static final String CHANL_TESTA = "_testa";
	private static final String CHANL_TESTB = "_testb";
	/**
	 * Channel id 0 selects _A zones and _testa, and 1 selects _Z zones and _testb. Any other id
	 * returns the normal zones and clears chanl_TestAB.
	 */
	private Map<String, AdZoneConfig> checkConfigAB(Map<String, AdZoneConfig> adzConfigs, Map<String,AdZoneConfig> adzConfigsTest) {
		String zkeyPostfix = "";
		String chanlNamePostfix = "";
		int abChannel = UserApp.curApp().getAdChannelId();
		LogDForConfig("checkConfigAB abChannel :" + abChannel);
		switch (abChannel) {
			case 0:
				zkeyPostfix = TEST_A;
				chanlNamePostfix = CHANL_TESTA;
				break;
			case 1:
				zkeyPostfix = TEST_Z;
				chanlNamePostfix = CHANL_TESTB;
				break;
			default:
				break;
		}
		if(TextUtils.isEmpty(zkeyPostfix)){
			// 获取渠道对应的配置
			LogDForConfig("获取默认渠道配置 adzConfigs :" + adzConfigs);
			AdsManager.getInstance().chanl_TestAB = "";
			return adzConfigs;
		}
		boolean containsAB = false;
		Iterator<Map.Entry<String, AdZoneConfig>> iterator = adzConfigsTest.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, AdZoneConfig> next = iterator.next();
			String key = next.getKey();
			AdZoneConfig value = next.getValue();
			if (key.contains(zkeyPostfix)) {
				LogDForConfig("checkConfigAB key :" + key);
				// split takes a regex, and _A and _Z have no special characters, so element 0 is
				// the text before the first match. For example, inter_A gives inter, whose normal
				// entry is removed and replaced by the test entry under the full key inter_A.
				String[] zCodes = key.split(zkeyPostfix);
				LogDForConfig("checkConfigAB zCode :" + zCodes);
				String realCode = zCodes[0];
				adzConfigs.remove(realCode);
				adzConfigs.put(key, value);
				containsAB = true;
			}
		}
		LogDForConfig("checkConfigAB containsAB :" + containsAB);
		//有AB策略的渠道包才有值
		if(containsAB){
			AdsManager.getInstance().chanl_TestAB = chanlNamePostfix;
			//根据AB策略，修改AdmobChildConfig
			replaceAdmobChildConfigs(zkeyPostfix);
		}else{
			AdsManager.getInstance().chanl_TestAB = "";
		}
		LogDForConfig("获取AZ渠道配置 adzConfigs :" + adzConfigs);
		return adzConfigs;
	}

	/**
	 * Examples: "id1" returns id1, "id1,1" or "id1," returns id1, "id1,id2/x" returns id2, ","
	 * returns an empty string, and null or empty returns an empty string.
	 */
	private String getLocationId(String virId) {
		String locationId = null;
		if(TextUtils.isEmpty(virId)){
			return "";
		}else{
			if(virId.contains(",")){
				String[] splitArr = virId.split(",");
				if(splitArr != null && splitArr.length != 0){
					locationId = splitArr[0];
					if(splitArr.length < 2){
						return locationId;
					}
					String temp = splitArr[1];
					if(TextUtils.isEmpty(temp) || TextUtils.equals(temp,"1")){
						return locationId;
					}else{
						locationId = splitArr[1].split("/")[0];
						return locationId;
					}
				}else{
					locationId = "";
				}
			}else{
				locationId = virId;
			}
		}
		return locationId;
	}

	/**
	 * Entries of the chosen map override normal entries with the same key in admobChildConfigs; an
	 * unrecognised postfix leaves an empty map and changes nothing.
	 */
	private void replaceAdmobChildConfigs(String zkeyPostfix) {
		Map<String,AdPlatConfig> abTestMap = new HashMap<>();
		if(TextUtils.equals(zkeyPostfix,TEST_A)){
			abTestMap = abTestAMap;
		}else if(TextUtils.equals(zkeyPostfix,TEST_Z)){
			abTestMap = abTestZMap;
		}
		Iterator<Map.Entry<String, AdPlatConfig>> iterator = abTestMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, AdPlatConfig> next = iterator.next();
			String key = next.getKey();
			AdPlatConfig value = next.getValue();
			AdsManager.getInstance().admobChildConfigs.put(key, value);
		}
		LogDForConfig("replaceAdmobChildConfigs admobChildConfigs :" + AdsManager.getInstance().admobChildConfigs);
	}

}
