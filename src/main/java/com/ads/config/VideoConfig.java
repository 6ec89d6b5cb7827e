/*
 * Video zone settings, which add a close button flag.
 */
package com.ads.config;

public class VideoConfig extends AdZoneConfig {
    public int closeBtn;
}
