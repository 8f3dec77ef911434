package app.chatroom;

/**
 * Posted when the persistent chat rooms could not be retrieved.
 */
public final class FailedRetrieveEvent {
}
