/*
 * Times named spans with the elapsed-realtime clock: startTrace records the start, and stopTrace
 * removes it and logs the elapsed milliseconds. Starting a name again restarts it, and stopping an
 * unknown name does nothing.
 */
package com.weltaria.common.managers;

import android.os.SystemClock;

import com.ads.utils.AdLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirePerformanceManager {
    private final Map<String, Long> traces = new ConcurrentHashMap<>();

    public void startTrace(String name) {
        traces.put(name, SystemClock.elapsedRealtime());
    }

    public void stopTrace(String name) {
        Long start = traces.remove(name);
        if (start != null) {
            AdLogger.LogD("trace " + name + " : " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
