/*
 * Instances are immutable and come only from the static factories, because the constructor is
 * private. Every getter has a twin that returns the same field, so code written against either
 * name reads one value. REMOVE, UPDATE and MOVE always cover a single row; only an insert carries
 * a row count above one or the new-message flag.
 */
package com.cisco.jabber.service.im;

/**
 * A change of a chat's message (or invite) list, in the terms a RecyclerView adapter is notified
 * with: what changed, where, how many rows, and whether new messages arrived.
 */
public final class ChatMsgChangedEvent {

    public enum Type {
        ADD,
        REMOVE,
        UPDATE,
        MOVE,
        ALL
    }

    private final Type type;
    /**
     * Start row of the change; for MOVE, the row the item leaves.
     */
    private final int position;
    private final int count;
    /**
     * Equals position for every type except MOVE, where it is the destination row.
     */
    private final int toPosition;
    private final boolean newMessages;

    private ChatMsgChangedEvent(Type type, int position, int count, int toPosition, boolean newMessages) {
        this.type = type;
        this.position = position;
        this.count = count;
        this.toPosition = toPosition;
        this.newMessages = newMessages;
    }

    /**
     * count rows inserted at index; fromRemote marks them as newly received messages.
     */
    public static ChatMsgChangedEvent inserted(int index, int count, boolean fromRemote) {
        // Example: inserted(5, 3, true) describes rows 5 to 7 as added, all newly received, with
        // toPosition 5.
        return new ChatMsgChangedEvent(Type.ADD, index, count, index, fromRemote);
    }

    public static ChatMsgChangedEvent itemsInserted(int index, int count, boolean fromRemote) {
        return inserted(index, count, fromRemote);
    }

    public static ChatMsgChangedEvent removed(int index) {
        // Always one row, so removing three rows takes three events.
        return new ChatMsgChangedEvent(Type.REMOVE, index, 1, index, false);
    }

    public static ChatMsgChangedEvent itemRemoved(int index) {
        return removed(index);
    }

    public static ChatMsgChangedEvent moved(int fromIndex, int toIndex) {
        // Example: moved(2, 7) gives position 2, toPosition 7 and count 1.
        return new ChatMsgChangedEvent(Type.MOVE, fromIndex, 1, toIndex, false);
    }

    public static ChatMsgChangedEvent changed(int index) {
        return new ChatMsgChangedEvent(Type.UPDATE, index, 1, index, false);
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns the same field as getType; the other paired getters below do the same for their
     * fields.
     */
    public Type getChangeType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public int getPositionStart() {
        return position;
    }

    public int getCount() {
        return count;
    }

    public int getItemCount() {
        return count;
    }

    public int getToPosition() {
        return toPosition;
    }

    public boolean hasNewMessages() {
        return newMessages;
    }

    public boolean isNewMessage() {
        return newMessages;
    }

    @Override
    public String toString() {
        return "ChatMsgChangedEvent{" + type + ", position=" + position + ", count=" + count
                + ", toPosition=" + toPosition + ", new=" + newMessages + "}";
    }
}
