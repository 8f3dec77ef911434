/*
 * Immutable event that ChatBookmarkItem posts when the room's last message time changes.
 */
package app.chatroom;

/**
 * Carries the JID of a room whose row must move to its sorted place.
 */
public final class ContactJid {
    private final String jid;

    public ContactJid(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
