/*
 * Keeps three close timestamps in a process-wide singleton: a general one, one for interstitial
 * ads and one for native ads. Each can-show check answers true once 60 seconds have passed since
 * its own timestamp. The timestamps start at 0, so every check passes until a close time is set.
 */
package com.ixlebex.ad;

/**
 * After an ad is closed, the same kind of ad is not requested again for 60 seconds.
 */
public class AdCloseTimer {
    private static final long CLOSE_GATE_TIME = 60 * 1000;

    private static volatile AdCloseTimer instance;
    private long closeTime;
    private long interAdCloseTime;
    private long nativeAdCloseTime;

    public static AdCloseTimer getInstance() {
        if (instance == null) {
            synchronized (AdCloseTimer.class) {
                if (instance == null) {
                    instance = new AdCloseTimer();
                }
            }
        }
        return instance;
    }

    /**
     * Example: closed at 1,000,000 ms, the gate stays shut until 1,060,000 ms. A close time in the
     * future keeps it shut longer.
     */
    private static boolean gateOpen(long closedAt) {
        return System.currentTimeMillis() - closedAt >= CLOSE_GATE_TIME;
    }

    public void setCloseTime(long time) {
        closeTime = time;
    }

    public boolean canShowAd() {
        return gateOpen(closeTime);
    }

    public void setInterAdCloseTime(long time) {
        interAdCloseTime = time;
    }

    public boolean canShowInterAd() {
        return gateOpen(interAdCloseTime);
    }

    public void setNativeAdCloseTime(long time) {
        nativeAdCloseTime = time;
    }

    public boolean canShowNativeAd() {
        return gateOpen(nativeAdCloseTime);
    }
}
