// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telemetryservicemodule;

/**
 * Kind of network the device uses, reported with telemetry.
 */
public enum MobileNetworkInterfaceType {
    Unknown, Wired, Wifi, MobileData;
}
