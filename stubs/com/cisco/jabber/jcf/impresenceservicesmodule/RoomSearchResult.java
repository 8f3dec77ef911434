// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * A room found by a room search: its URI, its name and a line under the name (its subject).
 */
public class RoomSearchResult {
    private final String roomId;
    private final String roomName;
    private final String roomSubHeader;

    RoomSearchResult(String roomId, String roomName, String roomSubHeader) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.roomSubHeader = roomSubHeader;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomSubHeader() {
        return roomSubHeader;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RoomSearchResult && ((RoomSearchResult) other).roomId.equals(roomId);
    }

    @Override
    public int hashCode() {
        return roomId.hashCode();
    }
}
