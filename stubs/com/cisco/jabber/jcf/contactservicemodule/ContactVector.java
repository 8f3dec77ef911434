// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.util.ArrayList;
import java.util.List;

public class ContactVector {
    private final List<Contact> items = new ArrayList<>();

    public ContactVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Contact get(int i) {
        return items.get(i);
    }

    public void add(Contact item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
