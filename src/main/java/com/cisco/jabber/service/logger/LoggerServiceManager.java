/*
 * Eager singleton that passes flush requests on to the logger service, which it looks up through
 * SFHelper again on every call; one form blocks and returns nothing, the other reports through a
 * callback.
 */
package com.cisco.jabber.service.logger;

import com.cisco.jabber.jcf.loggerservicemodule.FlushResultCallback;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

/**
 * Asks the framework's logger to write out the log lines it still buffers, before a problem
 * report or a log export collects the log files.
 */
public final class LoggerServiceManager {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final LoggerServiceManager INSTANCE = new LoggerServiceManager();

    private LoggerServiceManager() {
    }

    public static LoggerServiceManager getInstance() {
        return INSTANCE;
    }

    /** Flushes and returns once the buffered lines are written. */
    public void flushLogs() {
        // Unlike the callback form, the caller gets no result back.
        SFHelper.getLoggerService().synchronousFlushBufferIfAllowed();
    }

    /** Flushes; the callback is told whether it worked. */
    public void flushLogs(FlushResultCallback callback) {
        SFHelper.getLoggerService().flushBuffer(callback);
    }

    /** Same as flushLogs(callback). */
    public void requestFlush(FlushResultCallback callback) {
        flushLogs(callback);
    }
}
