// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

public class TelephonyRemoteDestinationVector {
    private final ArrayList<TelephonyRemoteDestination> items;

    TelephonyRemoteDestinationVector(List<TelephonyRemoteDestination> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public TelephonyRemoteDestination get(int i) {
        return items.get(i);
    }
}
