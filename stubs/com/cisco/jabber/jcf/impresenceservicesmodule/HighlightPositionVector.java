// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class HighlightPositionVector {
    private final List<HighlightPosition> items = new ArrayList<>();

    public HighlightPositionVector() {
    }

    HighlightPositionVector(List<? extends HighlightPosition> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public HighlightPosition get(int i) {
        return items.get(i);
    }

    public void add(HighlightPosition x) {
        items.add(x);
    }

    List<HighlightPosition> asList() {
        return items;
    }
}
