package conversation;

/**
 * Posted when the list of messages that mention the user changes.
 */
public final class MentionsChanged {
}
