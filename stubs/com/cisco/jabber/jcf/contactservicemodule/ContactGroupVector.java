// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupVector {
    private final List<ContactGroup> items = new ArrayList<>();

    public ContactGroupVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ContactGroup get(int i) {
        return items.get(i);
    }

    public void add(ContactGroup item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
