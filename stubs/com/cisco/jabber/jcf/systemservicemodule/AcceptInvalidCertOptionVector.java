// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of AcceptInvalidCertOption values.
 */
public class AcceptInvalidCertOptionVector {
    private final List<AcceptInvalidCertOption> items = new ArrayList<>();

    public AcceptInvalidCertOptionVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(AcceptInvalidCertOption value) {
        items.add(value);
    }

    public AcceptInvalidCertOption get(int index) {
        return items.get(index);
    }
}
