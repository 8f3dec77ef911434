// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

import java.util.ArrayList;
import java.util.List;

public class ConversationVector {
    private final ArrayList<Conversation> items;

    ConversationVector() {
        items = new ArrayList<>();
    }

    ConversationVector(List<Conversation> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Conversation get(int i) {
        return items.get(i);
    }
}
