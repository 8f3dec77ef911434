/*
 * Turns connectivity-change broadcasts into updates for the system-monitor, telephony and
 * telemetry services. onMAMReceive branches on the no-connectivity extra. The offline branch marks
 * the network unavailable, reports the change and pushes the ChromeOS address at once. The other
 * branch sets proxies, reports the change now or once DNS is ready, then checks VPN interfaces and
 * starts status, telemetry and ChromeOS address updates. Deferred work runs on one Handler through
 * three Runnables; the status and telemetry ones are removed before being reposted, so each has at
 * most one pending run. notifyIpChangedToSystemService filters events before notifying the system
 * monitor, posting IpChangedEvent on the EventBus and sending a broadcast.
 */
package com.cisco.jabber.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.text.TextUtils
import app.compat.AudioRouteState
import com.cisco.jabber.app.upgrade.IpChangedEvent
import com.cisco.jabber.droid.MDMLoader
import com.cisco.jabber.jcf.systemmonitorservicemodule.NetworkStatus
import com.cisco.jabber.jcf.telemetryservicemodule.MobileNetworkInterfaceType
import com.cisco.jabber.proxies.ProxyUtils
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.DateTimeUtil
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.NetworkUtils
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import org.greenrobot.eventbus.EventBus
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration
import java.util.Timer

/**
 * A receiver to handle network state changed.
 */
open class NetworkReceiver : MAMBroadcastReceiver() {

    /**
     * The no-argument Handler binds to the looper of the thread that builds the receiver, and all
     * three runnables below run there.
     */
    private val handler = Handler()

    /**
     * Runnables are kept as fields so removeCallbacks can cancel the exact pending instance before
     * a repost.
     */
    private val updateStatusRunnable = Runnable {
        updateNetworkStatus()
    }

    private val telemetryRunnable = Runnable {
        updateTelemetryNetworkType()
    }

    private val chromeOsIpRunnable = Runnable {
        notifyChromeOsIpChanged()
    }

    /**
     * Acts only on a Chromebook with edge support enabled. An empty ChromeOS address schedules a
     * retry every 500 ms. Once an address appears, any pending retry is cancelled and the address
     * is handed to the telephony controller.
     */
    private fun notifyChromeOsIpChanged() {
        if (AudioRouteState.isChromebook() &&
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isChromebookEdgeSupported()
        ) {
            val ip = NetworkUtils.getChromeOsIp()
            Logger.debug(
                Logger.LoggerModule.JABBER, this,
                "notifyChromeOsIpChanged", "network changed, ip = $ip"
            )
            if (TextUtils.isEmpty(ip)) {
                handler.postDelayed(chromeOsIpRunnable, 500L)
            } else {
                handler.removeCallbacks(chromeOsIpRunnable)
                val emi = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                emi.setLocalIpAddress(ip)
            }
        }
    }

    /**
     * Called only once notifyIpChangedToSystemService has accepted an event as a real change.
     */
    private fun notifyIpAddressChanged() {
        Logger.info(
            Logger.LoggerModule.IP_ADDR,
            NetworkReceiver::class.java, "notifyIPAddressChangedEvent", null
        )

        JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().notifyIpAddressChanged()
    }

    /**
     * Availability and readiness are always set together to the same value.
     */
    private fun updateConnectionState(isConnected: Boolean) {
        JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setNetworkAvailable(isConnected)
        JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setNetworkReady(isConnected)
    }

    /**
     * Each call cancels the pending run and restarts the 1000 ms delay, so broadcasts arriving
     * within a second of each other end in a single updateNetworkStatus.
     */
    private fun scheduleStatusUpdate() {
        handler.removeCallbacks(updateStatusRunnable)
        handler.postDelayed(updateStatusRunnable, 1000)
    }

    /**
     * Drops a still-queued telemetry run before posting a new one with no delay, so a burst of
     * broadcasts leads to one update.
     */
    private fun postTelemetryUpdate() {
        handler.removeCallbacks(telemetryRunnable)
        handler.post(telemetryRunnable)
    }

    /**
     * Setting the package limits delivery to receivers in that one package; the boolean extra
     * tells them whether the network is now connected.
     */
    private fun sendNetworkChangeBroadcast(context: Context, isNetworkOn: Boolean) {
        val broadcastIntent = Intent("com.cisco.jabber.networkchange")
        broadcastIntent.setPackage("com.cisco.im.intune")
        broadcastIntent.putExtra("network_change", isNetworkOn)
        context.sendBroadcast(broadcastIntent)
    }

    /**
     * Only Online maps to true; every other NetworkStatus is treated as offline.
     */
    private fun dispatchNetworkStatus(networkStatus: NetworkStatus) {
        if (networkStatus == NetworkStatus.Online) {
            updateConnectionState(true)
        } else {
            updateConnectionState(false)
        }
    }

    private fun updateNetworkStatus() {
        Logger.info(
            Logger.LoggerModule.IM,
            NetworkReceiver::class.java, "NetworkReceiver.updateNetworkStatus()", "ONLINE"
        )
        // Rereads the network a second after the last broadcast. With no active network nothing
        // changes; a failover or connected network is reported online, otherwise offline.
        val networkInfo = NetworkUtils.getActiveNetworkInfo()
        if (networkInfo == null) return
        if (networkInfo.isFailover || networkInfo.isConnected) {
            dispatchNetworkStatus(NetworkStatus.Online)

            JcfServiceManager.getInstance().getSystemMonitorServiceManager()
                .getDelegate().setNetworkReady(true)
        } else if (!networkInfo.isConnected) {
            dispatchNetworkStatus(NetworkStatus.Offline)
        }
    }

    private fun updateTelemetryNetworkType() {
        val activeNetworkInfo = NetworkUtils.getActiveNetworkInfo()
        if (activeNetworkInfo == null) return

        val networkType = activeNetworkInfo.type
        val telemetryReporter = JcfServiceManager.getInstance().getTelemetryServiceHelper().getTelemetryService()
        // Mobile is checked first, so a mobile network counts as MobileData whatever its type.
        // WiFi and WiMAX map to Wifi, Ethernet to Wired and anything else to Unknown.
        when {
            NetworkUtils.isMobileNetWork() -> telemetryReporter.setMobileNetworkInterfaceType(MobileNetworkInterfaceType.MobileData)
            networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_WIMAX -> telemetryReporter.setMobileNetworkInterfaceType(MobileNetworkInterfaceType.Wifi)

            networkType == ConnectivityManager.TYPE_ETHERNET -> telemetryReporter.setMobileNetworkInterfaceType(MobileNetworkInterfaceType.Wired)
            else -> telemetryReporter.setMobileNetworkInterfaceType(MobileNetworkInterfaceType.Unknown)
        }
    }

    /**
     * Treats a VPN as present when an interface named tun0, cscotun0 or ipsec0 has an IPv4 or IPv6
     * address.
     */
    private fun updateVpnConnected() {
        var isVpn = false
        var interfaces: Enumeration<NetworkInterface>?
        try {
            interfaces = NetworkInterface.getNetworkInterfaces()
        } catch (e: SocketException) {
            Logger.info(
                Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
                "updateVpnConnected", "getNetwork Interfaces failed:" + e.message
            )
            // If the interface list cannot be read, the scan is skipped and false is stored as the
            // VPN status.
            interfaces = null
        }

        while (interfaces != null && interfaces.hasMoreElements()) {
            val iFace = interfaces.nextElement()
            if (iFace.name != "tun0" && iFace.name != "cscotun0" && iFace.name != "ipsec0") continue
            val iProps: Enumeration<InetAddress> = iFace.inetAddresses

            while (iProps.hasMoreElements()) {
                val iProp = iProps.nextElement()
                if (iProp is Inet4Address) {
                    val ipv4 = iProp.hostAddress
                    Logger.info(
                        Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
                        "updateVpnConnected", "vpn interface found:"
                                + iFace.name + " IPV4:" + ipv4
                    )
                } else if (iProp is Inet6Address) {
                    val ipv6 = iProp.hostAddress
                    Logger.info(
                        Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
                        "updateVpnConnected", "vpn interface found:"
                                + iFace.name + " IPV6:" + ipv6
                    )
                } else {
                    // Addresses of other families are skipped and do not count.
                    continue
                }
                isVpn = true
                // One address is enough for this interface; later interfaces are still scanned but
                // cannot reset the flag.
                break
            }
        }

        // Check again whether a VPN supported by the app is connected
        if (isVpn && !MDMLoader.isNativeVPNSupported() &&
            !JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().isVpnConnected()
        ) {
            Logger.info(
                Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
                "updateVPNConnected", "no any Jabber supported VPN connected, set vpn status to false"
            )
            isVpn = false
        }
        // The delegate gets the final value on every call, so a scan that finds no matching
        // interface clears an earlier true.
        JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setVpnConnected(isVpn)
    }

    /**
     * Decides whether a broadcast is a real network change and reports it if so. Example: no
     * failover or no-connectivity flag, a physical network present and an active network in
     * CONNECTING state is dropped. The same event in CONNECTED state passes, and the broadcast
     * extra is true.
     */
    fun notifyIpChangedToSystemService(context: Context, networkInfo: NetworkInfo?, intent: Intent) {
        val reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON)
        val isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)
        val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        val networkStatePending = NetworkUtils.hasNoPhysicalNetwork(context)
        Logger.info(
            Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
            "notifyIpChangedToSystemService", "ChangeReason: %s, "
                    + "isFailOver: %s, noConnectivity: %s, hasNoPhysicalNetwork: %s",
            reason, isFailover.toString(), noConnectivity.toString(),
            networkStatePending.toString()
        )

        // Any one of these flags, or a null network info, is enough to accept the event.
        var isValidNetworkChanged = (isFailover || noConnectivity || networkStatePending ||
                networkInfo == null)

        // Stays null when there is no network info, so the broadcast then reports not connected.
        var connected: NetworkInfo.State? = null
        if (networkInfo != null) {
            connected = networkInfo.state
            // process network connection status only
            if (connected == NetworkInfo.State.CONNECTED ||
                    connected == NetworkInfo.State.DISCONNECTED) {
                isValidNetworkChanged = true
            }
        }

        // if it is a valid network change event
        if (isValidNetworkChanged) {
            Logger.info(
                Logger.LoggerModule.JABBER, this@NetworkReceiver,
                "notifyIpChangedToSystemService", "begin notifyIPAddressChangedEvent() "
            )
            notifyIpAddressChanged()
            EventBus.getDefault().post(IpChangedEvent())
            // Only CONNECTED sends true; DISCONNECTED, any other state and null all send false.
            sendNetworkChangeBroadcast(context, connected == NetworkInfo.State.CONNECTED)
        }
    }

    /**
     * Handles connectivity change broadcasts.
     */
    override fun onMAMReceive(context: Context, intent: Intent) {
        Logger.info(
            Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
            "NetworkReceiver.onReceive()", "start@ %s", DateTimeUtil
                .getCurrentTime()
        )
        // This snapshot is what notifyIpChangedToSystemService judges; the delayed status update
        // reads the network again a second later.
        val activeNetworkInfo = NetworkUtils.getActiveNetworkInfo()
        val noConnect = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)

        val noPhysicalNetwork = NetworkUtils.hasNoPhysicalNetwork(context)
        Logger.info(
            Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
            "NetworkReceiver.onReceive()",
            "ActiveNetworkInfo: " + activeNetworkInfo.toString() + ", noConnect: " + noConnect +
                    ", noPhysicalNetwork: " + noPhysicalNetwork
        )

        if (noConnect) {
            // This flag only changes the log; the offline handling below runs either way.
            if (noPhysicalNetwork) {
                Logger.info(
                    Logger.LoggerModule.JABBER,
                    NetworkReceiver::class.java, "NetworkReceiver.onReceive()", "No Any Network"
                )
            }
            // On explicit loss of connectivity, the network is marked offline and the change
            // reported at once. On a supported Chromebook any pending address retry is cancelled
            // and the current ChromeOS address, which may be empty, is pushed right away.
            dispatchNetworkStatus(NetworkStatus.Offline)
            notifyIpChangedToSystemService(context, activeNetworkInfo, intent)
            if (AudioRouteState.isChromebook() &&
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isChromebookEdgeSupported()
            ) {
                handler.removeCallbacks(chromeOsIpRunnable)
                val emi = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                emi.setLocalIpAddress(NetworkUtils.getChromeOsIp())
            }
        } else {
            // Sets the proxy environments for device.
            ProxyUtils.setProxyEnv()
            // A missing, not-connected or suspended network is treated as offline and reported at
            // once.
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected || activeNetworkInfo.state === NetworkInfo.State.SUSPENDED) {
                dispatchNetworkStatus(NetworkStatus.Offline)
                notifyIpChangedToSystemService(context, activeNetworkInfo, intent)
            } else { // activeNetworkInfo isConnected
                // The change is reported at once only when DNS servers are known. Otherwise
                // NetworkCheckTask is started on a new Timer, which it receives, and runs every 15
                // ms starting now.
                if (!TextUtils.isEmpty(NetworkUtils.getDNSServerList())) {
                    notifyIpChangedToSystemService(context, activeNetworkInfo, intent)
                } else {
                    // Wait till DNS info is ready
                    val timer = Timer()
                    val task = NetworkCheckTask(timer, this, context, intent)
                    timer.schedule(task, 0, 15)
                }
            }
            // These run for every broadcast without the no-connectivity flag: status after the 1 s
            // delay, the VPN check right away, telemetry on the next handler pass and the ChromeOS
            // address now or through retries.
            scheduleStatusUpdate()
            updateVpnConnected()
            postTelemetryUpdate()
            notifyChromeOsIpChanged()
        }
        Logger.info(
            Logger.LoggerModule.JABBER, NetworkReceiver::class.java,
            "NetworkReceiver.onReceive()", "end@ %s", DateTimeUtil
                .getCurrentTime()
        )
    }
}
