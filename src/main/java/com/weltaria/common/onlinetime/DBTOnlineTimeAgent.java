/*
 * Adds up play time as a decimal string in the UserApp preferences, and a missing value counts as
 * 0. addLiveTime is synchronized, so concurrent additions on this singleton are not lost.
 */
package com.weltaria.common.onlinetime;

import com.weltaria.common.UserApp;

/**
 * The seconds the game has been played since it was installed.
 */
public class DBTOnlineTimeAgent {
    private static final String KEY_LIVE_TIME = "live_time";
    private static final DBTOnlineTimeAgent instance = new DBTOnlineTimeAgent();

    public static DBTOnlineTimeAgent instance() {
        return instance;
    }

    public String getLiveTimeSp() {
        return UserApp.curApp().getSharePrefParamValue(KEY_LIVE_TIME, "0");
    }

    public synchronized void addLiveTime(int seconds) {
        // For example, a stored "120" plus 30 saves "150". Integer.parseInt throws on a
        // non-numeric stored value.
        int total = Integer.parseInt(getLiveTimeSp()) + seconds;
        UserApp.curApp().setSharePrefParamValue(KEY_LIVE_TIME, String.valueOf(total));
    }
}
