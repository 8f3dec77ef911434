// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

public enum CommunicationHistoryServiceFeatureSetTypes {
    CallHistory;

    public final int swigValue() {
        return ordinal();
    }
}
