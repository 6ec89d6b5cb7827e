/*
 * Native zone settings, with no fields beyond the common zone ones.
 */
package com.ads.config;

public class NativeAdConfig extends AdZoneConfig {
}
