// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Id that marks a service event as coming from the contact service (see ServiceEvent.getServiceId()).
 */
public enum ContactServiceIds {
    ContactService(2);

    private final int value;

    ContactServiceIds(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    public static ContactServiceIds swigToEnum(int value) {
        for (ContactServiceIds id : values()) {
            if (id.value == value) {
                return id;
            }
        }
        throw new IllegalArgumentException("No enum " + ContactServiceIds.class + " with value " + value);
    }
}
