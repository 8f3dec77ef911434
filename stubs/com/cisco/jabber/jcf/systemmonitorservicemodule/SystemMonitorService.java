// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemmonitorservicemodule;

/**
 * Keeps what the client reports about the app and device.
 */
public class SystemMonitorService {
    private AppStatus appStatus = AppStatus.LeavingBackground;
    private String uniqueHardwareIdentifier = "";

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
}
