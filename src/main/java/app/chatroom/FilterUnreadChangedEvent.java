package app.chatroom;

/**
 * Posted when the unread count of a chat room filter changes.
 */
public final class FilterUnreadChangedEvent {
}
