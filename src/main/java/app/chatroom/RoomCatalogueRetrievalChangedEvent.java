package app.chatroom;

/**
 * Posted when room catalogue retrieval starts or stops; subscribers ask PersistentChatManager whether it is still running.
 */
public final class RoomCatalogueRetrievalChangedEvent {
}
