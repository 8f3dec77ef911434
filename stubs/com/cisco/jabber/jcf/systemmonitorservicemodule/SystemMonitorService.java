// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemmonitorservicemodule;

/**
 * Keeps what the client reports about the app and device.
 */
public class SystemMonitorService {
    private AppStatus appStatus = AppStatus.LeavingBackground;
    private String uniqueHardwareIdentifier = "";
    private NetworkStatus networkStatus = NetworkStatus.Online;
    private int ipAddressChanges;

    public SystemMonitorService() {
    }

    public synchronized void setAppStatus(AppStatus status) {
        if (status != null) {
            appStatus = status;
        }
    }

    public synchronized AppStatus getAppStatus() {
        return appStatus;
    }

    public synchronized void setUniqueHardwareIdentifier(String identifier) {
        uniqueHardwareIdentifier = identifier == null ? "" : identifier;
    }

    public synchronized String getUniqueHardwareIdentifier() {
        return uniqueHardwareIdentifier;
    }

    /** The client reports whether the device has a network; the framework reconnects on Online. */
    public synchronized void setNetworkStatus(NetworkStatus status) {
        if (status != null) {
            networkStatus = status;
        }
    }

    /** The client reports that the device's IP address changed, so connections are renewed. */
    public synchronized void notifyIPAddressChanged() {
        ipAddressChanges++;
    }
}
