/*
 * Interstitial zone settings, which add a home flag and a countdown.
 */
package com.ads.config;

public class InterstitialConfig extends AdZoneConfig {
    public int homeinters;
    public double countDown;
}
