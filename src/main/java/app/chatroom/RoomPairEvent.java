/*
 * Event carrying a key and a value, both strings.
 */
package app.chatroom;

public final class RoomPairEvent {
    public String key;
    public String value;

    public RoomPairEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
