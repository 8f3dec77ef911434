/*
 * Caches the signed-in user's persistent-chat bookmarks, mention messages and flagged messages,
 * and opens chats for them. The conversation service pushes changes through
 * updateConversationList, updateMentionList and updateFlagMessageList. Each of these edits the
 * local collections and then posts an event on EventDispatcher so views can reload. Actions such
 * as mute, favorite, mark as read and remove go straight to the bookmark or to the lazily fetched
 * InstantMessageConversationService. The instance registers for lifecycle callbacks at
 * construction and drops all cached items when the primary service signs out.
 */
package com.cisco.jabber.im.teams.mode;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import events.EventDispatcher;

import com.cisco.jabber.im.chat.preview.PreviewFileDownloadManager;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationUnreadCountType;
import com.cisco.jabber.jcf.impresenceservicesmodule.FlagMessageItem;
import com.cisco.jabber.jcf.impresenceservicesmodule.FlagMessageItemVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageItem;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmark;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmarkVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.GroupChatLauncher;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import conversation.ContactLists;
import conversation.FlaggedMessagesChanged;
import conversation.MentionsChanged;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListManager implements LifeCycleManager.PrimaryServiceListener {

    /**
     * Items are matched by bookmark JID; getConversations hands out this live list, not a copy.
     */
    private List<TeamsBookmarkItem> conversations = new ArrayList<>();
    private List<MentionMessageItem> mentions = new ArrayList<>();
    /**
     * Keyed by message id, so an id appears at most once; adds for an id already present are
     * ignored.
     */
    private Map<String, FlaggedMessageItem> flaggedMessages = new HashMap<>();
    /**
     * Fetched on first use by getConversationService and kept across sign-out, since clearCache
     * does not reset it.
     */
    private InstantMessageConversationService conversationService;

    public ConversationListManager() {
        // This registration is what routes sign-out to clearCache.
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
    }

    /**
     * Base extras for opening a persistent group chat: the target URI, the chat type, and
     * KEY_I_MENU set to 3; the two variants below build on this bundle.
     */
    private Bundle buildChatBundle(String chatUri) {
        final Bundle bundle = new Bundle();
        bundle.putInt("KEY_I_MENU", 3);
        bundle.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT
                .toString());
        bundle.putString("TO_CHAT_URI", chatUri);
        return bundle;
    }

    /**
     * Adds the message to scroll to and sets KEY_IS_REAL_MESSAGE_ID to false; KEY_I_MENU is
     * written again with the same value.
     */
    private Bundle buildChatBundleWithMessage(String uri, String messageId) {
        final Bundle bundle = buildChatBundle(uri);
        bundle.putString("KEY_SCROLL_TO_MESSAGE_ID", messageId);
        bundle.putBoolean("KEY_IS_REAL_MESSAGE_ID", false);
        bundle.putInt("KEY_I_MENU", 3);
        return bundle;
    }

    /**
     * Same as buildChatBundleWithMessage, except that KEY_IS_REAL_MESSAGE_ID is left absent from
     * the bundle.
     */
    private Bundle buildScrollBundle(String uri, String messageId) {
        final Bundle bundle = buildChatBundle(uri);
        bundle.putString("KEY_SCROLL_TO_MESSAGE_ID", messageId);
        bundle.putInt("KEY_I_MENU", 3);
        return bundle;
    }

    /**
     * There is no static field here: the instance is looked up on each call through
     * JcfServiceManager, which holds it via the instant message manager.
     */
    public static ConversationListManager getInstance() {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getTeamsModeManager();
    }

    public int getUnreadCount(ConversationUnreadCountType type) {
        // A null type returns 0 without touching the conversation service.
        return type != null ? getConversationService().RetrieveConversationUnreadCount(type) : 0;
    }

    @Nullable
    private MentionMessageItem findMention(MentionMessage mentionMessage) {
        // Null input yields null; otherwise a linear scan by message id returns the first match.
        if (mentionMessage == null) {
            return null;
        }

        for (MentionMessageItem item : mentions) {
            if (TextUtils.equals(mentionMessage.getId(), item.getId())) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    private InstantMessageConversationService getConversationService() {
        // The first call stores the service from SFHelper; later calls reuse it.
        if (conversationService == null) {
            conversationService = SFHelper.getIMConversationService();
        }
        return conversationService;
    }

    @Nullable
    private TeamsBookmarkItem findConversation(PersistentChatBookmark bookmark) {
        // Linear scan comparing the bookmark JID to each item's JID; the first match wins, and
        // null is returned if none matches.
        for (TeamsBookmarkItem item : conversations) {
            if (TextUtils.equals(bookmark.getJID(), item.getJid())) {
                return item;
            }
        }
        return null;
    }

    private void startChat(Bundle bundle, String uri, Activity activity) {
        // If the service already has a conversation for the URI, the chat opens directly.
        // Otherwise the same bundle goes into a GroupChatLauncher that is handed to joinRoom.
        if (getInstance().isConversationPresentByUri(uri)) {
            ChatUtils.startChatByUri(activity, uri, bundle);
        } else {
            GroupChatLauncher chatLauncher = new GroupChatLauncher(activity, null, bundle);
            JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().joinRoom(chatLauncher, uri);
        }
    }

    public void setFavorite(@Nullable TeamsBookmarkItem item, Boolean favorite) {
        // Null items are ignored; the flag is set on the bookmark itself, and the local list is
        // not edited here.
        if (item != null) {
            item.getBookmark().SetAsFavorite(favorite);
        }
    }

    public void mute(@Nullable TeamsBookmarkItem item) {
        // Mute is only sent when the item is not already muted, so repeated calls issue no
        // duplicate requests; unmute below mirrors this check.
        if (item != null && !item.getMuted()) {
            item.getBookmark().Mute();
        }
    }

    public void unmute(@Nullable TeamsBookmarkItem item) {
        if (item != null && item.getMuted()) {
            item.getBookmark().Unmute();
        }
    }

    public void updateConversationList(PersistentChatBookmarkVector addList, PersistentChatBookmarkVector removeList) {
        // Null vectors count as size 0, so either list may be omitted.
        long removeSize = removeList == null ? 0 : removeList.size();
        long addSize = addList == null ? 0 : addList.size();
        Logger.log(Logger.LoggerModule.IM, this, "updateConversationList", "remove size:" + removeSize + " add size:" + addSize);

        // Removals run before additions, so a bookmark present in both lists ends up as a newly
        // built item. Removal unregisters the old item before dropping it. Example: remove [A, Z]
        // with Z unknown and add [B] posts an event with removed [A] and added [B].
        ArrayList<TeamsBookmarkItem> removeItemList = new ArrayList<>((int) removeSize);
        for (int i = 0; i < removeSize; ++i) {
            PersistentChatBookmark bookmark = removeList.get(i);
            if (bookmark == null) {
                continue;
            }

            TeamsBookmarkItem item = findConversation(bookmark);
            if (item != null) {
                item.unregister();
                conversations.remove(item);
                removeItemList.add(item);
            }
        }

        ArrayList<TeamsBookmarkItem> addItemList = new ArrayList<>((int) addSize);
        for (int i = 0; i < addSize; ++i) {
            PersistentChatBookmark bookmark = addList.get(i);
            if (bookmark == null) {
                continue;
            }

            TeamsBookmarkItem teamsBookmarkItem = new TeamsBookmarkItem(bookmark);
            conversations.add(teamsBookmarkItem);

            // Group chats without an avatar get one requested
            if (!teamsBookmarkItem.isP2PChat() && teamsBookmarkItem.getBookmark().getAvatar() == null) {
                JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().fetchRoomAvatar(teamsBookmarkItem.getJid());
            }

            addItemList.add(teamsBookmarkItem);
        }

        // The event is posted even when both lists are empty, and it carries only the item objects
        // actually removed and added.
        EventDispatcher.getInstance().post(new ContactLists(addItemList, removeItemList));
    }

    public void updateFlagMessageList(FlagMessageItemVector addList, FlagMessageItemVector removeList, FlagMessageItemVector updateList) {
        // Sections run in the order remove, update, add. Each section is skipped when its vector
        // is null or empty, and null entries are ignored.
        if (removeList != null && !removeList.isEmpty()) {
            final int removeSize = (int) removeList.size();
            Logger.log(Logger.LoggerModule.IM, this, "updateFlagMessageList", "flag message removed size: " + removeSize);

            for (int i = 0; i < removeSize; ++i) {
                MessageItem messageItem = removeList.get(i);
                if (messageItem != null) {
                    flaggedMessages.remove(messageItem.getId());
                }
            }
        }

        if (updateList != null && !updateList.isEmpty()) {
            final int updatedSize = (int) updateList.size();
            Logger.log(Logger.LoggerModule.IM, this, "updateFlagMessageList", "flag message updated size: " + updatedSize);

            for (int i = 0; i < updatedSize; ++i) {
                MessageItem messageItem = updateList.get(i);
                if (messageItem != null) {
                    // Updates only refresh items already held; an update for an id not in the map
                    // does not add it.
                    FlaggedMessageItem flaggedMessageItem = flaggedMessages.get(messageItem.getId());
                    if (flaggedMessageItem != null) {
                        flaggedMessageItem.refresh();
                    }
                }
            }
        }

        if (addList != null && !addList.isEmpty()) {
            final int addSize = (int) addList.size();
            Logger.log(Logger.LoggerModule.IM, this, "updateFlagMessageList", "flag message added size: " + addSize);

            for (int i = 0; i < addSize; ++i) {
                FlagMessageItem messageItem = addList.get(i);
                // An id that is already flagged keeps its existing item, so re-adding does not
                // reset it. Example: with map {m1}, adding [m1, m2] creates only the m2 item.
                if (messageItem != null && !flaggedMessages.containsKey(messageItem.getId())) {
                    FlaggedMessageItem flaggedMessageItem = new FlaggedMessageItem(messageItem);
                    flaggedMessages.put(messageItem.getId(), flaggedMessageItem);
                }
            }
        }

        // Posted after every call, even when all three vectors were null.
        EventDispatcher.getInstance().post(new FlaggedMessagesChanged());
    }

    public void updateMentionList(MentionMessageVector addList, MentionMessageVector removeList,
                                  MentionMessageVector updateList) {
        if (removeList != null && !removeList.isEmpty()) {
            final int removeSize = (int) removeList.size();
            for (int i = 0; i < removeSize; ++i) {
                MentionMessage mentionMessage = removeList.get(i);
                if (mentionMessage == null) {
                    continue;
                }
                // An unknown id gives null, and mentions.remove(null) leaves the list unchanged.
                MentionMessageItem item = findMention(mentionMessage);
                mentions.remove(item);
            }
        }

        if (updateList != null && !updateList.isEmpty()) {
            final int updatedSize = (int) updateList.size();
            for (int i = 0; i < updatedSize; ++i) {
                MentionMessage mentionMessage = updateList.get(i);
                if (mentionMessage == null) {
                    continue;
                }
                MentionMessageItem item = findMention(mentionMessage);
                if (item != null) {
                    item.refresh();
                }
            }
        }

        if (addList != null && !addList.isEmpty()) {
            final int addSize = (int) addList.size();
            for (int i = 0; i < addSize; ++i) {
                MentionMessage mentionMessage = addList.get(i);
                if (mentionMessage == null) {
                    continue;
                }
                // Mentions are appended as given; unlike flagged messages, there is no id check
                // before adding.
                MentionMessageItem item = new MentionMessageItem(mentionMessage);
                mentions.add(item);
            }
        }

        // As with the flag update, this is posted even when nothing changed.
        EventDispatcher.getInstance().post(new MentionsChanged());
    }

    public void updateConversation(@Nullable InstantMessageConversation conversation) {
        // Forwarded only for a non-null conversation while Jabber is active; otherwise the update
        // is dropped.
        if (conversation != null && JabberUtils.isJabberActive()) {
            JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().onConversationUpdated(conversation);
        }
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        //NO-OP
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        clearCache();
    }

    private void clearCache() {
        // Each conversation item is unregistered before the list is cleared, matching removal in
        // updateConversationList; preview downloads are then told about the sign-out.
        for (TeamsBookmarkItem item : conversations) {
            item.unregister();
        }
        conversations.clear();
        mentions.clear();
        flaggedMessages.clear();
        PreviewFileDownloadManager.INSTANCE.onSignOut();
    }

    @Nullable
    public TeamsBookmarkItem findConversationByUri(String uri) {
        for (TeamsBookmarkItem item : conversations) {
            if (TextUtils.equals(uri, item.getJid())) {
                return item;
            }
        }
        return null;
    }

    public List<TeamsBookmarkItem> getConversations() {
        return conversations;
    }

    public List<FlaggedMessageItem> getFlaggedMessages() {
        // Returns a fresh copy in HashMap iteration order, so no ordering is guaranteed, and edits
        // to the copy don't affect the cache.
        return new ArrayList<>(flaggedMessages.values());
    }

    public int getFlaggedMessageCount() {
        return flaggedMessages.size();
    }

    public List<MentionMessageItem> getMentions() {
        return mentions;
    }

    public boolean isConversationPresent(TeamsBookmarkItem item) {
        return isConversationPresentByUri(item.getJid());
    }

    public boolean isConversationPresentByUri(String jid) {
        // Presence is decided by the conversation service's getConversationByUri, not by the local
        // bookmark list.
        return getConversationService().getConversationByUri(jid) != null;
    }

    public void removeConversation(TeamsBookmarkItem bookmarkItem) {
        if (bookmarkItem == null) {
            return;
        }
        // Asks the service to remove the bookmark; the local conversations list is not changed
        // here.
        PersistentChatBookmarkVector list = new PersistentChatBookmarkVector();
        list.add(bookmarkItem.getBookmark());
        getConversationService().RemovePersistentChatBookmarks(list);
    }

    public void removeConversationByUri(String uri) {
        PersistentChatBookmarkVector list = new PersistentChatBookmarkVector();
        // Only the first item with a matching JID is sent; with no match, an empty vector is still
        // passed to the service.
        for (TeamsBookmarkItem item : conversations) {
            if (TextUtils.equals(uri, item.getJid())) {
                list.add(item.getBookmark());
                break;
            }
        }
        getConversationService().RemovePersistentChatBookmarks(list);
    }

    public void markAsRead(@Nullable TeamsBookmarkItem item) {
        // Marks the bookmark as read; null items are ignored.
        if (item != null) {
            item.getBookmark().MarkAsRead();
        }
    }

    public void startChat(String chatUri, Activity activity) {
        startChat(buildChatBundle(chatUri), chatUri, activity);
    }

    public void openChatScrolledToMessage(String chatUri, String messageId, Activity activity) {
        // Opens the chat with KEY_SCROLL_TO_MESSAGE_ID set and KEY_IS_REAL_MESSAGE_ID absent;
        // openChatWithMessage below sets that flag to false.
        startChat(buildScrollBundle(chatUri, messageId), chatUri, activity);
    }

    public void openChatWithMessage(String chatUri, String messageId, Activity activity) {
        startChat(buildChatBundleWithMessage(chatUri, messageId), chatUri, activity);
    }
}
