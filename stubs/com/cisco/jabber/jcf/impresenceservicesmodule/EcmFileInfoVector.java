// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class EcmFileInfoVector {
    private final List<EcmFileInfo> items = new ArrayList<>();

    public EcmFileInfoVector() {
    }

    EcmFileInfoVector(List<? extends EcmFileInfo> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public EcmFileInfo get(int i) {
        return items.get(i);
    }

    public void add(EcmFileInfo x) {
        items.add(x);
    }

    @Override
    public String toString() {
        return items.toString();
    }

    List<EcmFileInfo> asList() {
        return items;
    }
}
