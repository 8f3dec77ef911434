// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class RoomSearchResultVector {
    private final List<RoomSearchResult> items = new ArrayList<>();

    public RoomSearchResultVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public RoomSearchResult get(int i) {
        return items.get(i);
    }

    public void add(RoomSearchResult item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
