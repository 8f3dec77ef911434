/*
 * Singleton that measures wall-clock milliseconds between start and stop calls for each string tag
 * and logs each result under the timing module.
 */
package com.cisco.jabber.utils;

import java.util.HashMap;
import java.util.Map;

public final class ElapsedTimer {
    private static ElapsedTimer instance = new ElapsedTimer();
    private final Map<String, Long> startTimes = new HashMap<>();

    private ElapsedTimer() {
    }

    public static ElapsedTimer getInstance() {
        return instance;
    }

    public void reset() {
        startTimes.clear();
    }

    /**
     * Removing the tag means each start is matched by one stop; an unknown or already stopped tag
     * is logged and returns 0.
     */
    public long stop(String tag, String message) {
        long elapsed = 0;
        if (startTimes.containsKey(tag)) {
            elapsed = System.currentTimeMillis() - startTimes.remove(tag);
            Logger.debug(Logger.LoggerModule.TIME, this, "", "%s - %s : %d", tag, message, elapsed);
        } else {
            Logger.debug(Logger.LoggerModule.TIME, this, "", "Unknow tag-%s", tag);
        }
        return elapsed;
    }

    public void start(String tag) {
        // Starting a tag that is already running overwrites its earlier start time.
        startTimes.put(tag, System.currentTimeMillis());
    }
}
