/*
 * Common fields of an ad zone as loaded from config: its codes, timing values and the platforms
 * that serve it.
 */
package com.ads.config;

import gson.config.bean.local.VirIds;

import java.util.List;

public class AdZoneConfig {
    public int adzType;
    public String adzCode;
    public String adzId;
    public int adzUnionType;
    public String adzUnionIdVals;
    public String adzRefreshVer;
    public String adSize;
    public String acceptType;
    public double skipOutTime;
    public double reqOutTime;
    public double spaceTime;
    public double delayTime;
    public double dayDelayTime;
    public List<VirIds> admobPlatVirIds;
    /**
     * Each entry describes one platform of this zone.
     */
    public List<AdCallback> adPlatDistribConfigs;
}
