// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class MentionInfoVector {
    private final List<MentionInfo> items = new ArrayList<>();

    public MentionInfoVector() {
    }

    MentionInfoVector(List<? extends MentionInfo> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public MentionInfo get(int i) {
        return items.get(i);
    }

    public void add(MentionInfo x) {
        items.add(x);
    }

    List<MentionInfo> asList() {
        return items;
    }
}
