// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class FlagMessageItemVector {
    private final List<FlagMessageItem> items = new ArrayList<>();

    public FlagMessageItemVector() {
    }

    FlagMessageItemVector(List<? extends FlagMessageItem> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public FlagMessageItem get(int i) {
        return items.get(i);
    }

    public void add(FlagMessageItem x) {
        items.add(x);
    }

    List<FlagMessageItem> asList() {
        return items;
    }
}
