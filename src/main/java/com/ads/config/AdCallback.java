package com.ads.config;

import gson.config.bean.local.VirIds;

import java.util.List;

/**
 * One platform of an ad zone.
 */
public class AdCallback {
    public int platId;
    /** "appId,placementId" */
    public String adIdVals;
    public int priority;
    public double percent;
    public double reqInter;
    /**
     * Seconds. Above 0 it overrides the zone's banRefreshTime.
     */
    public double banShowTime;
    /** "request,fill,show,click" per day, 0 = no cap */
    public String timesLimit;
    public int clsbtnPosition;
    public int clsbtnSize;
    public int ensure;
    public int maxReqFailTimes;
    public int retryTimes;
    public List<VirIds> admobPlatVirIds;
}
