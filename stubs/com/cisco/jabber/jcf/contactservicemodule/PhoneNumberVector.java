// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberVector {
    private final List<PhoneNumber> items = new ArrayList<>();

    public PhoneNumberVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public PhoneNumber get(int i) {
        return items.get(i);
    }

    public void add(PhoneNumber item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
