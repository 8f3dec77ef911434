// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Id that marks a service event as coming from the system service (see ServiceEvent.getServiceId()).
 */
public enum SystemServiceIds {
    SystemService(1);

    private final int value;

    SystemServiceIds(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
