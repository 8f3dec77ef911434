// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class PersistentChatFilterVector {
    private final List<PersistentChatFilter> items = new ArrayList<>();

    public PersistentChatFilterVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public PersistentChatFilter get(int i) {
        return items.get(i);
    }

    public void add(PersistentChatFilter item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
