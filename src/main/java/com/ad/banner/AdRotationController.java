/*
 * Runs the request rotation for one ad zone. Each attempt picks a platform config, finds an
 * adapter class for its platform id by reading static flag fields on candidate classes, and hands
 * it to a subclass-built AdAdapter. A single-thread scheduler runs one RotationTask that works
 * through a copy of the zone's configs and drops each one it tries. A failed request queues the
 * task again with the configs that are left. A successful or fully failed banner rotation
 * schedules a fresh rotation later. reSetConfig and the adapters list must be set before
 * startRequestAd.
 */
package com.ad.banner;

import android.text.TextUtils;

import com.ixlebex.ad.AdAdapter;
import com.ad.adapter.AdPlatIds;
import com.ad.adapter.BannerAdapter;
import com.ads.config.AdCallback;
import com.ads.config.AdZoneConfig;
import com.ads.config.BannerConfig;
import com.ads.manager.AdsRequestParams;
import com.ads.utils.AdLogger;
import com.ads.utils.AdNumManager;
import com.app.adconfig.ConfigLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AdRotationController {
    protected AdZoneConfig config;
    ScheduledExecutorService scheduler;
    RotationTask rotationTask;
    private static String DBT_API_FLAG = "IS_DBT_API";
    private static String VIDEO_INTERS_FLAG = "IS_VIDEO_INTERS";
    /**
     * Candidate adapter classes, scanned in list order by findAdapterClass, where the first match
     * wins; null or empty makes startRequestAd report failure with 无适配器.
     */
    protected List<Class<?>> adapters = null;


    protected AdAdapter adapter;
    protected abstract void notifyReceiveAdFailed(String msg);
    /**
     * Called once per attempt with the resolved class and its config; run calls setReqOutTime and
     * handle on the result without a null check, so it must return an instance.
     */
    protected abstract AdAdapter newDAUAdsdapter(Class<?> aClass, AdCallback adPlatConfig);
    /**
     * Keyed by platId; holds the millisecond time of the last request canReqInter allowed for that
     * platform, shared across rotations.
     */
    private HashMap<Integer,Long> mReqTime = new HashMap<Integer,Long>(); // 记录平台请求时间
    private boolean isHighMemorySDK=false;

    public void reSetConfig(AdZoneConfig config) {
        this.config = config;
        AdLogger.LogDByDebug("DAUBaseController reSetConfig : " + this.config);
    }

    public void setHighMemorySDK(boolean isHighMemorySDK){
        this.isHighMemorySDK = isHighMemorySDK;
    }

    /**
     * Removes the chosen entry from the list it is given, so repeated calls walk through the
     * configs until the list is empty and null is returned.
     */
    AdPlatAdapter rotateAdapter(List<AdCallback> adPlatDistribConfigs, boolean isDBT_Local) {
        AdLogger.LogDByDebug("getAdpaterRotate adPlatDistribConfigs.size() : "+ adPlatDistribConfigs.size() );
        AdCallback adPlatDistribConfig = null;
        if (isDBT_Local) {
            adPlatDistribConfig = getDbtLocalPlatConfig(adPlatDistribConfigs);
        } else {
            adPlatDistribConfig = getRotaPlatConfig(adPlatDistribConfigs);
        }
        return getPlatAdapterConfig(adPlatDistribConfigs, adPlatDistribConfig);
    }

    /**
     * If no adapter class matches, the entry is still removed and rotation retries with normal
     * priority selection even in local mode, so an unresolved 521 entry falls back to the
     * remaining configs; an emptied list yields null.
     */
    private AdPlatAdapter getPlatAdapterConfig(List<AdCallback> adPlatDistribConfigs, AdCallback adPlatDistribConfig) {
        AdPlatAdapter adapterConfig = null;
        if (adPlatDistribConfig != null){
            Class<?> adapterC = findAdapterClass(adPlatDistribConfig.platId);
            AdLogger.LogDByDebug("getPlatAdapterConfig adPlatDistribConfig.platId : "+ adPlatDistribConfig.platId );
            if (adapterC != null) {
                adapterConfig = new AdPlatAdapter(adapterC,adPlatDistribConfig);
                adPlatDistribConfigs.remove(adPlatDistribConfig);
            } else {
                adPlatDistribConfigs.remove(adPlatDistribConfig);
                if (adPlatDistribConfigs.size() > 0){
                    AdLogger.LogDByDebug("getPlatAdapterConfig 高优先级适配器无法创建, 循环到次优先级");
                    return rotateAdapter(adPlatDistribConfigs, false);
                }
            }
        }
        return adapterConfig;
    }

    /**
     * Linear scan that returns the first entry with platId 521, or null when there is none or the
     * list is empty.
     */
    private AdCallback getDbtLocalPlatConfig(List<AdCallback> adPlatDistribConfigs) {
        if (adPlatDistribConfigs == null || adPlatDistribConfigs.size() < 1) {
            return null;
        } else {
            AdCallback adPlatDistribConfig = null;
            for (int j = 0; j < adPlatDistribConfigs.size(); j++) {
                adPlatDistribConfig = adPlatDistribConfigs.get(j);
                if (adPlatDistribConfig.platId == 521) {
                    return adPlatDistribConfig;
                }
            }
            return null;
        }
    }

    /**
     * Lowest priority value wins, and ties are broken at random weighted by percent. Example:
     * A(prio 1, 0.3), B(prio 1, 0.7), C(prio 2, 0.5) gives ties A and B with count100 = 30 + 70 =
     * 100; r below 30 picks A, otherwise B, and C is not picked.
     */
    private AdCallback getRotaPlatConfig(List<AdCallback> adPlatDistribConfigs) {
        if (adPlatDistribConfigs == null || adPlatDistribConfigs.size() == 0) {
            return null;
        } else if (adPlatDistribConfigs.size() == 1){
            return adPlatDistribConfigs.get(0);
        } else if (adPlatDistribConfigs.size() > 1) {
            AdCallback adPlatDistribConfig = null;
            int miniPrio = adPlatDistribConfigs.get(0).priority;
            List<AdCallback> sameWeightConfigs = new ArrayList<AdCallback>();
            sameWeightConfigs.add( adPlatDistribConfigs.get(0));
            // Percent is scaled to hundredths and truncated, so 0.255 counts as 25; a later config
            // with a smaller priority restarts both the tie list and this sum.
            int count100 = new Double(adPlatDistribConfigs.get(0).percent * 100).intValue();
            for (int i = 1; i < adPlatDistribConfigs.size(); i++){
                int nowPrio = adPlatDistribConfigs.get(i).priority;
                if (nowPrio < miniPrio) {
                    miniPrio = nowPrio;
                    sameWeightConfigs.clear();
                    sameWeightConfigs.add(adPlatDistribConfigs.get(i));
                    count100 = new Double(adPlatDistribConfigs.get(i).percent * 100).intValue();
                } else if (nowPrio == miniPrio) {
                    sameWeightConfigs.add(adPlatDistribConfigs.get(i));
                    count100 += new Double(adPlatDistribConfigs.get(i).percent * 100).intValue();
                }
            }
            if (sameWeightConfigs.size() == 1) {
                return sameWeightConfigs.get(0);
            } else if(sameWeightConfigs.size() > 1) {
                Random random = new Random();
                // Random.nextInt needs a positive bound, so tied configs must have percents adding
                // up to at least 0.01; r falls in [0, count100) and the cumulative sums below
                // always reach count100.
                int r = random.nextInt(count100);
                int sum = 0;
                for (int k = 0; k < sameWeightConfigs.size(); k++) {
                    adPlatDistribConfig = sameWeightConfigs.get(k);
                    sum = sum + new Double(adPlatDistribConfig.percent * 100).intValue();
                    if (r < sum) {
                        break;
                    }
                }
            }
            // Only the temporary tie list is cleared; the caller's list is left as it was.
            sameWeightConfigs.clear();
            return adPlatDistribConfig;
        }
        return null;
    }

    /**
     * Non-video lookup, where API platform ids match by the IS_DBT_API flag alone.
     */
    Class<?> findAdapterClass(int paltId) {
        return findAdapterClass(paltId, false);
    }

    Class<?> findAdapterClass(int paltId, boolean isVideoInters) {
        // Ids above 10000 are reduced by integer division, so 52107 becomes 521 before matching.
        if(paltId > 10000){
            paltId = paltId/ 100;
        }
        if (adapters == null){
            return null;
        }
        for (Class<?> c : adapters) {
            Field[] fs = c.getDeclaredFields();
            // A class with no declared fields ends the whole search with null instead of moving on
            // to the next class.
            if (fs == null || fs.length < 1) {
                return null;
            } else {
                // 激励视频
                if(isVideoInters){
                    if(isApiVideoIntersPlatId(paltId)){//当前是API视频平台返回 包含 IS_DBT_API(api标识) IS_VIDEO_INTERS(视频标识)
                        if(hasFieldFlag(fs,DBT_API_FLAG) && hasFieldFlag(fs,VIDEO_INTERS_FLAG)){
                            return c;
                        }else{
                            continue;
                        }
                    }else if(isApiPlatId(paltId)){//当前是API平台返回  所有平台
                        if(hasFieldFlag(fs,DBT_API_FLAG) && !hasFieldFlag(fs,VIDEO_INTERS_FLAG)){
                            return c;
                        }else{
                            continue;
                        }
                    }else{//返回正常的平台
                        if(isAdplatID(fs, paltId)){
                            return c;
                        }else{
                            continue;
                        }
                    }
                } else {
                    // An API id takes the first class whose IS_DBT_API flag is true, even before a
                    // later class with a matching ADPLAT_ID field.
                    if ( isApiPlatId(paltId) && hasFieldFlag(fs,DBT_API_FLAG) ) {
                        return c;
                    }
                    if (isAdplatID(fs, paltId)) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the static int fields ADPLAT_ID to ADPLAT_ID4 with getInt(null); a field that is not
     * static or not int-readable throws, which is printed and skipped.
     */
    private boolean isAdplatID(Field[] fs,int paltId) {
        for (Field field : fs) {
            field.setAccessible(true);
            if ("ADPLAT_ID".equals(field.getName())||"ADPLAT_ID2".equals(field.getName())||"ADPLAT_ID3".equals(field.getName())||"ADPLAT_ID4".equals(field.getName())){
                try {
                    if (paltId == field.getInt(null)){
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * True only when a field with that name reads true as a static boolean; a missing or
     * unreadable field counts as false.
     */
    private boolean hasFieldFlag(Field[] fs,String flagName) {
        for(Field field : fs) {
            field.setAccessible(true);
            // 有API标识
            if(TextUtils.equals(flagName , field.getName())) {
                try {
                    if(field.getBoolean(null)){
                        return  true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Membership comes from AdPlatIds returning a non-null entry for the id.
     */
    public boolean isApiVideoIntersPlatId(int platId) {
        return AdPlatIds.getDbtVideoIntersApiIds(platId) == null ? false : true;
    }

    private boolean isApiPlatId(int platId){
        return AdPlatIds.getDbtApiIds(platId) == null ? false : true;
    }


    /**
     * Each call shuts down any previous scheduler, which interrupts its work, and starts a new
     * task from the full config list. A null config returns silently without notifying failure.
     */
    public void startRequestAd(int requestCount){
        if (adapters == null || adapters.size() == 0) {
            AdLogger.LogDByDebug("无适配器");
            this.notifyReceiveAdFailed("无适配器");
            return;
        }
        if (config == null) {
            return;
        }
        if(scheduler != null){
            scheduler.shutdownNow();
            scheduler = null;
        }
        scheduler = Executors.newScheduledThreadPool(1);
        if(rotationTask != null){
            rotationTask = null;
        }
        rotationTask = new RotationTask();
        rotationTask.setReqCount(requestCount);
        scheduler.execute(rotationTask);
    }

    // 判断当前是否是高内存的Banner平台
    private boolean isHighMemory(AdAdapter adapter){
        // Only applies when high-memory skipping was turned on and the adapter is a BannerAdapter.
        if(isHighMemorySDK && adapter != null && adapter instanceof BannerAdapter){
           return ((BannerAdapter) adapter).isHighMemoryBanner();
        }
        return false;
    }
    /**
     * 判断当前平台间隔时间是否允许请求
     * @param adPlatConfig ：当前的平台配置
     * @return 是否允许请求
     */
    public boolean canReqInter(AdCallback adPlatConfig){
        // reqInter is in seconds, and values below 1 allow every request. Example: reqInter 5 with
        // the last request at 1000 ms refuses at 5500 ms (offset 4500 ≤ 5000) and allows at 6001
        // ms. The stored time moves only when a request is allowed, and the first request per
        // platId is always allowed.
        int platId = adPlatConfig.platId;
        double reqInter =adPlatConfig.reqInter;//间隔请求时间
        long currentTime = System.currentTimeMillis();
        if(reqInter<1){
            mReqTime.put(platId, currentTime);
            return true;
        }
        if(mReqTime.containsKey(platId)){
            long preTime = mReqTime.get(platId);
            long offsetTime = currentTime - preTime;
            AdLogger.LogDByDebug("canReqInter reqInter : " + reqInter);
            if(offsetTime > (1000.0 * reqInter)){
                mReqTime.put(platId, currentTime);
                return true;
            }else{
                return false;
            }
        }else{
            mReqTime.put(platId,System.currentTimeMillis());
            return true;
        }
    }

    /**
     * Banner: 请求成功后 添加下次刷新任务
     */
    private void setRequestRefreshAd(AdAdapter adapter){
        // Only banner adapters reschedule; other zone types stop after one success.
        if(null != adapter && adapter instanceof BannerAdapter ){
            int refreshTime = getRefreshTime(adapter);
            AdLogger.LogDByDebug("setRequestRefreshAd refreshtime ： " + refreshTime);
            requestRefreshAd(refreshTime);
        }
    }

    /**
     * setDefault reloads the configs and resets attemptCount before the same task is scheduled, so
     * the refresh starts a full rotation with a new timeout clock; nothing happens once the
     * scheduler is shut down.
     */
    private void requestRefreshAd(int refreshTime) {
        if (scheduler != null && !scheduler.isShutdown()) {
            if (rotationTask != null) {
                rotationTask.setDefault();
                scheduler.schedule(rotationTask, refreshTime, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * @return int 返回刷新时间
     */
    private int getRefreshTime(AdAdapter adapter) {
        return ((BannerAdapter)adapter).getBannerRefreshTime();
    }

    /**
     *  Banner: 请求失败时 记录失败刷新时间
     */
    private void setRequestFailAdTime(AdAdapter adapter){
        if(null != adapter && adapter instanceof BannerAdapter) {
            bannerFailRefreshTime = ((BannerAdapter) adapter).getBannerFailTime();
            AdLogger.LogDByDebug("setRequestFailAdTime bannerFailRefreshTime ： " + bannerFailRefreshTime);
        }
    }

    /**
     * Last fail refresh time reported by a banner adapter, used in milliseconds; it is kept across
     * rotations and only replaced by later failures.
     */
    private int bannerFailRefreshTime;
    private void setRequestFailAd(int refreshTime) {
        // The larger of the two wins, for example a stored 30000 against a config of 20000 delays
        // by 30000 ms.
        refreshTime = bannerFailRefreshTime > refreshTime ? bannerFailRefreshTime : refreshTime;
        requestRefreshAd(refreshTime);
    }

    /**
     * Falls back to an empty string so the report methods still send just their upType suffix when
     * no config is set.
     */
    private String getParam(int adType) {
        if (config == null) {
            return "";
        }
        return AdsRequestParams.getInstance().getParam(config.adzType,adType,config.adzId);
    }

    /**
     * Each report method appends its own upType code to the zone parameters: 7 here, 9 for
     * rotation failure, 11 for total timeout, 8, 5 and 6 below.
     */
    public void reportRotaRequestAd() {
        String param = getParam(0) + "&upType=7";
        AdsRequestParams.getInstance().reportSever(param);
    }

    public void reportRotaRequestAdFail(){
        String param = getParam(0) + "&upType=9";
        AdsRequestParams.getInstance().reportSever(param);
    }

    public void reportReqOutAdFail() {
        String param = getParam(0) + "&upType=11";
        AdsRequestParams.getInstance().reportSever(param);
    }

    public void reportlLastAdShow(){
        String param = getParam(0) + "&upType=8";
        AdsRequestParams.getInstance().reportSever(param);
    }

    /****
     * 游戏位 5 平台请求
     */
    public void reportPlatformRequest() {
        String param = getParam(0) + "&upType=5";
        AdLogger.LogDByDebug("DAUBaseController 游戏位请求 5 param : " + param);
        AdsRequestParams.getInstance().reportSever(param);
    }

    /****
     * 游戏位 6 平台返回成功
     */
    public void reportPlatformBack() {
        String param = getParam(0) + "&upType=6";
        AdLogger.LogDByDebug("DAUBaseController 游戏位成功 6 param : " + param);
        AdsRequestParams.getInstance().reportSever(param);
    }

     /**
      * One instance is run again and again on the scheduler, so its list and counters carry over
      * between attempts; adPlatConfigs shrinks by one entry per attempt until setDefault refills
      * it.
      */
     class RotationTask implements Runnable {
        List<AdCallback> adPlatConfigs;
        int reqOutTimeMs;
        int skipOutTimeMs;
        int attemptCount = 0;
        long startTimeMs = -1;
        private int reqCount;

        public RotationTask() {
            setDefault();
        }

        private void setDefault() {
            // The list is copied so removals during rotation leave config.adPlatDistribConfigs
            // intact for the next refresh, and the synchronized wrapper guards access shared by
            // the scheduler thread and adapter callbacks.
            adPlatConfigs = Collections.synchronizedList(new ArrayList<AdCallback>(config.adPlatDistribConfigs));
            // Config times are seconds. If the per-platform timeout exceeds the total, both fall
            // back to 9000 ms and 3000 ms.
            reqOutTimeMs = new Double(config.reqOutTime * 1000).intValue();//总请求超时时间
            skipOutTimeMs = new Double(config.skipOutTime * 1000).intValue();//单个平台请求超时时间
            if(skipOutTimeMs > reqOutTimeMs) {
                AdLogger.LogDByDebug("服务器配置异常");
                reqOutTimeMs = 9000;
                skipOutTimeMs = 3000;
            }
            // A zero attemptCount makes the next run restart the total timeout clock.
            attemptCount = 0;
        }

        public void setReqCount(int reqCount) {
            this.reqCount = reqCount;
        }

        @Override
        public void run() {
            // The clock starts only at the first counted attempt; skips before any handle call
            // reset it again on the next run.
            if (attemptCount == 0) {
                startTimeMs = System.currentTimeMillis();
            }
            boolean dbt_local = false;
            long poorTime = System.currentTimeMillis() - startTimeMs;
            // Past the total timeout, selection switches to the platform 521 lookup, and the
            // timeout is reported on every such run.
            if (poorTime > reqOutTimeMs) {
                dbt_local = true;
            }
            if (dbt_local) {//请求超时时上传
                reportReqOutAdFail();
            }
            // This removes the chosen config from adPlatConfigs, so every retry below moves on to
            // a different entry.
            AdPlatAdapter rotaPlatAdapter = rotateAdapter(adPlatConfigs, dbt_local);
            if (rotaPlatAdapter == null) {
                AdLogger.LogDByDebug("无适配器, 跳出循环");
                // Interstitial zones skip the 7/9 reports. Banner zones schedule a retry after
                // banRefreshTime seconds, or after bannerFailRefreshTime if that is longer.
                if (config.adzType != ConfigLoader.ADS_TYPE_INTERS) {
                    reportRotaRequestAd();
                    reportRotaRequestAdFail();
                }
                notifyReceiveAdFailed("No Ad Loaded 请求超时");
                AdLogger.LogDByDebug("无适配器, 跳出循环 config.adzType : " + config.adzType);
                if(config.adzType == ConfigLoader.ADS_TYPE_BANNER) {
                    int refreshTime = new Double(((BannerConfig) config).banRefreshTime * 1000).intValue();
                    AdLogger.LogDByDebug("run refreshTime : " + refreshTime);
                    setRequestFailAd(refreshTime);
                }
                return;
            }


            // Each recursive run picks the next config because the refused one is already removed,
            // so recursion depth is bounded by the list size and attemptCount is not increased for
            // skips.
            if (!AdRotationController.this.canReqInter(rotaPlatAdapter.adPlatConfig)){
                AdLogger.LogDByDebug("请求间隔不足，轮转到次优先级广告");
                run();
                return;
            }

            // AdNumManager decides whether this platform has hit its request, fill, show or click
            // caps for this zone type.
            if (!AdNumManager.getInstance().canReqMaxNum(rotaPlatAdapter.adPlatConfig, config.adzType)){
                AdLogger.LogDByDebug("请求or返回or展示or点击，超过上线，轮转到次优先级广告");
                run();
                return;
            }
            AdAdapter platAdapter = newDAUAdsdapter(rotaPlatAdapter.adapterClass, rotaPlatAdapter.adPlatConfig);
            // Each platform gets skipOutTimeMs, while the total budget is checked only at the
            // start of each run.
            platAdapter.setReqOutTime(skipOutTimeMs);
            attemptCount++;
            AdLogger.LogDByDebug(String.format("开始查询第%s次", attemptCount));
            // The skip happens after attemptCount was increased, so a skipped high-memory platform
            // still counts as an attempt.
            if(isHighMemory(platAdapter)){
                AdLogger.LogDByDebug("该平台请求消耗cpu导致游戏卡顿，跳过此平台，轮转到次优先级广告");
                run();
                return;
            }

            setReqListener(rotaPlatAdapter, platAdapter);

            // handle returning false tries the next config straight away on this thread. On
            // success, platforms with a timesLimit other than "0,0,0,0" count a request under a
            // key like "1_521_0"; callbacks use suffix 1 for fill, 2 for show and 3 for click.
            if (platAdapter.handle(reqCount)) {
                if (rotaPlatAdapter.adPlatConfig.timesLimit != null && !TextUtils.equals(rotaPlatAdapter.adPlatConfig.timesLimit,"0,0,0,0")) {
                    AdNumManager.getInstance().setNumCount(config.adzType +"_"+ rotaPlatAdapter.adPlatConfig.platId +"_"+0);
                }
            } else {
                AdLogger.LogDByDebug("高优先级启动失败，轮转到次优先级广告");
                run();
            }
        }

        /**
         * The listener keeps the config and adapter for this attempt; callbacks may arrive after
         * later attempts have begun and still read the shared config and scheduler.
         */
        private void setReqListener(final AdPlatAdapter adPlatAdpaterConfig, final AdAdapter platAdapter) {
            platAdapter.setReaAdListener(new AdAdapter.AdStateListener() {
                @Override
                public void ReqCallBack(Boolean isSuccess) {
                    if (isSuccess) {
                        if ( config.adzType != ConfigLoader.ADS_TYPE_INTERS) {
                            reportRotaRequestAd();
                        }
                        if (adPlatAdpaterConfig.adPlatConfig.timesLimit != null && !TextUtils.equals(adPlatAdpaterConfig.adPlatConfig.timesLimit,"0,0,0,0")) {
                            AdNumManager.getInstance().setNumCount(config.adzType +"_"+ adPlatAdpaterConfig.adPlatConfig.platId +"_"+1);
                        }
                        // Banner广告 每一个请求成功广告 都会添加一次下次刷新任务
                        setRequestRefreshAd(platAdapter);
                    } else {
                        //banner 请求失败 刷新
                        setRequestFailAdTime(platAdapter);
                        // With no configs left the rotation ends with reports, a failure notice
                        // and, for banners, a delayed full retry.
                        if (adPlatConfigs.size() == 0) {
                            if (adPlatConfigs.size() == 0) {
                                AdLogger.LogDByDebug("适配器全部轮转完，退出轮转");
                            } else {
                                AdLogger.LogDByDebug("总时长超时，退出轮转");
                            }
                            if ( config.adzType != ConfigLoader.ADS_TYPE_INTERS) {
                                reportRotaRequestAd();
                                reportRotaRequestAdFail();
                            }
                            notifyReceiveAdFailed("No Ad Loaded 请求超时");
                            if (config.adzType == ConfigLoader.ADS_TYPE_BANNER) {
                                int refreshTime = new Double(((BannerConfig) config).banRefreshTime * 1000).intValue();
                                AdLogger.LogDByDebug("else refreshTime : " + refreshTime);
                                setRequestFailAd(refreshTime);
                            }
                        } else {
                            AdLogger.LogDByDebug("高优先级请求失败或者超时，轮转到次优先级广告");
                            // Otherwise the same task goes back on the scheduler and continues
                            // with the remaining configs and the original start time; a shut-down
                            // scheduler drops it.
                            if (scheduler != null && !scheduler.isShutdown() && rotationTask != null) {
                                scheduler.execute(rotationTask);
                            }
                        }
                    }
                }
                @Override
                public void ShowCallBack() {
                    if (adPlatAdpaterConfig.adPlatConfig.timesLimit != null && !TextUtils.equals(adPlatAdpaterConfig.adPlatConfig.timesLimit,"0,0,0,0")) {
                        AdNumManager.getInstance().setNumCount(config.adzType +"_"+ adPlatAdpaterConfig.adPlatConfig.platId +"_"+2);
                    }
                }
                @Override
                public void ClickCallBack(){
                    if (adPlatAdpaterConfig.adPlatConfig.timesLimit != null && !TextUtils.equals(adPlatAdpaterConfig.adPlatConfig.timesLimit,"0,0,0,0")) {
                        AdNumManager.getInstance().setNumCount(config.adzType +"_"+ adPlatAdpaterConfig.adPlatConfig.platId +"_"+3);
                    }
                }
            });
        }
    }


    /**
     * Pairs a resolved adapter class with the config entry it was found for, as returned by
     * rotateAdapter.
     */
    class AdPlatAdapter {
        Class<?> adapterClass;
        AdCallback adPlatConfig;

        public Class<?> getAdpaterClass() {
            return adapterClass;
        }

        public void setAdpaterClass(Class<?> adpaterClass) {
            this.adapterClass = adpaterClass;
        }

        public AdCallback getAdPlatConfig() {
            return adPlatConfig;
        }

        public void setAdPlatConfig(AdCallback adPlatConfig) {
            this.adPlatConfig = adPlatConfig;
        }

        public AdPlatAdapter(Class<?> adapterClass,AdCallback adPlatConfig) {
            super();
            this.adapterClass = adapterClass;
            this.adPlatConfig = adPlatConfig;
        }
    }

}
