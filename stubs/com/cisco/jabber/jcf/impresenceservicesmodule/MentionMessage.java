// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A message that mentions the user; getHighlightPositions gives where (byte offsets). */
public class MentionMessage extends MessageItem {
    private final HighlightPositionVector highlightPositions;
    private boolean read;

    MentionMessage(String id, long utcTimeStamp, String contactId, String contactName, String roomId, String roomName, String content,
                   HighlightPositionVector highlightPositions) {
        super(id, utcTimeStamp, contactId, contactName, roomId, roomName, content);
        this.highlightPositions = highlightPositions;
    }

    public boolean getRead() {
        return read;
    }

    void setRead(boolean read) {
        this.read = read;
    }

    public HighlightPositionVector getHighlightPositions() {
        return highlightPositions;
    }
}
