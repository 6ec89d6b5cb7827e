/*
 * Decides whether each ad type may show yet, based on configured minimum play times and spacing
 * between shows. Each check reads an AdZoneConfig from AdsManager, and a missing config counts as
 * zero. The total delay is checked against play time from DBTOnlineTimeAgent and the day delay
 * against saved play time from AdNumManager, with the delays given in minutes and play time in
 * seconds. Then the seconds since the last recorded close are checked against the spacing. Close
 * timestamps live in the singleton and are set by the setXxxClose methods and pause, so spacing
 * applies only after callers report those events.
 */
package com.ads.utils;

import android.content.Context;

import com.app.adconfig.ConfigLoader;
import com.ads.manager.AdsManager;
import com.ads.config.AdZoneConfig;
import com.weltaria.common.ConfigHelper;
import com.weltaria.common.onlinetime.DBTOnlineTimeAgent;

import java.util.Locale;

public class AdsShowUtil {
	private static final String TAG = "AdsUtil";

	private static final String HomeShowIntserstitital = "home";

	/**
	 * Millisecond timestamps that start at zero, so before the first close the interval equals
	 * seconds since the epoch and spacing does not hold the first show back.
	 */
	private long mInterCloseTime = 0;
	private long mHomeInterPauseTime = 0;
	private long mVideoCloseTime =0;
	private long mNativeCloseTime = 0;

	static volatile AdsShowUtil instance;
	public static AdsShowUtil getInstance() {
		if (instance == null) {
			synchronized (AdsShowUtil.class) {
				if (instance == null) {
					instance = new AdsShowUtil();
				}
			}
		}
		return instance;
	}

	/**
	 * Receives the seconds left before a video may play, or 0 when it may play now.
	 */
	public interface VideoStateListener {
		public void onStateChange(int countdown);
	}
	//获取重配置里广告类型的平台广告配置
	private double getConfigSpace(int adsType) {
		// A missing config gives 0, and callers treat 0 as no limit.
		AdZoneConfig adConfig = AdsManager.getInstance().getConfig(adsType);
		if(adConfig == null){
			return 0;
		}
		return adConfig.spaceTime;
	}

	private double getInterConfigSpace(int adsType, int adzId) {
		AdZoneConfig adConfig = AdsManager.getInstance().getIntersConfig(adsType,adzId);
		if(adConfig == null){
			return 0;
		}
		return adConfig.spaceTime;
	}

	//获取重配置里广告类型平台的播放时间段
	private double getConfigDelay(int adsType) {
		AdZoneConfig adConfig = AdsManager.getInstance().getConfig(adsType);
		if(adConfig == null){
			return 0;
		}
		return adConfig.delayTime;
	}

	//获取重配置里广告类型平台每天播放时间段
	private double getConfigDayDelay(int adsType) {
		AdZoneConfig adConfig = AdsManager.getInstance().getConfig(adsType);
		if(adConfig == null){
			return 0;
		}

		return adConfig.dayDelayTime;
	}

	private double getInterConfigDelay(int adsType,int adzId) {
		AdZoneConfig adConfig = AdsManager.getInstance().getIntersConfig(adsType,adzId);
		if(adConfig == null){
			return 0;
		}
		return adConfig.delayTime;
	}

	//获取重配置里广告类型平台每天播放时间段
	private double getInterConfigDayDelay(int adsType,int adzId) {
		AdZoneConfig adConfig = AdsManager.getInstance().getIntersConfig(adsType, adzId);
		if(adConfig == null){
			return 0;
		}

		return adConfig.dayDelayTime;
	}

	//判断播放时间段是否足够
	private boolean isShowDelay(int delay) {
		int playtime = 0;
		try {
			playtime = Integer.parseInt(DBTOnlineTimeAgent.instance().getLiveTimeSp());
		} catch (Exception e) {
			AdLogger.LogDByDebug(" e : "+e.getMessage());
		}

		AdLogger.LogDByDebug(" playtime : "+playtime+"  delaytime分钟 : "+delay);
		return playtime < delay * 60;
	}

	private int getPlayTime(){
		int playtime = 0;
		try {
			playtime = Integer.parseInt(DBTOnlineTimeAgent.instance().getLiveTimeSp());
		} catch (Exception e) {
			AdLogger.LogDByDebug(" e : "+e.getMessage());
		}

		AdLogger.LogDByDebug(" playtime : "+playtime);
		return playtime;
	}

	//判断每天播放播放时间段是否足够
	private boolean isShowDayDelay(int dayDelay) {
		// Daily counterpart of isShowDelay: a dayDelay of 2 blocks while saved play time is under
		// 120 seconds.
		int dayplaytime = AdNumManager.getInstance().getSavePlayTime();
		AdLogger.LogDByDebug(" day playtime : "+dayplaytime+"  day delaytime分钟 : "+dayDelay);
		return dayplaytime < dayDelay * 60;

	}

	//判断厂商插屏是否可以显示
	public boolean canShowIntertitial(Context context, String fromSight) {
		// Only the exact sight "home" uses the home rules; any other value, including null, uses
		// the in-game rules.
		if (HomeShowIntserstitital.equals(fromSight)) {//HOME页面
			if(canHomeInterShow()){
				return true;
			}
		} else {//游戏内
			if (canInterShow()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks in order: total delay, day delay, the shared interstitial spacing since the last
	 * close, then home spacing since the last pause. Zone 1 config supplies every value except the
	 * shared spacing, which comes from zone 0.
	 */
	private boolean canHomeInterShow(){
		int INTERS_ZONE = 1;//home 插屏默认zone
		int delay = (int) getInterConfigDelay(ConfigLoader.ADS_TYPE_INTERS,INTERS_ZONE);
		int dayDelay = (int) getInterConfigDayDelay(ConfigLoader.ADS_TYPE_INTERS,INTERS_ZONE);
		if (isShowDelay(delay)) {
			return false;
		}

		if (isShowDayDelay(dayDelay)) {
			return false;
		}

		int interval = (int) ((System.currentTimeMillis() - mInterCloseTime) / 1000L);
		int spacetime = getInterSpaceTime();
		AdLogger.LogDByDebug(String.format(Locale.ENGLISH, "home插屏的间隔时间：%d,服务器配置时间:%d",interval, spacetime));
		if(interval < spacetime){
			return false;
		}
		int homeSpacetime = (int) getInterConfigSpace(ConfigLoader.ADS_TYPE_INTERS,INTERS_ZONE);
		AdLogger.LogDByDebug("AdsUtilcanHomeInterShow spacetime : "+homeSpacetime);
		// A home spacing of 0 switches off the check against the last pause.
		if(homeSpacetime == 0){
			return true;
		}
		//获取home页面间隔时间
		interval = (int) ((System.currentTimeMillis() - mHomeInterPauseTime) / 1000L);
		AdLogger.LogDByDebug("AdsUtilcanHomeInterShow homeInterval : "+interval);
		return interval>=homeSpacetime;

	}

	/**
	 * Uses zone 0. For example, a close 25 seconds ago with a spacing of 30 blocks for 5 more
	 * seconds.
	 */
	private boolean canInterShow() {
		int NORMAL_ZONE = 0;//游戏内 插屏默认zone
		int delay = (int) getInterConfigDelay(ConfigLoader.ADS_TYPE_INTERS,NORMAL_ZONE);
		int dayDelay = (int) getInterConfigDayDelay(ConfigLoader.ADS_TYPE_INTERS,NORMAL_ZONE);
		if (isShowDelay(delay)) {
			return false;
		}

		if (isShowDayDelay(dayDelay)) {
			return false;
		}

		int interval = (int) ((System.currentTimeMillis() - mInterCloseTime) / 1000L);
		int spacetime = getInterSpaceTime();

		AdLogger.LogDByDebug(String.format(Locale.ENGLISH, "插屏的间隔时间：%d,服务器配置时间:%d",interval, spacetime));

		return interval >= spacetime;
	}

	/**
	 * game is only logged; all interstitial closes share one timestamp.
	 */
	public void setIntersClose(String game) {
		AdLogger.LogDByDebug("setIntersClose game: "+game);
		mInterCloseTime = System.currentTimeMillis();
	}


	//获取重配置插屏间隔时间
	private int getInterSpaceTime(){
		int spacetime = (int) getInterConfigSpace(ConfigLoader.ADS_TYPE_INTERS,0);//获取重配置
		if(spacetime == 0){
			spacetime = ConfigHelper.getInt("InterstititalIntervalTime", 30);	//本地配置
		}
		return spacetime;
	}



	/**
	 * Reports only the first limit that applies: remaining total delay, then remaining day delay,
	 * then remaining spacing; delays of 0 or less are skipped. For example, a delayTime of 2 with
	 * 90 seconds played reports 30. Video spacing has no local fallback, so a missing config
	 * reports 0.
	 */
	public void setVideoStatusListener(VideoStateListener vsl) {
		AdZoneConfig adConfig = AdsManager.getInstance().getConfig(ConfigLoader.ADS_TYPE_VIDEO);
		int delayTime = adConfig == null ? 0 : (int) adConfig.delayTime;
		int dayDelayTime = adConfig == null ? 0 : (int) adConfig.dayDelayTime;
		if (delayTime > 0) {
			int delaySecond = delayTime * 60;
			if (delaySecond > getPlayTime()) {
				vsl.onStateChange(delaySecond - getPlayTime());
				return;
			}
		}
		
		if (dayDelayTime > 0) {
			int dayDelaySecond = dayDelayTime * 60;
			if (dayDelaySecond > AdNumManager.getInstance().getSavePlayTime()) {
				vsl.onStateChange(dayDelaySecond - AdNumManager.getInstance().getSavePlayTime());
				return;
			}
		}
		

		int interval = (int) ((System.currentTimeMillis() - mVideoCloseTime) / 1000L);
		int spacetime = (int) getConfigSpace(ConfigLoader.ADS_TYPE_VIDEO);

		AdLogger.LogDByDebug(String.format(Locale.ENGLISH, "视频的间隔时间：%d,服务器配置时间:%d",interval, spacetime));
		if (interval >= spacetime) {
			vsl.onStateChange(0);
		} else {
			int countdown = spacetime -interval;
			vsl.onStateChange(countdown);
		}
	}

	/**
	 * Start point of the video spacing countdown.
	 */
	public void setVideoClose(){
		mVideoCloseTime = System.currentTimeMillis();
	}

	//缓存广告是否满足时间限制
	public boolean canShowNative(Context context){
		if(!canShowAd(ConfigLoader.ADS_TYPE_NATIVE)){
			return false;
		}else{
			int interval = (int) ((System.currentTimeMillis() - mNativeCloseTime) / 1000L);
			int spacetime = getNativeSpaceTime();

			AdLogger.LogDByDebug(String.format(Locale.ENGLISH, "信息流的间隔时间：%d,服务器配置时间:%d",interval, spacetime));

			return interval >= spacetime;
		}
	}

	public void setNativeClose(){
		mNativeCloseTime = System.currentTimeMillis();
	}

	//获取重配置原生间隔时间
	private int getNativeSpaceTime(){
		int spacetime = (int) getConfigSpace(ConfigLoader.ADS_TYPE_NATIVE);//获取重配置
		if(spacetime == 0){
			spacetime = ConfigHelper.getInt("NativeIntervalTime", 0);	//本地配置
		}
		return spacetime;
	}

	//闪屏是否可以显示
	public boolean canShowSplash(){
		return canShowAd(ConfigLoader.ADS_TYPE_SPLASH);
	}

	public boolean canShowBanner(){
		return canShowAd(ConfigLoader.ADS_TYPE_BANNER);
	}
	//判断播放时间段和每天播放播放时间段
	private boolean canShowAd(int adsType){
		int delay = (int) getConfigDelay(adsType);
		int dayDelay = (int) getConfigDayDelay(adsType);
		if (isShowDelay(delay)) {
			return false;
		}

		if (isShowDayDelay(dayDelay)) {
			return false;
		}
		return true;
	}


	public void resume(){
		AdLogger.LogDByDebug("AdsUtil resume ");
	}

	/**
	 * Only pause stamps a time; resume just logs.
	 */
	public void pause(){
		AdLogger.LogDByDebug("AdsUtil pause ");
		// canHomeInterShow measures home spacing from this time.
		mHomeInterPauseTime = System.currentTimeMillis();
	}
}
