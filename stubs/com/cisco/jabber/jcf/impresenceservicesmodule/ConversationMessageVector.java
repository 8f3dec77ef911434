// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class ConversationMessageVector {
    private final List<ConversationMessage> items = new ArrayList<>();

    public ConversationMessageVector() {
    }

    ConversationMessageVector(List<? extends ConversationMessage> source) {
        items.addAll(source);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ConversationMessage get(int i) {
        return items.get(i);
    }

    public void add(ConversationMessage x) {
        items.add(x);
    }

    List<ConversationMessage> asList() {
        return items;
    }
}
