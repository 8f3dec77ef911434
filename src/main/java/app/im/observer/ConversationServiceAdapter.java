/*
 * Supplies empty implementations of the conversation service observer callbacks, so a subclass
 * overrides only the change notifications it needs. Each body here ignores its arguments and
 * returns at once without calling the parent. A subclass that keeps a body therefore drops that
 * notification silently.
 */
package app.im.observer;

import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.FlagMessageItemVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInviteVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationServiceObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmarkVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatFilterVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatSearchVector;

public class ConversationServiceAdapter extends InstantMessageConversationServiceObserver {

  @Override
  public void OnBulkUpdateInProgressChanged() {

  }

  @Override
  public void OnCapabilitiesChanged() {

  }

  @Override
  public void OnDefaultIncomingMessageFontChanged() {

  }

  @Override
  public void OnDefaultOutgoingMessageFontChanged() {

  }

  @Override
  public void OnEnableReformattingIncomingMessageChanged() {

  }

  /**
   * Flag changes arrive as three vectors in the order new, deleted, updated. An override must keep
   * that parameter order to read each set correctly.
   */
  @Override
  public void OnFlagMessageItemsChanged(FlagMessageItemVector newFlags,
      FlagMessageItemVector deletedFlags, FlagMessageItemVector updatedFlags) {

  }

  @Override
  public void OnGroupChatInvitesChanged(GroupChatInviteVector newGroupChatInvites,
      GroupChatInviteVector deletedGroupChatInvites) {

  }

  @Override
  public void OnGuidChanged() {

  }

  @Override
  public void OnInfoChanged() {

  }

  @Override
  public void OnIsSyncingChanged() {

  }

  /**
   * Mention changes come in the order new, updated, deleted. This is the reverse of the flag
   * callback for the last two vectors, so copying parameter names between the two overrides would
   * swap their meaning.
   */
  @Override
  public void OnMentionMessagesChanged(MentionMessageVector newMentions,
      MentionMessageVector updatedMentions, MentionMessageVector deletedMentions) {

  }

  @Override
  public void OnPChatGlobalMutedChanged() {

  }

  /**
   * Bookmark changes come as a pair of vectors, new then deleted, with no updated set. The filter
   * and search callbacks below follow the same new-then-deleted pattern.
   */
  @Override
  public void OnPersistentChatBookmarksChanged(PersistentChatBookmarkVector newBookmarks,
      PersistentChatBookmarkVector deletedBookmarks) {

  }

  @Override
  public void OnPersistentChatBookmarksUnreadMessageCountChanged() {

  }

  /**
   * Unlike the typed vectors elsewhere, added and removed chat-room services arrive as plain
   * StringVector pairs.
   */
  @Override
  public void OnPersistentChatCreateChatRoomServicesChanged(
      StringVector createChatRoomServicesAdded, StringVector createChatRoomServicesRemoved) {

  }

  @Override
  public void OnPersistentChatFiltersChanged(PersistentChatFilterVector newFilters,
      PersistentChatFilterVector deletedFilters) {

  }

  @Override
  public void OnPersistentChatFiltersUnreadMessagesCountChanged() {

  }

  @Override
  public void OnPersistentChatSearchesChanged(PersistentChatSearchVector newSearches,
      PersistentChatSearchVector deletedSearches) {

  }

  @Override
  public void OnPlayNotificationOnAnyIMChanged() {

  }

  @Override
  public void OnPlayNotificationOnFirstIMChanged() {

  }

  @Override
  public void OnPlayNotificationOnSendingIMChanged() {

  }

  @Override
  public void OnPreviouslySelectedNotificationChanged() {

  }

}
