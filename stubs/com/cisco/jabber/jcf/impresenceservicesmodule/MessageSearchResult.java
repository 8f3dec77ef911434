// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A stored message that matched a message search. */
public class MessageSearchResult {
    private final String id;
    private final String roomId;
    private final String roomName;
    private final String contactName;
    private final String content;
    private final long utcTimeStamp;

    MessageSearchResult(String id, String roomId, String roomName, String contactName, String content, long utcTimeStamp) {
        this.id = id;
        this.roomId = roomId;
        this.roomName = roomName;
        this.contactName = contactName;
        this.content = content;
        this.utcTimeStamp = utcTimeStamp;
    }

    public String getId() {
        return id;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContent() {
        return content;
    }

    public long getUtcTimeStamp() {
        return utcTimeStamp;
    }
}
