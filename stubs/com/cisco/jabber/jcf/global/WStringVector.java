// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of String values.
 */
public class WStringVector {
    private final List<String> items;

    public WStringVector() {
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

    public void add(String value) {
        items.add(value);
    }

    public String get(int index) {
        return items.get(index);
    }
}
