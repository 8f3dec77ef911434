// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of ServiceEvent values.
 */
public class ServiceEventVector {
    private final List<ServiceEvent> items = new ArrayList<>();

    public ServiceEventVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(ServiceEvent value) {
        items.add(value);
    }

    public ServiceEvent get(int index) {
        return items.get(index);
    }
}
