// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum ConferenceLayout {
    Activity,
    Grid,
    FocusedGrid,
    Overlay,
    Fullscreen;

    public final int swigValue() {
        return ordinal();
    }

    public static ConferenceLayout swigToEnum(int swigValue) {
        for (ConferenceLayout layout : values()) {
            if (layout.swigValue() == swigValue) {
                return layout;
            }
        }
        throw new IllegalArgumentException("No enum " + ConferenceLayout.class + " with value " + swigValue);
    }
}
