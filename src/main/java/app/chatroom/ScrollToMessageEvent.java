package app.chatroom;

/**
 * Posted when the message a room should scroll to changes.
 */
public final class ScrollToMessageEvent {
}
