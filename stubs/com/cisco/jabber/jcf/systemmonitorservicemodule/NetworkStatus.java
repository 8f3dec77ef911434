// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemmonitorservicemodule;

/**
 * Whether the device has a network.
 */
public enum NetworkStatus {
    Online, Offline;
}
