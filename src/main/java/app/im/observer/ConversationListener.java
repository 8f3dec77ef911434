/*
 * Callback set for a conversation search. It reports the search starting, timing out, being
 * cleared, finding nothing, refreshing and closing. Found items arrive as lists, and each result
 * callback carries flags saying whether more results remain and whether the batch is fresh.
 */
package app.im.observer;

import search.ConversationContact;

import com.cisco.jabber.service.im.search.FileSearchResultItem;
import com.cisco.jabber.service.im.search.MessageSearchResultItem;
import com.cisco.jabber.service.im.search.RoomSearchResultItem;

import java.util.ArrayList;

public interface ConversationListener {

  void onSearchStarted();

  void onSearchTimeout(long elapsedTime);

  void onSearchCleared();

  void onNoResults();

  void onMessagesFound(ArrayList<FileSearchResultItem> messagesFoundList,
      boolean hasMoreResult, boolean isFresh);

  void onPersonsFound(ArrayList<RoomSearchResultItem> persons,
      boolean hasMoreResult, boolean isFresh);

  void onRoomsFound(ArrayList<MessageSearchResultItem> roomsFound,
      boolean hasMoreResult, boolean isFresh);

  void onContactsFound(ArrayList<ConversationContact> incomingContacts);

  void onRefreshed();

  void onClosed();
}
