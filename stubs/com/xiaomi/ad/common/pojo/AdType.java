/* Stand-in for Xiaomi's Mimo ad SDK (not served by any registry): the ad kinds the adapters ask for. */
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_BANNER,
    AD_STANDARD_NEWSFEED,
    AD_REWARDED_VIDEO
}
