// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class MentionMessageVector {
    private final List<MentionMessage> items = new ArrayList<>();

    public MentionMessageVector() {
    }

    MentionMessageVector(List<? extends MentionMessage> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public MentionMessage get(int i) {
        return items.get(i);
    }

    public void add(MentionMessage x) {
        items.add(x);
    }

    List<MentionMessage> asList() {
        return items;
    }
}
