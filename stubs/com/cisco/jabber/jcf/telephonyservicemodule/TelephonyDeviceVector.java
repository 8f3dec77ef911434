// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

public class TelephonyDeviceVector {
    private final ArrayList<TelephonyDevice> items;

    TelephonyDeviceVector() {
        items = new ArrayList<>();
    }

    TelephonyDeviceVector(List<TelephonyDevice> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public TelephonyDevice get(int i) {
        return items.get(i);
    }
}
