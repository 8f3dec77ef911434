/*
 * Prepares the on-disk environment off the caller's path. init creates a one-count latch and posts
 * the work to the given looper. That work touches the preferences singleton, creates the
 * crash-dump directory and log file in the cache directory, and copies config assets into app
 * storage. The latch is released right after the copy and before the watch call manager is
 * created. So awaitInit returns once the files are in place, or after one second, whichever comes
 * first. init must run before awaitInit, which dereferences the latch with !!.
 */
package app.startup

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.OnboardingPrefs
import app.init.WatchCallManager
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object StartupEnvInitializer {

    /**
     * Null until init runs; each init call replaces it with a fresh latch.
     */
    private var initLatch: CountDownLatch? = null

    private const val configFileName = "SynergyStartupHandlerConfig.xml"

    private fun copyConfigFiles(context: Context) {
        JabberUtils.copyAssetFile("AuthenticatorMap.xml", context)
        // With Jets enabled, the Jets asset is stored under the standard StartupHandlerConfig.xml
        // name, so readers of that file need no branch.
        if (JabberUtils.isJetsEnabled()) {
            JabberUtils.copyAssetFile2FilesDir("JetsStartupHandlerConfig.xml", "StartupHandlerConfig.xml", context)
        } else {
            JabberUtils.copyAssetFile("StartupHandlerConfig.xml", context)
        }
        JabberUtils.copyAssetFile("jabber-config-defaults.xml", context)
        JabberUtils.copyServicesToFilesDir(context, "services")
    }

    private fun releaseInitLatch() {
        initLatch?.countDown()
    }

    @JvmStatic
    @SuppressLint("ImplicitSamInstance")
    fun init(looper: Looper, appContext: Context) {
        initLatch = CountDownLatch(1)
        // The setup runs on the given looper's thread; awaitInit() waits up to one second for it.
        Handler(looper).post { initInBackground(appContext) }
    }

    private fun initInBackground(appContext: Context) {
        OnboardingPrefs.getInstance()
        appContext.filesDir
        val cacheDir = appContext.cacheDir
        createBreakpadDir(cacheDir)
        createLogFile(cacheDir)
        copyConfigFiles(appContext)
        releaseInitLatch()
        WatchCallManager.getInstance()
    }

    private fun createBreakpadDir(cacheDir: File): File? {
        val dir = File(cacheDir, "BreakPadLogs")
        // Gives null only when the directory neither exists nor can be created.
        return if (dir.exists() || dir.mkdirs()) dir else null
    }

    private fun createLogFile(cacheDir: File): File? {
        val file = File(cacheDir, "jabber.log")
        // An existing log file is kept as is; a failed or refused create yields null instead of
        // throwing.
        if (!file.exists()) {
            return try {
                if (file.createNewFile()) file else null
            } catch (ex: IOException) {
                null
            }
        }
        return file
    }

    @JvmStatic
    fun awaitInit() {
        try {
            // A timeout makes await return false, which is not checked, so callers carry on even
            // if setup is still running.
            initLatch!!.await(1000L, TimeUnit.MILLISECONDS)
        } catch (ex: InterruptedException) {
            Logger.log(Logger.LoggerModule.JABBER, this, "waitInitEnvFinish exception: %s", ex.toString())
        }
    }
}
