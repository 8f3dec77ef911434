// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class PersistentChatRoomInformationVector {
    private final List<PersistentChatRoomInformation> items = new ArrayList<>();

    public PersistentChatRoomInformationVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public PersistentChatRoomInformation get(int i) {
        return items.get(i);
    }

    public void add(PersistentChatRoomInformation item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
