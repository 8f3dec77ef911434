// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.loggerservicemodule;

/**
 * The framework's log. It writes every line at once and buffers nothing, so there is never anything
 * left to flush and a flush always succeeds.
 */
public class LoggerService {
    public LoggerService() {
    }

    public void synchronousFlushBufferIfAllowed() {
    }

    public void flushBuffer(FlushResultCallback callback) {
        synchronousFlushBufferIfAllowed();
        if (callback != null) {
            callback.OnFlushCompleted(true);
        }
    }
}
