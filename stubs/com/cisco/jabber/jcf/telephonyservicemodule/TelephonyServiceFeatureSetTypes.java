// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum TelephonyServiceFeatureSetTypes {
    TelephonyConversation;

    public final int swigValue() {
        return ordinal();
    }
}
