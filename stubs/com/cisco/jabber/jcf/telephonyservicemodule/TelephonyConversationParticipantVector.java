// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

public class TelephonyConversationParticipantVector {
    private final ArrayList<TelephonyConversationParticipant> items;

    public TelephonyConversationParticipantVector() {
        items = new ArrayList<>();
    }

    TelephonyConversationParticipantVector(List<TelephonyConversationParticipant> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public TelephonyConversationParticipant get(int i) {
        return items.get(i);
    }

    public void add(TelephonyConversationParticipant item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
