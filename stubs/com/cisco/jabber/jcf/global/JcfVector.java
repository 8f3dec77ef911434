// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list: the shape that the framework's vector types share.
 */
public class JcfVector<T> {
    private final List<T> items;

    protected JcfVector() {
        items = new ArrayList<>();
    }

    /**
     * The argument is taken as the expected number of elements; the vector starts empty.
     */
    protected JcfVector(long capacity) {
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

    public void add(T value) {
        items.add(value);
    }

    public T get(int index) {
        return items.get(index);
    }
}
