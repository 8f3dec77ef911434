// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

import java.util.ArrayList;
import java.util.List;

public class CommunicationHistoryItemVector {
    private final ArrayList<CommunicationHistoryItem> items;

    CommunicationHistoryItemVector(List<CommunicationHistoryItem> items) {
        this.items = new ArrayList<>(items);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public CommunicationHistoryItem get(int i) {
        return items.get(i);
    }
}
