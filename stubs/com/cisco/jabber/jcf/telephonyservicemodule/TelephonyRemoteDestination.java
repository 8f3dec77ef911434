// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * A number that rings together with the user's line (single number reach).
 */
public class TelephonyRemoteDestination {
    private final String destination;
    private final boolean ringWhenExtensionDialed;

    TelephonyRemoteDestination(String destination, boolean ringWhenExtensionDialed) {
        this.destination = destination;
        this.ringWhenExtensionDialed = ringWhenExtensionDialed;
    }

    public String getdestination() {
        return destination;
    }

    public boolean getringWhenExtensionDialed() {
        return ringWhenExtensionDialed;
    }
}
