// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFileInfoVector {
    private final List<AdvancedFileInfo> items = new ArrayList<>();

    public AdvancedFileInfoVector() {
    }

    AdvancedFileInfoVector(List<? extends AdvancedFileInfo> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public AdvancedFileInfo get(int i) {
        return items.get(i);
    }

    public void add(AdvancedFileInfo x) {
        items.add(x);
    }

    List<AdvancedFileInfo> asList() {
        return items;
    }
}
