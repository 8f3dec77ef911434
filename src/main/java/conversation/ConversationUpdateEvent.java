package conversation;

/**
 * Posted when the conversations changed and lists built from them should be rebuilt.
 */
public final class ConversationUpdateEvent {
}
