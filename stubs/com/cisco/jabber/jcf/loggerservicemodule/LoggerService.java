// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.loggerservicemodule;

/**
 * The framework's log. It writes every line at once and buffers nothing, so a flush always
 * succeeds; it counts the flushes asked for.
 */
public class LoggerService {
    private int flushCount;

    public LoggerService() {
    }

    public synchronized void synchronousFlushBufferIfAllowed() {
        flushCount++;
    }

    public void flushBuffer(FlushResultCallback callback) {
        synchronousFlushBufferIfAllowed();
        if (callback != null) {
            callback.OnFlushCompleted(true);
        }
    }

    public synchronized int getFlushCount() {
        return flushCount;
    }
}
