/*
 * Banner zone settings: a close button flag plus refresh and close-hide times in seconds.
 */
package com.ads.config;

public class BannerConfig extends AdZoneConfig {
    public int closeBtn;
    public double banRefreshTime;
    public double banCloseTime;
}
