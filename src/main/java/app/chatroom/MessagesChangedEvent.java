package app.chatroom;

/**
 * Posted when the unread counts of persistent chat filters change.
 */
public final class MessagesChangedEvent {
}
