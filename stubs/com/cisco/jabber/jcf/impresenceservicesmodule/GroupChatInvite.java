// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.UUID;

/**
 * An invitation to a group chat or a room that another user sent (ContactServerSide.groupChatInvite).
 * Accepting an invitation to a room joins it; accepting or rejecting takes the invitation off the list.
 */
public class GroupChatInvite {
    private static long lastId;

    private final long id;
    private final String guid = UUID.randomUUID().toString();
    private final String uri;
    private final Contact inviter;
    private final String groupChatName;
    private final boolean persistent;
    private final long utcTimestamp;
    private final long utcTimeReceived;

    GroupChatInvite(String uri, Contact inviter, String groupChatName, boolean persistent, long utcTimestamp) {
        synchronized (GroupChatInvite.class) {
            id = ++lastId;
        }
        this.uri = uri;
        this.inviter = inviter;
        this.groupChatName = groupChatName == null ? "" : groupChatName;
        this.persistent = persistent;
        this.utcTimestamp = utcTimestamp;
        this.utcTimeReceived = System.currentTimeMillis() * 1000L;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    /** The URI of the group chat or room. */
    public String getUri() {
        return uri;
    }

    public Contact getInviter() {
        return inviter;
    }

    public String getGroupChatName() {
        return groupChatName;
    }

    public boolean getIsPersistent() {
        return persistent;
    }

    /** When the inviter sent it (milliseconds since 1970, UTC). */
    public long getUtcTimestamp() {
        return utcTimestamp;
    }

    /** When this client received it (milliseconds since 1970, UTC). */
    public long getUTCTimeReceived() {
        return utcTimeReceived;
    }

    public void Accept() {
        PersistentChatRooms.get().answerInvite(this, true);
    }

    public void Reject() {
        PersistentChatRooms.get().answerInvite(this, false);
    }
}
