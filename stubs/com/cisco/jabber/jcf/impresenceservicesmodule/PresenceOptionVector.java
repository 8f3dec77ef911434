// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class PresenceOptionVector {
    private final List<PresenceOption> items = new ArrayList<>();

    public PresenceOptionVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public PresenceOption get(int i) {
        return items.get(i);
    }

    public void add(PresenceOption item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
