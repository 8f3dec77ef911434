// Stand-in for the VPN client's connection-state enum: with no VPN client on the device the state stays DISCONNECTED.
package com.cisco.anyconnect.vpn.jni;

public enum VPNState {
    DISCONNECTED,
    CONNECTED
}
