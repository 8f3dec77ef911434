package app.chatroom;

/**
 * Posted when a conversation's capabilities change.
 */
public final class ConversationCapabilityEvent {
}
