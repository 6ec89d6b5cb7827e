/*
 * Picks which icon ad of a slot to show, honouring a minimum interval between rotations and
 * favouring the ad shown least today. refreshLastShowTime loads the slot's last show time from
 * shared preferences and, once a new local day has begun, clears it and resets every ad's day
 * count. nextAd reads the lastShowTime field that this loads. nextAd records a new show only when
 * the interval has passed; inside the interval, type 0 keeps returning the previous ad.
 */
package com.weltaria.game.iconad;

import android.content.Context;

import com.weltaria.common.UserApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AdSlot {
    /**
     * Epoch seconds of the last rotation, held as an int; 0 means there has been none since the
     * last day change.
     */
    private int lastShowTime;
    public String slotId;
    public int priority;
    public int minInterval;
    public List<AdItem> adList;

    public AdSlot(String slotId, int priority, int minInterval, List<AdItem> adList) {
        this.slotId = slotId;
        this.priority = priority;
        this.minInterval = minInterval;
        this.adList = adList;
    }

    public void refreshLastShowTime(Context ctx){
        String keyPrefix = "dbt_icon_ads_" + slotId;
        lastShowTime = UserApp.curApp().getSharePrefParamIntValue(keyPrefix + "_last_show_time", 0);
        int currentTime = (int) (new Date().getTime() / 1000);
        // Adding the zone's raw offset makes day numbers change at local midnight; e.g. UTC+8
        // gives 28800 seconds. Daylight saving is not included in getRawOffset.
        int dayOffset = TimeZone.getDefault().getRawOffset() / 1000;
        // Whole local days between now and the last show. With lastShowTime at 0 this is the
        // number of days since the epoch, so a slot with no stored time always takes the new-day
        // path.
        int intervalTime = (currentTime + dayOffset) / 60 / 60 / 24 - (lastShowTime + dayOffset) / 60 / 60 / 24;
        if (intervalTime >= 1) {
            log("跨天");
            lastShowTime = 0;
            UserApp.curApp().setSharePrefParamIntValue(keyPrefix + "_last_show_time", lastShowTime);
            if (adList != null && adList.size() > 0) {
                for (AdItem item : adList) {
                    item.resetDayCount();
                }
            }
        }
        log(String.format(Locale.ENGLISH,"更新广告信息,上一次展示时间：%d,  间隔天数:%d", lastShowTime, intervalTime));
    }

    private AdItem currentAd;//目前应该展示哪个广告位

    public AdItem nextAd(int type){
        log("开始获取将要展示的广告");

        int currentTime = (int) (new Date().getTime() / 1000);
        log("时间间隔限制, 最小间隔时间:"+minInterval+",当前间隔时间:"+(currentTime - lastShowTime));
        // Once the interval has passed, the showable ad with the lowest day count is chosen.
        // Because the comparison is strict, ties go to the earliest ad in list order.
        if(currentTime - lastShowTime >= minInterval){
            if(adList != null && adList.size() > 0){
                log("广告每天展示次数升序排序结束【前前前】的广告列表,取最小值的第一个");
                for(AdItem item : adList) log(item.toString()+"当天展示次数:"+item.getDayCount()+",总展示次数:"+item.getTotalCount());

                // 999 acts as a sentinel, so an ad already shown 999 or more times today is never
                // picked here.
                int min = 999;
                int pos = -1;
                for(int i=0; i<adList.size(); i++){
                    AdItem item = adList.get(i);
                    int dayCount = item.getDayCount();
                    if(dayCount < min && item.canShow(type)){
                        min = dayCount;
                        pos = i;
                    }
                }

                if (pos != -1 && pos < adList.size() && min != 999) {//指定的广告位索引是有效的才发送广告
                    AdItem adItem = adList.get(pos);
                    // A show counts against both limits at once and restarts the interval from
                    // now; the time is persisted under the slot's key.
                    adItem.incrementDayCount();
                    adItem.incrementTotal();
                    lastShowTime = currentTime;//更新最后一次展示时间
                    String keyPrefix = "dbt_icon_ads_" + slotId;
                    UserApp.curApp().setSharePrefParamIntValue(keyPrefix + "_last_show_time", lastShowTime);

                    this.currentAd = adItem;
                    log(adItem.toString()+"即将展示");
                    return adItem;
                }
                return null;
            }
        }else {
            // Inside the interval only type 0 returns an ad; any other type gets null.
            if(type==0) {
                log("间隔时间未到，不轮转，继续展示上次展示的广告");
                if (this.currentAd != null) {
                    log(this.currentAd.toString() + "即将展示");
                    return this.currentAd;
                }
                log("广告每天展示次数升序排序结束【前前前】的广告列表,取最大值的最后一个");
                for (AdItem item : adList) {
                    log(item.toString() + "当天展示次数:" + item.getDayCount() + ",总展示次数:" + item.getTotalCount());
                }
                // With no previous ad in memory, the showable ad with the highest day count above
                // 0 is picked, without incrementing any count. The scan runs from the end, so ties
                // go to the later ad.
                int max = 0;
                int pos = -1;
                for (int i = adList.size() - 1; i >= 0; i--) {
                    AdItem item = adList.get(i);
                    int dayCount = item.getDayCount();
                    if (dayCount > 0 && dayCount > max && item.canShow(type)) {
                        max = dayCount;
                        pos = i;
                    }
                }
                if (pos != -1 && pos < adList.size() && max != 0) {//指定的广告位索引是有效的才发送广告
                    AdItem adItem = adList.get(pos);
                    this.currentAd = adItem;
                    log(adItem.toString() + "即将展示");
                    return adItem;
                }
                return null;
            }
        }
        return null;
    }

    private final void log(String msg){
        UserApp.LogD("DBT-IconAdsView", slotId + "位置, " + msg);
    }

}
