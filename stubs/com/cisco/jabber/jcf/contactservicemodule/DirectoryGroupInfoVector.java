// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.util.ArrayList;
import java.util.List;

public class DirectoryGroupInfoVector {
    private final List<DirectoryGroupInfo> items = new ArrayList<>();

    public DirectoryGroupInfoVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public DirectoryGroupInfo get(int i) {
        return items.get(i);
    }

    public void add(DirectoryGroupInfo item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
