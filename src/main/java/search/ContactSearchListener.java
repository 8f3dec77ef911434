/*
 * Gets the people found in a conversation for a mention search, all in one call.
 */
package search;

import java.util.List;

/**
 * Hears the people found in a conversation for a mention (InstantMessageManager.searchContactsInConversation).
 */
public interface ContactSearchListener {
    void onContactsFound(List<ConversationContact> contacts);
}
