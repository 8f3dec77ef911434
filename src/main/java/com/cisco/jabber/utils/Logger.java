package com.cisco.jabber.utils;

import android.util.Log;

import com.cisco.jabber.system.prt.LogCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * App log: every line names its module (the Android log tag), the caller (an object, its class
 * or a tag string) and the method, then the message, formatted with String.format when
 * arguments follow it. Each line goes to logcat and to the app's log file in the log folder
 * that problem reports and log exports collect.
 */
public final class Logger {

    public enum LoggerModule {
        JABBER,
        LIFECYCLE,
        IM,
        CONTACT,
        PRESENCE,
        PROFILE,
        PERSISTENT_CHAT,
        CONVERSATION,
        TELEPHONY,
        AUDIO_ROUTE,
        FECC,
        VVM,
        MEETING,
        RECENT,
        NOTIFICATION,
        NETWORK_DIAGNOSE,
        IP_ADDR,
        CPU_WAKEUP_ALARM,
        JABBER_WATCH,
        JABRA,
        JABBER_PERFORMANCE,
        TIME
    }

    /** 1: basic (info and above), 2: detailed (verbose and debug too). */
    private static volatile int logLevel = 1;

    private static final String LOG_FILE_NAME = "app.log";
    private static File logFile;
    private static Writer logWriter;

    private Logger() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void verbose(LoggerModule module, Object caller, String method, String format, Object... args) {
        write(Log.VERBOSE, module, caller, method, format, args);
    }

    public static void debug(LoggerModule module, Object caller, String method, String format, Object... args) {
        write(Log.DEBUG, module, caller, method, format, args);
    }

    public static void log(LoggerModule module, Object caller, String method, String format, Object... args) {
        debug(module, caller, method, format, args);
    }

    public static void logf(LoggerModule module, Object caller, String method, String format, Object... args) {
        debug(module, caller, method, format, args);
    }

    public static void info(LoggerModule module, Object caller, String method, String format, Object... args) {
        write(Log.INFO, module, caller, method, format, args);
    }

    /** A user action on the UI, logged with the screen's tag. */
    public static void action(LoggerModule module, Object caller, String method, String format, Object... args) {
        info(module, caller, method, format, args);
    }

    public static void logAction(LoggerModule module, Object caller, String method, String format, Object... args) {
        info(module, caller, method, format, args);
    }

    public static void infoWithTag(LoggerModule module, Object caller, String method, String format, Object... args) {
        info(module, caller, method, format, args);
    }

    public static void infoTagged(LoggerModule module, Object caller, String method, String format, Object... args) {
        info(module, caller, method, format, args);
    }

    public static void warn(LoggerModule module, Object caller, String method, String format, Object... args) {
        write(Log.WARN, module, caller, method, format, args);
    }

    public static void warning(LoggerModule module, Object caller, String method, String format, Object... args) {
        warn(module, caller, method, format, args);
    }

    public static void error(LoggerModule module, Object caller, String method, String format, Object... args) {
        write(Log.ERROR, module, caller, method, format, args);
    }

    private static void write(int priority, LoggerModule module, Object caller, String method, String format,
            Object... args) {
        if (priority < Log.INFO && logLevel < 2) {
            return;
        }
        String line = callerName(caller) + "::" + method + " " + message(format, args);
        Log.println(priority, module.name(), line);
        writeToFile(priority, module.name() + " " + line);
    }

    /** Appends the line to the log file; opens it again when the logs were cleared. */
    private static synchronized void writeToFile(int priority, String line) {
        try {
            if (logWriter == null || !logFile.exists()) {
                if (logWriter != null) {
                    logWriter.close();
                }
                logFile = new File(LogCollector.getInstance().getLogDir(), LOG_FILE_NAME);
                logWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            logWriter.write(time + " " + "VDIWE".charAt(priority - Log.VERBOSE) + " " + line + "\n");
            logWriter.flush();
        } catch (IOException | RuntimeException e) {
            // no application yet, or no storage: the line is in logcat only
            logWriter = null;
        }
    }

    private static String callerName(Object caller) {
        if (caller == null) {
            return "";
        }
        if (caller instanceof String) {
            return (String) caller;
        }
        Class<?> cls = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String message(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
