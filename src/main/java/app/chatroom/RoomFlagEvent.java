/*
 * Event pairing a room URI with a boolean flag.
 */
package app.chatroom;

public final class RoomFlagEvent {
    public boolean flag;
    public String uri;

    public RoomFlagEvent(String uri, boolean flag) {
        this.uri = uri;
        this.flag = flag;
    }
}
