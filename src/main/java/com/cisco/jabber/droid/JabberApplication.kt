/*
 * Application class that loads native libraries during class initialization, publishes itself as a
 * static instance and starts app-wide setup. attachBaseContext stores the instance that every
 * static accessor reads, so those accessors throw until it has run. onMAMCreate starts a
 * background HandlerThread, passes its looper to the environment initializer, registers the
 * lifecycle tracker and then runs the core initializer. The companion exposes that looper, the
 * current activity and the foreground state to other code.
 */
package com.cisco.jabber.droid

import android.app.Activity
import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.annotation.NonNull
import app.startup.CoreStartupInitializer
import app.startup.StartupEnvInitializer
import com.cisco.jabber.system.utils.CPUWakeupUtil
import com.cisco.jabber.system.utils.NetworkQueryUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.intune.mam.client.app.MAMApplication

class JabberApplication : MAMApplication() {
    /**
     * Started in onMAMCreate; its looper is only available after start.
     */
    private val workThread = HandlerThread("Android_Work_Thread")

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        instance = this
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.w("onLowMemory", "Jabber on low memory")
        Logger.warn(Logger.LoggerModule.JABBER, this, "onLowMemory", "Jabber on low memory")
    }

    override fun onMAMCreate() {
        super.onMAMCreate()

        val codeCacheDir = codeCacheDir
        // Marks the code cache directory read-only before any other startup work runs.
        codeCacheDir.setReadOnly()
        // Messaging auto-init is enabled in every process except the crash-handler process.
        if (!JabberUtils.isCrashHandlerProcess()) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true)
        }
        // Must run before the looper is read on the next line and before any getWorkThreadLooper
        // call.
        workThread.start()
        StartupEnvInitializer.init(workThread.looper, applicationContext) //env init
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker)
        CoreStartupInitializer.init(this) //core init
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.w("onTrimMemory", "Jabber on trim memory, level is $level")
        Logger.warn(Logger.LoggerModule.JABBER, this, "onTrimMemory", "Jabber on trim memory, level is $level")
    }

    companion object {
        private var instance: JabberApplication? = null
        @JvmStatic
        @get:NonNull
        @get:JvmName("getApplication")
        val application: JabberApplication
                    get() = requireInstance()
        private fun getWorkThread(application: JabberApplication): HandlerThread = application.workThread
        /**
         * Evaluated on the first getWorkThreadLooper call, so by then the instance must be set and
         * the thread started.
         */
        private val workThreadLooperLazy = lazy { getWorkThread(application).looper }

        @JvmStatic
        fun requireInstance(): JabberApplication {
            // Throws if called before attachBaseContext has run.
            return instance ?: throw NullPointerException("application context should not be null")
        }

        @JvmStatic
        fun get(): JabberApplication = requireInstance()

        @JvmStatic
        fun getInstance(): JabberApplication = requireInstance()

        @JvmStatic
        fun getAppContext(): Context = requireInstance()

        @JvmStatic
        fun getCurrentActivity(): Activity? {
            return ActivityLifecycleTracker.currentActivity
        }

        @JvmStatic
        fun getContext(): Context {
            // Prefers the current resumed activity and falls back to the application when there is
            // none.
            return getCurrentActivity() ?: requireInstance()
        }

        @JvmStatic
        fun getWorkThreadLooper(): Looper {
            return workThreadLooperLazy.value
        }

        @JvmStatic
        fun isInForeground(): Boolean {
            return ActivityLifecycleTracker.hasStartedActivities
        }

        @JvmField
        val startTimeMillis: Long = System.currentTimeMillis()

        init {
            try { // force these classes to load before the native libraries
                NetworkQueryUtils.initMarker
                Class.forName("com.cisco.jabber.system.utils.AlarmService")
                CPUWakeupUtil.initMarker
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
            // The libraries load in the listed order. Only ClassNotFoundException from the class
            // loading above is caught, so an error from any load here propagates out of class
            // initialization.
            Log.w("JabberApplication", "start load library: " + System.currentTimeMillis())
            System.loadLibrary("z.1.3.1")
            System.loadLibrary("c++_shared")
            System.loadLibrary("cryptox")
            System.loadLibrary("fips")
            System.loadLibrary("native_crash_handler")
            System.loadLibrary("render")
            System.loadLibrary("csflogger")
            System.loadLibrary("sslx")
            System.loadLibrary("srtp")
            System.loadLibrary("oboe")
            System.loadLibrary("cpve-opensource")
            System.loadLibrary("cpve")
            System.loadLibrary("cjose")
            System.loadLibrary("JCF")
            Log.w("JabberApplication", "load library completed: " + System.currentTimeMillis())
        }
    }
}
