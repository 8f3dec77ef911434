/*
 * Holds two lists of bookmark items, pending and active, as public final references whose contents
 * can still change.
 */
package conversation;

import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;

import java.util.ArrayList;

public class ContactLists {

    public final ArrayList<TeamsBookmarkItem> pending;
    public final ArrayList<TeamsBookmarkItem> active;

    public ContactLists(ArrayList<TeamsBookmarkItem> pending,
                           ArrayList<TeamsBookmarkItem> active) {
        this.pending = pending;
        this.active = active;
    }

    /**
     * True only when both lists are empty; a null list throws a NullPointerException here.
     */
    public boolean isEmpty() {
        return pending.isEmpty() && active.isEmpty();
    }
}
