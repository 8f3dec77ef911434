/*
 * Callbacks for chat events, each keyed by a conversation id except user updates and refresh.
 */
package com.cisco.jabber.service.im;

public interface ChatEventListener {
    void onConversationOpened(final String conversationId);

    void onMessageReceived(final String conversationId);

    void onUserUpdated(final String userAddress, final String displayName);

    void onRefresh();

    void onError(final String conversationId);

}
