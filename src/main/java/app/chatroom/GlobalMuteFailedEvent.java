package app.chatroom;

/**
 * Posted when turning the global mute of chat rooms on or off failed.
 */
public final class GlobalMuteFailedEvent {
}
