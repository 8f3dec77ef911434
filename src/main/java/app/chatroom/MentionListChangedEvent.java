package app.chatroom;

/**
 * Posted when the list of mentions of the user changes; subscribers read it from PersistentChatManager.
 */
public final class MentionListChangedEvent {
}
