// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

public class GroupChatInviteVector {
    private final List<GroupChatInvite> items = new ArrayList<>();

    public GroupChatInviteVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public GroupChatInvite get(int i) {
        return items.get(i);
    }

    public void add(GroupChatInvite item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
