// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of long values.
 */
public class LongVector {
    private final List<Long> items;

    public LongVector() {
        items = new ArrayList<>();
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void add(long value) {
        items.add(value);
    }

    public long get(int index) {
        return items.get(index);
    }
}
