/*
 * Dumps the logcat buffer once and streams it into logcat.txt in LogCollector's log folder.
 * listLogFiles picks the file up there for the next report or export.
 */
package com.cisco.jabber.system.prt;

import com.cisco.jabber.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies this process's logcat into the log folder, so the next report or export carries it.
 */
public final class LogcatSaver {
    static final String LOGCAT_FILE_NAME = "logcat.txt";

    private static LogcatSaver instance;

    private LogcatSaver() {
    }

    public static synchronized LogcatSaver getInstance() {
        if (instance == null) {
            instance = new LogcatSaver();
        }
        return instance;
    }

    /**
     * Runs "logcat -d" (dump and exit) and writes its output to logcat.txt in the log folder,
     * replacing the previous copy. Returns false when logcat cannot be run or the file cannot be
     * written.
     */
    public boolean saveLogcatToInternal() {
        File target = new File(LogCollector.getInstance().getLogDir(), LOGCAT_FILE_NAME);
        Process process = null;
        try {
            // threadtime prefixes each line with date, time, process and thread ids; merging
            // stderr puts logcat's own error messages into the file too.
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime")
                    .redirectErrorStream(true)
                    .start();
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Success means the output was copied to its end; the process's exit status is not
            // read.
            return true;
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, LogcatSaver.class, "saveLogcatToInternal",
                    "cannot save logcat: %s", e.getMessage());
            return false;
        } finally {
            if (process != null) {
                // Runs after success and failure alike, ending the logcat process if it is still
                // alive.
                process.destroy();
            }
        }
    }
}
