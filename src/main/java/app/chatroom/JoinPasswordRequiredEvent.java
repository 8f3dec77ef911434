/*
 * Event carrying a room URI and the flag from a join-password callback.
 */
package app.chatroom;

public final class JoinPasswordRequiredEvent {
    public String uri;
    public boolean passwordRequired;

    public JoinPasswordRequiredEvent(String uri, boolean passwordRequired) {
        this.uri = uri;
        this.passwordRequired = passwordRequired;
    }
}
