// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum PresenceState {
    Available,
    Busy,
    Away,
    DoNotDisturb,
    Unavailable,
    Unknown;

    public int swigValue() {
        return ordinal();
    }

    public static PresenceState swigToEnum(int value) {
        PresenceState[] values = values();
        if (value >= 0 && value < values.length) {
            return values[value];
        }
        throw new IllegalArgumentException("No enum " + PresenceState.class + " with value " + value);
    }
}
