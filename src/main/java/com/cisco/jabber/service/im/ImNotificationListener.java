package com.cisco.jabber.service.im;

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationVector;

/**
 * Receives chat updates: one event, one changed conversation, the full list, a plain refresh, or a
 * new unread count.
 */
public interface ImNotificationListener {
    /**
     * Notify about a chat event.
     *
     * @param data single chat data
     */
    void onNotification(ImNotificationData data);

    /**
     * Notify that the chat is updated.
     *
     * @param conversation chat
     */
    void onConversationUpdated(InstantMessageConversation conversation);

    /**
     * Notify about the list of chats.
     *
     * @param conversations list of chat
     */
    void onConversationsUpdated(InstantMessageConversationVector conversations);

    /**
     * Refresh
     */
    void onRefresh();

    /**
     * Update the unread counter value
     *
     * @param count updated value
     */
    void onUnreadCountChanged(final int count);
}
