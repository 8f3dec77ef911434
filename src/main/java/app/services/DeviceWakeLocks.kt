/*
 * Keeps a partial CPU wake lock and a high-performance Wi-Fi lock held while callers need the
 * device awake, tracking callers in one shared atomic counter. Each acquireLocks call increments
 * the count and creates or re-acquires both locks. Each releaseLocksAfter call posts a delayed
 * main-thread task that decrements the count, and both locks are released and discarded only when
 * the count reaches zero.
 */
package app.services

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.utils.Logger
import java.util.concurrent.atomic.AtomicInteger

object DeviceWakeLocks {

    /**
     * Number of acquireLocks calls not yet matched by a delayed release; for example, two acquires
     * and one release leave 1, so both locks stay held.
     */
    private var lockCount = AtomicInteger(0)

    private var cpuWakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null



    private fun acquireCpuWakeLock() {
        if (cpuWakeLock == null) {
            val powerManager = JabberApplication.application.applicationContext.getSystemService(
                Context.POWER_SERVICE) as PowerManager
            cpuWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "JabberAndroid:CpuLock"
            )
        }

        if (cpuWakeLock?.isHeld == false) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "acquireWakeLock", "acquireWakeLock")
            // The timeout of 10*60*1000 = 600000 ms lets the system drop the CPU lock on its own
            // if no release ever arrives.
            cpuWakeLock?.acquire(10*60*1000L /*10 minutes*/);
        }

    }

    @SuppressLint("NewApi")
    private fun acquireWifiLock() {
        if (wifiLock == null) {
            val wifiManager = JabberApplication.application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "JabberAndroid:WifiLock"
            )
            // With reference counting off, a single release frees the Wi-Fi lock however many
            // times it was acquired.
            wifiLock?.setReferenceCounted(false)
        }

        if (wifiLock?.isHeld == false) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "acquireWifiLock", "acquireWifiLock")
            wifiLock?.acquire()
        }
    }

    private fun releaseLockIfUnused() {

        val count = lockCount.decrementAndGet()
        Logger.debug(Logger.LoggerModule.JABBER, this, "releaseLocksWithDelay", "${count}")
        if (count == 0) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "releaseLocksWithDelay", "count == 0")
            releaseWifiLock()
            releaseCpuWakeLock()
        }
    }

    /**
     * Called on the main thread after our delay expires
     */
    private fun releaseLocksFromHandler() {
        releaseLockIfUnused()
    }
    private fun releaseCpuWakeLock() {
        if (cpuWakeLock?.isHeld == true) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "releaseWakeLock", "releaseWakeLock")
            cpuWakeLock?.release()
        }
        // Clearing the field makes the next acquire build a fresh lock.
        cpuWakeLock = null
    }

    private fun releaseWifiLock() {
        if (wifiLock?.isHeld == true) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "releaseWifiLock", "releaseWifiLock")
            wifiLock?.release()
        }
        wifiLock = null
    }

    fun acquireLocks() {
        lockCount.incrementAndGet()
        acquireCpuWakeLock()
        acquireWifiLock()
    }

    /**
     * The delay is seconds times 1000 ms, so 5 gives a 5000 ms wait before the count is
     * decremented.
     */
    fun releaseLocksAfter(seconds: Int) {
        // Schedule the actual release on the main thread after [seconds]
        Handler(Looper.getMainLooper()).postDelayed({
            releaseLocksFromHandler()
        }, seconds * 1000L)
    }
}
