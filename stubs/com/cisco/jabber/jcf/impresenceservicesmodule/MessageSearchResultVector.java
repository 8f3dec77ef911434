// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class MessageSearchResultVector {
    private final List<MessageSearchResult> items = new ArrayList<>();

    public MessageSearchResultVector() {
    }

    MessageSearchResultVector(List<? extends MessageSearchResult> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public MessageSearchResult get(int i) {
        return items.get(i);
    }

    public void add(MessageSearchResult x) {
        items.add(x);
    }

    List<MessageSearchResult> asList() {
        return items;
    }
}
