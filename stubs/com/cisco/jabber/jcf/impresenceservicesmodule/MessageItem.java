// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A stored message as listed outside its conversation (flagged or mentioning messages). */
public class MessageItem {
    private final String id;
    private final String contactId;
    private final String roomId;
    private String contactName;
    private String roomName;
    private String content;
    private long utcTimeStamp;

    MessageItem(String id, long utcTimeStamp, String contactId, String contactName, String roomId, String roomName, String content) {
        this.id = id;
        this.utcTimeStamp = utcTimeStamp;
        this.contactId = contactId;
        this.contactName = contactName;
        this.roomId = roomId;
        this.roomName = roomName;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public long getUtcTimeStamp() {
        return utcTimeStamp;
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getContent() {
        return content;
    }
}
