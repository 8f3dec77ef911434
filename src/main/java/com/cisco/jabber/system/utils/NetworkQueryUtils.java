/*
 * Reads the active network's capabilities from ConnectivityManager and maps them to small int
 * codes or a VPN flag. Both queries go through activeCapabilities, which yields null when there is
 * no service or no active network.
 */
package com.cisco.jabber.system.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.cisco.jabber.droid.JabberApplication;

/**
 * Queries about the device's network: the kind of the active network and whether a VPN is up.
 */
public final class NetworkQueryUtils {
    /** Read once at start-up so the class is loaded before the native libraries. */
    public static int initMarker = 0;

    /**
     * Fixed codes returned by getNetworkType; callers compare against these constants.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_ETHERNET = 2;
    public static final int NETWORK_MOBILE = 3;
    public static final int NETWORK_OTHER = 4;

    private NetworkQueryUtils() {
    }

    private static NetworkCapabilities activeCapabilities() {
        ConnectivityManager manager = (ConnectivityManager) JabberApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        // getActiveNetwork needs API 23 and the ACCESS_NETWORK_STATE permission.
        Network network = manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }

    /** One of the NETWORK_ values for the active network. */
    public static int getNetworkType() {
        NetworkCapabilities caps = activeCapabilities();
        if (caps == null) {
            return NETWORK_NONE;
        }
        // The order decides the result: a network with several transports gets the first match,
        // with WiFi before ethernet before cellular.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NETWORK_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NETWORK_ETHERNET;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NETWORK_MOBILE;
        }
        // Reached for transports not checked above, such as a VPN-only or Bluetooth network.
        return NETWORK_OTHER;
    }

    /** True when the active network runs through a VPN. */
    public static boolean getVpnState() {
        NetworkCapabilities caps = activeCapabilities();
        // Also false when there is no active network.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
