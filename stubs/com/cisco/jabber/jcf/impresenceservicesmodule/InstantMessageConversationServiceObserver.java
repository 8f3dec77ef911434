// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.global.StringVector;

/** The app overrides the On... methods it listens to. */
public class InstantMessageConversationServiceObserver {
    public void OnBulkUpdateInProgressChanged() {
    }

    public void OnCapabilitiesChanged() {
    }

    public void OnDefaultIncomingMessageFontChanged() {
    }

    public void OnDefaultOutgoingMessageFontChanged() {
    }

    public void OnEnableReformattingIncomingMessageChanged() {
    }

    public void OnFlagMessageItemsChanged(FlagMessageItemVector added, FlagMessageItemVector removed, FlagMessageItemVector updated) {
    }

    public void OnGlobalNotificationOptionChanged() {
    }

    public void OnGroupChatInvitesChanged(GroupChatInviteVector added, GroupChatInviteVector deleted) {
    }

    public void OnGroupChatPersistentRoomsChanged(PersistentChatRoomInformationVector added, PersistentChatRoomInformationVector removed) {
    }

    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnInstantMessageConversationsChanged(InstantMessageConversationVector added, InstantMessageConversationVector removed) {
    }

    public void OnIsSyncingChanged() {
    }

    public void OnMentionMessagesChanged(MentionMessageVector added, MentionMessageVector removed, MentionMessageVector updated) {
    }

    public void OnPChatGlobalMutedChanged() {
    }

    public void OnPersistentChatBookmarksChanged(PersistentChatBookmarkVector added, PersistentChatBookmarkVector deleted) {
    }

    public void OnPersistentChatBookmarksUnreadMessageCountChanged() {
    }

    public void OnPersistentChatCreateChatRoomServicesChanged(StringVector added, StringVector removed) {
    }

    public void OnPersistentChatFiltersChanged(PersistentChatFilterVector added, PersistentChatFilterVector deleted) {
    }

    public void OnPersistentChatFiltersUnreadMessagesCountChanged() {
    }

    public void OnPersistentChatSearchesChanged(PersistentChatSearchVector added, PersistentChatSearchVector deleted) {
    }

    public void OnPlayNotificationOnAnyIMChanged() {
    }

    public void OnPlayNotificationOnFirstIMChanged() {
    }

    public void OnPlayNotificationOnSendingIMChanged() {
    }

    public void OnPreviouslySelectedNotificationChanged() {
    }

    public void OnRoomCatalogueRetrievalInProgressChanged() {
    }
}
