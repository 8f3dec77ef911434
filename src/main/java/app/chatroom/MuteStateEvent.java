package app.chatroom;

/**
 * Posted when the mute state of chats changes; subscribers read the new state from the IM service.
 */
public final class MuteStateEvent {
}
