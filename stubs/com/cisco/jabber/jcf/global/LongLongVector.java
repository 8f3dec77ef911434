// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of long values.
 */
public class LongLongVector {
    private final List<Long> items;

    public LongLongVector() {
        items = new ArrayList<>();
    }

    /**
     * The argument is taken as the expected number of elements; the vector starts empty.
     */
    public LongLongVector(long capacity) {
        items = new ArrayList<>((int) Math.max(0, capacity));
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
