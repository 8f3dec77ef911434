package com.cisco.jabber.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.droid.MDMLoader;
import com.cisco.jabber.system.utils.NetworkQueryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;

@Keep
public class NetworkUtils {

    /**
     * Returned when no address can be found.
     */
    private static final String EMPTY_IP = "0.0.0.0";
    /**
     * Shared by every caller with no synchronization. It is written by setVpnDnsServer and read by
     * getDNSServerIpAddresses, and an empty value means nothing is set.
     */
    private static String VPN_DNS_SERVER_STR = "";

    /**
     * format a list of dns server objects separated by comma
     *
     * @param dnsServers dns server address list
     *
     * @return formatted addresses separated by comma
     */
    private static String formatDNSServerIpAddresses(List<InetAddress> dnsServers) {
        // A null or empty list gives "".
        if (dnsServers == null || dnsServers.size() == 0) {
            return "";
        }

        int size = dnsServers.size();
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < size; idx++) {
            sb.append(dnsServers.get(idx).getHostAddress());
            if (idx < size - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * get the first Ip address of a list
     *
     * @param addressList an Ip address list
     *
     * @return the first address, or an empty Ip if there is none
     */
    private static String formatIpAddresses(List<LinkAddress> addressList) {
        String ip = EMPTY_IP;
        if (addressList == null || addressList.size() == 0) {
            return ip;
        }
        // Only the first link address is used, and it may be IPv4 or IPv6 depending on list order.
        ip = addressList.get(0).getAddress().getHostAddress();
        return ip;
    }

    /**
     * Returns null when there is no active network. Any exception, including a missing
     * ConnectivityManager, is caught and logged, and the method then returns null.
     */
    public static NetworkInfo getActiveNetworkInfo() {
        Context context = JabberApplication.getApplication().getApplicationContext();

        NetworkInfo info = null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.JABBER, NetworkUtils.class, "getActiveNetworkInfo", "Exception :%s", e);
        }

        return info;
    }

    public static String getChromeOsIp() {
        // Reads one system property through getprop; every output line is joined with no
        // separator.
        ProcessBuilder proc = new ProcessBuilder().command("/system/bin/getprop", "arc.net.ipv4.host_address");
        Process process = null;

        InputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bReader = null;

        StringBuilder strBld = new StringBuilder();

        try {
            // On an IOException the stack trace is printed and "" is returned. The readers are
            // closed in finally on both paths.
            process = proc.start();
            in = process.getInputStream();
            inReader = new InputStreamReader(in);
            bReader = new BufferedReader(inReader);

            String line;
            while ((line = bReader.readLine()) != null) {
                strBld.append(line);
            }
            Logger.debug(Logger.LoggerModule.JABBER, NetworkUtils.class, "getChromeOsIp", "ip addr = " + strBld.toString());
            // The finally block still runs before this value is returned.
            return strBld.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inReader != null) {
                    inReader.close();
                }
                if (bReader != null) {
                    bReader.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }

        return "";
    }

    public static String getDNSServerList() {
        String dnsAddress = "";

        ConnectivityManager connectivityManager = (ConnectivityManager) JabberApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return dnsAddress;
        }

        // The VPN lookup is tried only when both conditions hold. An empty VPN result falls
        // through to the active network's DNS.
        if (NetworkQueryUtils.getVpnState() && MDMLoader.isNativeVPNSupported()) {
            dnsAddress = getVPNDns(connectivityManager);
            if (!TextUtils.isEmpty(dnsAddress)) {
                return dnsAddress;
            }
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        LinkProperties properties = connectivityManager.getLinkProperties(activeNetwork);

        // Without link properties for the active network, the result stays "".
        if (properties != null) {
            List<InetAddress> dnsServers = properties.getDnsServers();
            dnsAddress = formatDNSServerIpAddresses(dnsServers);
            Logger.debug(Logger.LoggerModule.JABBER, NetworkUtils.class, "getDNSServerList", "active dns server:" + dnsAddress);
        }

        return dnsAddress;
    }

    public static String getDefaultIpAddresses(Context context) {
        String address = EMPTY_IP;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return address;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);

        if (linkProperties == null) {
            return address;
        }

        address = formatIpAddresses(linkProperties.getLinkAddresses());

        return address;
    }

    public static String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // A null info gives "", which is distinct from "Unknown"; for example, a VPN or Bluetooth
        // type gives "Unknown".
        if (info != null) {
            int type = info.getType();
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return "Mobile";
                case ConnectivityManager.TYPE_WIFI:
                    return "Wifi";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                default:
                    return "Unknown";
            }
        }

        return "";
    }

    private static String getVPNDns(ConnectivityManager connectivityManager) {
        // Returns the DNS servers of the first connected VPN network that has link properties. A
        // connected VPN without link properties is skipped.
        for (Network tmpNetwork : connectivityManager.getAllNetworks()) {
            NetworkInfo tmpInfo = connectivityManager.getNetworkInfo(tmpNetwork);
            if (tmpInfo != null) {
                Logger.debug(Logger.LoggerModule.JABBER, NetworkUtils.class, "getVPNDns", "network connected:" + tmpInfo.isConnected() + " type:" + tmpInfo.getType());
                if (tmpInfo.getType() == ConnectivityManager.TYPE_VPN && tmpInfo.isConnected()) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(tmpNetwork);
                    if (linkProperties != null) {
                        List<InetAddress> dnsServers = linkProperties.getDnsServers();
                        String ip = formatDNSServerIpAddresses(dnsServers);
                        Logger.debug(Logger.LoggerModule.JABBER, NetworkUtils.class, "getVPNDns", "get DNS for vpn:" + ip);
                        // Returns even when the formatted list is empty, so later VPN networks are
                        // not checked.
                        return ip;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Check whether all physical network interfaces are off
     *
     * @param context App context required to get the service status
     *
     * @return true if mobile data, wifi and ethernet are all off, or if Flight mode is On
     */
    public static boolean hasNoPhysicalNetwork(Context context) {
        // All four states are queried before they are combined. Airplane mode alone makes the
        // result true.
        boolean mobileDataEnabled = isMobileDataEnabled(context);
        // isWifiEnabled returns true when no WifiManager exists, so that case counts as having
        // Wi-Fi.
        boolean wifiEnabled = isWifiEnabled(context);
        boolean ethernetEnabled = isEthernetEnabled(context);

        boolean isAirplaneModeEnabled = isAirplaneModeOn(context);

        return (!mobileDataEnabled && !wifiEnabled && !ethernetEnabled) || isAirplaneModeEnabled;
    }

    /**
     * Check Airplane mode is Off or  not
     *
     * @param context App context required to get the service status
     *
     * @return true if Flight mode is On
     */
    public static boolean isAirplaneModeOn(Context context) {
        // Treated as off when the setting is absent (default 0).
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Check Ethernet connected or not
     *
     * @return true if Ethernet connected
     */
    public static boolean isEthernetConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Checks only the active network, whereas isEthernetEnabled looks up the Ethernet network
        // whether or not it is active.
        return info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET && info.getState().equals(NetworkInfo.State.CONNECTED);
    }

    /**
     * Check Ethernet Enable or  not
     *
     * @param context App context required to get the service status
     *
     * @return true if an Ethernet network is connected
     */
    public static boolean isEthernetEnabled(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return ni != null && ni.isConnected();
    }

    /**
     * Get mobile data connectivity status
     *
     * @return - return true if connection is available and false when not
     */
    public static boolean isMobileDataConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // WiMAX counts as mobile here, but not in isMobileNetWork or getNetworkType.
        return info != null && (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIMAX) && info.getState().equals(NetworkInfo.State.CONNECTED);
    }

    /**
     * Get mobile data service status
     *
     * @param context App context required to get the service status
     *
     * @return true if the SIM is ready and mobile data is connected
     */
    public static boolean isMobileDataEnabled(Context context) {
        try {
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Both the SIM must be ready and data must be connected. Any exception is logged and
            // gives false.
            if (mgr != null && mgr.getSimState() == TelephonyManager.SIM_STATE_READY && mgr.getDataState() == TelephonyManager.DATA_CONNECTED) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.JABBER, NetworkUtils.class, "isCanUseSim", "Exception :%s", e);
        }
        return false;
    }

    /**
     * to check if device is in mobile network
     *
     * @return true/false
     */
    public static boolean isMobileNetWork() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null) {
            int type = info.getType();
            // Same set of mobile types that getNetworkType reports as "Mobile".
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Check any type of network connectivity available or not
     *
     * @return - return true if connection is available and false when not
     */
    public static boolean isNetworkConnectionAvailable() {
        // Evaluated in order with short-circuiting, so Wi-Fi is checked first.
        return (isWifiConnected() || isMobileDataConnected() || isEthernetConnected());
    }
    public static boolean isVpnConnected() {
        Context context = JabberApplication.getApplication().getApplicationContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        // The legacy active info serves only as a "connected" gate; the VPN test uses the
        // capabilities of the active network.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            Network net = connectivityManager.getActiveNetwork();
            if(net != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(net);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Get Wifi connectivity status
     *
     * @return - return true if connection is available and false when not
     */
    public static boolean isWifiConnected() {
        Context context = JabberApplication.getApplication().getApplicationContext();
        if (context != null) {
            ConnectivityManager mgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Requires the detailed state to be exactly CONNECTED; intermediate states such as
            // connecting give false.
            return ni != null && ni.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED);
        } else {
            return false;
        }
    }

    /**
     * Check wifi state is Enable or not
     *
     * @param context App context required to get the service status
     *
     * @return true if wifi is enabled or the wifi service is unavailable
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager mgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager counts as enabled.
        return mgr == null || mgr.isWifiEnabled();
    }

    /**
     * Set VPN DNS as a comma separated list.
     */
    public static void setVpnDnsServer(List<String> dnsList) {
        // Reset first, so a null or empty list clears any earlier value.
        VPN_DNS_SERVER_STR = "";
        if (dnsList != null && !dnsList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            boolean separator = false;
            for (String ip : dnsList) {
                // The flag skips the comma before the first entry, so ["a", "b"] becomes "a,b".
                if (separator) {
                    builder.append(",");
                } else {
                    separator = true;
                }
                builder.append(ip);
            }
            VPN_DNS_SERVER_STR = builder.toString();
        }
        Logger.info(Logger.LoggerModule.JABRA, NetworkUtils.class, "setVpnDnsServer", "set to: " + VPN_DNS_SERVER_STR);
    }

    public static boolean setWifiEnabled(boolean enable) {
        WifiManager wifiManager = (WifiManager) JabberApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager nothing is changed and false is returned; otherwise the manager's
        // own result is passed back.
        if (wifiManager != null) {
            boolean result = wifiManager.setWifiEnabled(enable);
            Logger.debug(Logger.LoggerModule.JABBER, NetworkUtils.class, "setWifiState", "enable:" + enable + ", result:" + result);
            return result;
        } else {
            return false;
        }
    }

    public String getDNSServerIpAddresses() {
        Logger.debug(Logger.LoggerModule.JABRA, NetworkUtils.class, "getDNSServerIpAddresses", "found vpn address: " + VPN_DNS_SERVER_STR);
        // A stored VPN DNS string takes priority; otherwise the servers are looked up live through
        // getDNSServerList.
        if (TextUtils.isEmpty(VPN_DNS_SERVER_STR)) {
            return getDNSServerList();
        }
        return VPN_DNS_SERVER_STR;
    }
}
