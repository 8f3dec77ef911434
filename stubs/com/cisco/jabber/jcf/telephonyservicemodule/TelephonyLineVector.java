// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

public class TelephonyLineVector {
    private final ArrayList<TelephonyLine> items;

    TelephonyLineVector(List<TelephonyLine> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public TelephonyLine get(int i) {
        return items.get(i);
    }
}
