// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter the server runs over the rooms (ContactServerSide.addPersistentChatFilter): the messages that matched
 * it, and how many of them arrived while the filter was not shown.
 */
public class PersistentChatFilter {
    private final String name;
    private final List<ConversationMessage> matched = new ArrayList<>();
    private final List<ConversationMessage> delivered = new ArrayList<>();
    private final List<PersistentChatFilterObserver> observers = new ArrayList<>();
    private boolean visible;
    private boolean requested;
    private int unreadMessagesCount;

    PersistentChatFilter(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public void addObserver(PersistentChatFilterObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PersistentChatFilterObserver observer) {
        observers.remove(observer);
    }

    private static ConversationMessageVector vector(List<ConversationMessage> messages) {
        ConversationMessageVector vector = new ConversationMessageVector();
        for (ConversationMessage message : messages) {
            vector.add(message);
        }
        return vector;
    }

    /** The matched messages handed out so far (RequestMatchedMessages hands out the first ones). */
    public ConversationMessageVector getMessages() {
        return vector(delivered);
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /** Hands out the messages that matched so far; later matches follow as they come. */
    public void RequestMatchedMessages() {
        requested = true;
        List<ConversationMessage> fresh = new ArrayList<>(matched);
        fresh.removeAll(delivered);
        if (!fresh.isEmpty()) {
            delivered.addAll(fresh);
            ConversationMessageVector all = vector(delivered);
            ConversationMessageVector added = vector(fresh);
            for (PersistentChatFilterObserver observer : new ArrayList<>(observers)) {
                observer.OnMessagesChanged(all, added);
            }
        }
    }

    /** While the filter is shown its messages count as read. */
    public void setIsVisible(boolean visible) {
        this.visible = visible;
        if (visible && unreadMessagesCount > 0) {
            setUnread(0);
        }
    }

    /** The user closed the filter's view; matches count as unread again until it is shown. */
    public void CloseConversation() {
        visible = false;
    }

    private void setUnread(int count) {
        unreadMessagesCount = count;
        for (PersistentChatFilterObserver observer : new ArrayList<>(observers)) {
            observer.OnUnreadMessagesCountChanged();
        }
        PersistentChatRooms.get().filterUnreadCountChanged();
    }

    /** A message matched the filter on the server. Returns whether it arrived while the filter was hidden. */
    boolean addMatch(ConversationMessage message) {
        matched.add(message);
        if (requested) {
            RequestMatchedMessages();
            for (PersistentChatFilterObserver observer : new ArrayList<>(observers)) {
                observer.OnLastPlainTextMessageReceivedChanged();
            }
        }
        if (!visible) {
            setUnread(unreadMessagesCount + 1);
            return true;
        }
        return false;
    }
}
