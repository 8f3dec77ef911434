/*
 * A placeholder list entry that marks where unread messages begin. It has no sender or text and
 * carries only the timestamp that ChatMessageStore sets before placing it.
 */
package com.cisco.jabber.service.im.data;

import android.content.Context;

public final class NewMessageMarker implements IChatMsg {
    private long timestamp;


    @Override
    public String getSenderUri() {
        return "";
    }

    @Override
    public String getSenderName() {
        return "";
    }

    @Override
    public String getId() {
        // A fixed id shared by every marker.
        return "NEW_MESSAGE_SEPARATOR";
    }

    @Override
    public long getUtcTimestamp() {
        return this.timestamp;
    }

    @Override
    public String getDisplayText(Context context) {
        return "";
    }

    @Override
    public IChatMsg.MessageTypes getType() {
        return MessageTypes.NEW_MESSAGE_MARKER;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
