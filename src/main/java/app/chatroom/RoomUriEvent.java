/*
 * Event that carries the URI of one room, nothing else.
 */
package app.chatroom;

public final class RoomUriEvent {
    public String uri;

    public RoomUriEvent(String uri) {
        this.uri = uri;
    }
}
