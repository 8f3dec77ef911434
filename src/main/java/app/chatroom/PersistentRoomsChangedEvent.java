package app.chatroom;

/**
 * Posted when persistent rooms are added or removed; subscribers refresh their room lists.
 */
public final class PersistentRoomsChangedEvent {
}
