// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Health of the connection to the primary server.
 */
public class ServerHealthInformation {
    private ServerConnectionStatus connectionStatus = ServerConnectionStatus.Disconnected;

    ServerHealthInformation() {
    }

    public synchronized ServerConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    synchronized void setConnectionStatus(ServerConnectionStatus status) {
        connectionStatus = status;
    }
}
