package conversation;

/**
 * Posted when the list of flagged messages changes.
 */
public final class FlaggedMessagesChanged {
}
