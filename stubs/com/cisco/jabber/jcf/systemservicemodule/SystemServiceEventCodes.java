// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Codes of the events the system service raises.
 */
public enum SystemServiceEventCodes {
    /** No server was found for the address or email given. */
    ServiceDiscoveryFailure(1001),
    /** The server refused the user name and password. */
    ServiceDiscoveryAuthenticationFailure(603),
    /** The server asks clients older than its required version to sign out. */
    JabberVersionOutofDateForcedSignout(801);

    private final int value;

    SystemServiceEventCodes(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
