// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of InvalidCertReason values.
 */
public class InvalidCertReasonVector {
    private final List<InvalidCertReason> items = new ArrayList<>();

    public InvalidCertReasonVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(InvalidCertReason value) {
        items.add(value);
    }

    public InvalidCertReason get(int index) {
        return items.get(index);
    }
}
