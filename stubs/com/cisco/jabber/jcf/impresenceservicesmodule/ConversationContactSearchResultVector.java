// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class ConversationContactSearchResultVector {
    private final List<ConversationContactSearchResult> items = new ArrayList<>();

    public ConversationContactSearchResultVector() {
    }

    ConversationContactSearchResultVector(List<? extends ConversationContactSearchResult> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ConversationContactSearchResult get(int i) {
        return items.get(i);
    }

    public void add(ConversationContactSearchResult x) {
        items.add(x);
    }

    List<ConversationContactSearchResult> asList() {
        return items;
    }
}
