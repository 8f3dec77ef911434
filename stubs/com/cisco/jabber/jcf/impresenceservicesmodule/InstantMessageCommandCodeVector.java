// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class InstantMessageCommandCodeVector {
    private final List<InstantMessageCommandCode> items = new ArrayList<>();

    public InstantMessageCommandCodeVector() {
    }

    InstantMessageCommandCodeVector(List<? extends InstantMessageCommandCode> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public InstantMessageCommandCode get(int i) {
        return items.get(i);
    }

    public void add(InstantMessageCommandCode x) {
        items.add(x);
    }

    public void clear() {
        items.clear();
    }

    List<InstantMessageCommandCode> asList() {
        return items;
    }
}
