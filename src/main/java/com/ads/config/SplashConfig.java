/*
 * Splash zone settings: a skip button flag and a maximum show time.
 */
package com.ads.config;

public class SplashConfig extends AdZoneConfig {
    public int skipBtn;
    public double showMaxTime;
}
