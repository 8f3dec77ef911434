package app.chatroom;

/**
 * Posted when the room bookmarks change; subscribers read the new list from PersistentChatManager.
 */
public final class BookmarksChangedEvent {
}
