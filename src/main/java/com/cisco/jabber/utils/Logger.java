package com.cisco.jabber.utils;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * App log: every line names its module (the Android log tag), the caller (an object, its class
 * or a tag string) and the method, then the message, formatted with String.format when
 * arguments follow it.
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
        Log.println(priority, module.name(), callerName(caller) + "::" + method + " " + message(format, args));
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
