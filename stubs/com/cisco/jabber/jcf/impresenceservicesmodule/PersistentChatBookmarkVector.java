// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class PersistentChatBookmarkVector {
    private final List<PersistentChatBookmark> items = new ArrayList<>();

    public PersistentChatBookmarkVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public PersistentChatBookmark get(int i) {
        return items.get(i);
    }

    public void add(PersistentChatBookmark item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
