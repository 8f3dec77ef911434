// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class InstantMessageConversationVector {
    private final List<InstantMessageConversation> items = new ArrayList<>();

    public InstantMessageConversationVector() {
    }

    InstantMessageConversationVector(List<? extends InstantMessageConversation> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public InstantMessageConversation get(int i) {
        return items.get(i);
    }

    public void add(InstantMessageConversation x) {
        items.add(x);
    }

    List<InstantMessageConversation> asList() {
        return items;
    }
}
