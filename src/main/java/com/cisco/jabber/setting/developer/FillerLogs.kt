/*
 * Runs a single loop from 1 to 1000 that logs each index with the total under the JABBER module,
 * then asks the logger service to flush, so every line has reached the logging service before it
 * returns.
 */
package com.cisco.jabber.setting.developer

import com.cisco.jabber.service.logger.LoggerServiceManager
import com.cisco.jabber.utils.Logger

private const val FILLER_LINE_COUNT = 1000

/**
 * Writes a block of numbered filler lines to the log and flushes it, to fill the log files when
 * testing log rotation and report size. Returns true when done.
 */
fun writeFillerLogs(): Boolean {
    for (i in 1..FILLER_LINE_COUNT) {
        Logger.info(Logger.LoggerModule.JABBER, "FillerLogs", "writeFillerLogs",
                "Filler log line %d of %d", i, FILLER_LINE_COUNT)
    }
    LoggerServiceManager.getInstance().flushLogs()
    // There is no failure path, so the result is always true.
    return true
}
