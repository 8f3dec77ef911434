package app.chatroom;

/**
 * Posted when a chat room's information changes.
 */
public final class ChatRoomStateEvent {
}
