/*
 * Keeps per-day counters and today's play time in a private SharedPreferences file, which is reset
 * whenever the stored day differs from today's date. The singleton needs initUtil before any
 * counter or play-time call, because numSp is used without a check. resume and pause bracket a
 * play session, whose whole seconds are added to the stored play time and to the online time
 * agent. canReqMaxNum compares a platform's timesLimit against the stored counters.
 */
package com.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ads.config.AdCallback;
import com.weltaria.common.onlinetime.DBTOnlineTimeAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Per-day counters "adzType_platId_kind" (kind 0 request, 1 fill, 2 show, 3 click) and play time.
 */
public class AdNumManager {
    private static final String SP_NAME = "ads_num";
    private static final String KEY_DAY = "day";
    private static final String KEY_PLAY_TIME = "play_time";

    private static volatile AdNumManager instance;
    private SharedPreferences numSp;
    /**
     * -1 means no session is open, and pause then does nothing.
     */
    private long resumeTime = -1;

    public static AdNumManager getInstance() {
        if (instance == null) {
            synchronized (AdNumManager.class) {
                if (instance == null) {
                    instance = new AdNumManager();
                }
            }
        }
        return instance;
    }

    public void initUtil(Context context) {
        numSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void resume() {
        resumeTime = SystemClock.elapsedRealtime();
    }

    public synchronized void pause() {
        if (resumeTime < 0) {
            return;
        }
        // Counts whole seconds only, so 2500 ms adds 2 and the remaining 500 ms are lost.
        int seconds = (int) ((SystemClock.elapsedRealtime() - resumeTime) / 1000);
        resumeTime = -1;
        checkDay();
        numSp.edit().putInt(KEY_PLAY_TIME, numSp.getInt(KEY_PLAY_TIME, 0) + seconds).apply();
        DBTOnlineTimeAgent.instance().addLiveTime(seconds);
    }

    public void clear() {
        // Flushes the open session; the next getInstance then builds a fresh manager, which needs
        // initUtil again.
        pause();
        instance = null;
    }

    /** seconds played today */
    public synchronized int getSavePlayTime() {
        checkDay();
        return numSp.getInt(KEY_PLAY_TIME, 0);
    }

    public synchronized void setNumCount(String key) {
        checkDay();
        numSp.edit().putInt(key, numSp.getInt(key, 0) + 1).apply();
    }

    public synchronized int getNumCount(String key) {
        checkDay();
        return numSp.getInt(key, 0);
    }

    public boolean canReqMaxNum(AdCallback adPlatConfig, int adzType) {
        if (TextUtils.isEmpty(adPlatConfig.timesLimit)) {
            return true;
        }
        String[] limits = adPlatConfig.timesLimit.split(",");
        // At most four kinds are checked, extra entries are ignored, and a non-numeric entry skips
        // only its own kind.
        for (int kind = 0; kind < limits.length && kind < 4; kind++) {
            int limit;
            try {
                limit = Integer.parseInt(limits[kind].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            int count = getNumCount(adzType + "_" + adPlatConfig.platId + "_" + kind);
            // With timesLimit "10,0,5" for platId 7 in adzType 2, key 2_7_2 at 5 shows blocks
            // requests, while kind 1 with limit 0 never does.
            if (limit > 0 && count >= limit) {
                AdLogger.LogDByDebug("canReqMaxNum platId " + adPlatConfig.platId + " kind " + kind + " count " + count + " >= " + limit);
                return false;
            }
        }
        return true;
    }

    private void checkDay() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(numSp.getString(KEY_DAY, null))) {
            // A new day wipes every key, counters and play time alike, then stores the new day;
            // the date follows the device's default time zone.
            numSp.edit().clear().putString(KEY_DAY, today).apply();
        }
    }
}
