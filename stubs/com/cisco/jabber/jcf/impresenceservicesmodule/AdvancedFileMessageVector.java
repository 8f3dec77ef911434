// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFileMessageVector {
    private final List<AdvancedFileMessage> items = new ArrayList<>();

    public AdvancedFileMessageVector() {
    }

    AdvancedFileMessageVector(List<? extends AdvancedFileMessage> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public AdvancedFileMessage get(int i) {
        return items.get(i);
    }

    public void add(AdvancedFileMessage x) {
        items.add(x);
    }

    List<AdvancedFileMessage> asList() {
        return items;
    }
}
