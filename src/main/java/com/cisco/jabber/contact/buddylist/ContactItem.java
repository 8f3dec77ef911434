/*
 * Represents one buddy list contact row as a group and contact pair, serving both as a list item
 * and as a ContactProvider that returns the wrapped contact.
 */
package com.cisco.jabber.contact.buddylist;

import com.cisco.jabber.contact.ContactProvider;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.service.contact.delegate.GroupInfo;

/**
 * A contact row of the buddy list: the contact and the group it is listed under. One contact in
 * two groups gives two items, so equality takes both the group and the contact.
 */
public class ContactItem implements BuddyListAdapter.BuddyListItem, ContactProvider {
    public final GroupInfo groupInfo;
    public final ContactHolder holder;

    public ContactItem(GroupInfo groupInfo, ContactHolder holder) {
        this.groupInfo = groupInfo;
        this.holder = holder;
    }

    @Override
    public Contact getContact() {
        return holder.contact;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public long getStableId() {
        // The int hash widened to long, so two items that are equal under equals, even from
        // separate rebuilds, get the same stable id.
        return hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContactItem)) {
            return false;
        }
        ContactItem other = (ContactItem) obj;
        return groupInfo.equals(other.groupInfo) && holder.equals(other.holder);
    }

    @Override
    public int hashCode() {
        // Combines both parts as 31 times the group hash plus the holder hash, in line with
        // equals, which needs both to match.
        return 31 * groupInfo.hashCode() + holder.hashCode();
    }
}
