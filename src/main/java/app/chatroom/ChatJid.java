/*
 * Immutable event that ChatBookmarkItem posts when a field its row shows changes.
 */
package app.chatroom;

/**
 * Carries the JID of the room whose row changed.
 */
public final class ChatJid {
    private final String jid;

    public ChatJid(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
