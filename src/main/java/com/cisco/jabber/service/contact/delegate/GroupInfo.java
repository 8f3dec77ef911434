/*
 * Equality and hash code use one identifier: the framework group's identifier, or the empty name
 * when there is no group. Name and child list take no part, so a renamed group, or one with other
 * children, still matches its earlier info.
 */
package com.cisco.jabber.service.contact.delegate;

import com.cisco.jabber.jcf.contactservicemodule.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the buddy list as the list screens show it: the framework group, its name when the
 * list was read, and the holders of the contacts it shows (sorted, offline ones left out when the
 * settings say so). Two infos are equal when they stand for the same group.
 */
public class GroupInfo {
    public final ContactGroup group;
    public final String name;
    private final List<ContactHolder> childes;

    public GroupInfo(ContactGroup group, List<ContactHolder> childes) {
        this.group = group;
        this.name = group == null ? "" : group.getName();
        // A null list becomes a new empty one. Otherwise the given list itself is kept and
        // getChildes returns it, so changes made by either side show in both.
        this.childes = childes == null ? new ArrayList<ContactHolder>() : childes;
    }

    public List<ContactHolder> getChildes() {
        return childes;
    }

    private String identifier() {
        // With a null group the name is "", so all infos without a group equal one another.
        return group == null ? name : group.getIdentifier();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof GroupInfo && identifier().equals(((GroupInfo) obj).identifier());
    }

    @Override
    public int hashCode() {
        return identifier().hashCode();
    }

    @Override
    public String toString() {
        return "GroupInfo{" + name + ", " + childes.size() + " contacts}";
    }
}
