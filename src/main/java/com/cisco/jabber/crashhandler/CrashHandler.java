/*
 * Logs and reports crashes before the process ends. install registers one handler as the default
 * for uncaught Java exceptions, keeping the handler that was in place so it still runs afterwards;
 * a separate static entry handles native crashes. Both paths notify the system service, flush
 * buffered logs synchronously and, when problem reporting is enabled, open the crash screen.
 */
package com.cisco.jabber.crashhandler;

import androidx.annotation.Keep;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.loggerservicemodule.LoggerService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telemetry.TelemetryReporter;
import com.cisco.jabber.system.prt.LogCollector;
import com.cisco.jabber.utils.Logger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;

    private CrashHandler() {
        // The previous default is read before replacing it; reading it afterwards would return
        // this handler and make delegation call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void install(){
        // Repeated calls keep the first instance, so the saved previous handler is never replaced
        // by this one.
        if(instance == null){
            instance = new CrashHandler();
        }
    }

    private static void flushLogger() {
        LoggerService loggerService = SFHelper.getLoggerService();
        if(loggerService != null) {
            loggerService.synchronousFlushBufferIfAllowed();
        }
    }

    /**
     * Keep stops code shrinking from removing or renaming this method, so a caller that finds it
     * by name still can.
     */
    @Keep
    public static void onNativeCrashed(){
        Logger.error(Logger.LoggerModule.JABBER, CrashHandler.class, "onNativeCrashed", "Last line before crash");
        try {
            JcfServiceManager.getInstance().getSystemServiceManager().notifyCrash();
        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.JABBER, CrashHandler.class, "onNativeCrashed", e.getMessage());
        }
        flushLogger();

        //show crash activity only if crash handler installed
        if(instance != null && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPrtEnabled()){
            CrashHandlerActivity.startCrashActivity(JabberApplication.getApplication(), CrashType.NATIVE);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A failure here is only logged, so the log flush and delegation still run.
        try {
            TelemetryReporter.reportAppCrashed(true);
            JcfServiceManager.getInstance().getSystemServiceManager().notifyCrash();
            if(JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPrtEnabled()) {
                CrashHandlerActivity.startCrashActivityWithMessage(JabberApplication.getApplication(), CrashType.JAVA, "NOT DEBUG BUILD");
            }
        } catch (Exception ex) {
            Logger.error(Logger.LoggerModule.JABBER, CrashHandler.class, "onJavaCrashed", ex.getMessage());
        }
        // The exception trace is captured before the flush so it is part of the flushed log.
        LogCollector.getInstance().captureLastLogTrace(e);
        Logger.error(Logger.LoggerModule.JABBER, CrashHandler.class, "onJavaCrashed", "Last line before crash");
        flushLogger();

        // Handing the exception on lets the previously installed handler finish the crash as it
        // would have without this class.
        defaultHandler.uncaughtException(t, e);
    }

    public enum CrashType {
        NATIVE, JAVA;

        public static boolean matchesName(String name){
            // Compares case-insensitively, so java or Native match; null matches neither.
            return JAVA.name().equalsIgnoreCase(name) || NATIVE.name().equalsIgnoreCase(name);
        }
    }

}
