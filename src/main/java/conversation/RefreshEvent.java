package conversation;

/**
 * Posted when the conversation lists are to be redrawn with their current state.
 */
public final class RefreshEvent {
}
