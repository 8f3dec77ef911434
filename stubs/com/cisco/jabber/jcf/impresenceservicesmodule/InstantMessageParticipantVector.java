// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class InstantMessageParticipantVector {
    private final List<InstantMessageParticipant> items = new ArrayList<>();

    public InstantMessageParticipantVector() {
    }

    InstantMessageParticipantVector(List<? extends InstantMessageParticipant> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public InstantMessageParticipant get(int i) {
        return items.get(i);
    }

    public void add(InstantMessageParticipant x) {
        items.add(x);
    }

    List<InstantMessageParticipant> asList() {
        return items;
    }
}
