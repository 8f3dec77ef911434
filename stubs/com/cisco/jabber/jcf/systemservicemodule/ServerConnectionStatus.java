// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Connection state of the primary server.
 */
public enum ServerConnectionStatus {
    Disconnected, Connecting, Connected, Reconnecting, DisabledByMRAPolicy;
}
