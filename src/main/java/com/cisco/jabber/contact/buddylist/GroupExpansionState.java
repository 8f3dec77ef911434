/*
 * Tracks open groups in two modes: by default only groups in expanded are open, and after
 * expandAll every group is open except those in collapsed. expand and collapse update both sets,
 * so either mode reads the right answer.
 */
package com.cisco.jabber.contact.buddylist;

import com.cisco.jabber.service.contact.delegate.GroupInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which groups of the buddy list are open, so a rebuilt list opens the same ones. After
 * expandAll every group counts as open, new ones too, until it is collapsed on its own or clear
 * closes them all.
 */
class GroupExpansionState {
    private final Set<GroupInfo> expanded = new HashSet<>();
    private final Set<GroupInfo> collapsed = new HashSet<>();
    private boolean allExpanded;

    boolean isExpanded(GroupInfo groupInfo) {
        // Example: after expandAll and collapse(A), A reads closed while a new group B reads open.
        return allExpanded ? !collapsed.contains(groupInfo) : expanded.contains(groupInfo);
    }

    void expand(GroupInfo groupInfo) {
        expanded.add(groupInfo);
        collapsed.remove(groupInfo);
    }

    void collapse(GroupInfo groupInfo) {
        expanded.remove(groupInfo);
        collapsed.add(groupInfo);
    }

    void expandAll() {
        allExpanded = true;
        collapsed.clear();
    }

    boolean isAllExpanded() {
        return allExpanded;
    }

    void clear() {
        allExpanded = false;
        expanded.clear();
        collapsed.clear();
    }
}
