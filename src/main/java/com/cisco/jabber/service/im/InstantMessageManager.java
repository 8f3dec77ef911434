package com.cisco.jabber.service.im;

import static com.cisco.jabber.utils.Logger.LoggerModule.CONVERSATION;
import static com.cisco.jabber.utils.Logger.LoggerModule.IM;
import static com.cisco.jabber.utils.Logger.LoggerModule.PERSISTENT_CHAT;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.im.chat.PendingContactTipManager;
import com.cisco.jabber.im.htmlchat.InvitationList;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ContactUriType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationAlreadyExistsCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationErrorCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.FileControlPolicy;
import com.cisco.jabber.jcf.impresenceservicesmodule.FlagMessageItemVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInviteVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMCommandMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCodeVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption;
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmarkVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatFilterVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformation;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformationVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.RefreshEcmFileFinishedCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.SearchType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.WhitespacePingReceivedCallback;
import com.cisco.jabber.jcf.securestring.SecureString;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.ecm.EcmFileRefreshedEvent;
import com.cisco.jabber.service.im.data.AdvancedFileMsg;
import com.cisco.jabber.service.im.data.ConferenceInviteMessage;
import com.cisco.jabber.service.im.data.InformationMsg;
import com.cisco.jabber.service.im.data.InstantParticipantMsg;
import com.cisco.jabber.service.im.data.MeetingInviteChatMsg;
import com.cisco.jabber.service.im.data.MessageFactory;
import com.cisco.jabber.service.im.data.ParticipantEventChatMsg;
import com.cisco.jabber.service.im.jcf.IMConversationServiceCallBackHandler;
import com.cisco.jabber.service.im.search.FileSearchResultItem;
import com.cisco.jabber.service.im.search.MessageSearchResultItem;
import com.cisco.jabber.service.im.search.RoomSearchResultItem;
import com.cisco.jabber.service.lifecycle.LifeCycleManager.PrimaryServiceListener;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import events.EventDispatcher;
import app.callhistory.CallHistoryLogger;
import app.chatroom.MuteStateEvent;
import app.chatroom.PersistentChatManager;
import app.chatroom.PersistentRoomsChangedEvent;
import app.chatroom.RoomCatalogueRetrievalChangedEvent;
import app.conversation.ConversationInfo;
import app.conversation.P2PConversationInfo;
import app.lifecycle.DialogController;
import conversation.ConversationUpdateEvent;
import conversation.MenuUpdateEvent;
import conversation.RefreshEvent;
import app.chatroom.MessagesChangedEvent;
import app.notification.NotificationHelper;
import app.im.observer.ConversationListener;
import app.im.observer.ConversationAdapter;
import app.im.observer.ConversationServiceAdapter;
import app.im.observer.ConversationServiceCapabilitiesAdapter;
import search.ContactSearchListener;
import search.ConversationContact;
import search.SearchResultListener;
import app.chat.messages.InformationMessageVisitor;
import app.chat.messages.ParticipantEventVisitor;
import app.init.WearableServiceManager;

/**
 * The overridden sign-in, sign-out, logout and search callbacks come from the implemented listener
 * interfaces. Most state here is plain collections with no locking, so the class relies on these
 * callbacks and the public calls arriving on one thread.
 */
public class InstantMessageManager implements PrimaryServiceListener,
        SystemServiceManager.SystemServiceListener, ConversationListener {

    /**
     * Taken from the application instance when the manager is built; used for resource strings and
     * for rendering message display text.
     */
    private final Context context = JabberApplication.requireInstance();
    private final InstantMessageConversationService imService;

    /**
     * Wrappers in order of last activity: sortConversation and addConversationWrapper append at
     * the tail, so the most recently active conversation is the last element.
     */
    private final LinkedList<IMConversation> activeConversations = new LinkedList<>();
    /**
     * Holds every wrapper from activeConversations whose type is not a persistent room,
     * non-persistent group chats included; addToConversationLists and removeActiveConversation
     * keep the two lists in step.
     */
    private final LinkedList<IMConversation> p2pConversations = new LinkedList<>();
    /**
     * P2P entries built from communication history for contacts that have no live conversation; an
     * entry is dropped once a live non-room wrapper for the same contact URI is added.
     */
    private final LinkedList<P2PConversationInfo> historyConversations = new LinkedList<>();
    /**
     * One observer per conversation, keyed by the URI the conversation had when registered;
     * updateObserverKey moves an entry to the new key when the URI changes.
     */
    private final Map<String, ConversationAdapter> observerByUri = new HashMap<>();
    /**
     * Maps a replaced conversation URI to its new URI. Entries are added only by updateObserverKey
     * and removed only by resetState, and findActiveConversation, resolveAlias and
     * getConversationRealUri read them.
     */
    private final Map<String, String> uriAliases = new HashMap<>();
    /** The user's answer to each meeting invite, keyed by sender URI and message id. */
    private final Map<String, Boolean> meetingInviteAnswers = new HashMap<>();

    /**
     * Each listener list is iterated directly when notifying, so a listener that registers or
     * unregisters from inside its own callback changes the list mid-loop.
     */
    private final List<ParticipantListener> participantListeners = new ArrayList<>();
    private final List<ChatEventListener> conversationListeners = new ArrayList<>();
    private final List<Resettable> messageListeners = new ArrayList<>();
    private final List<Resettable> bookmarkListeners = new ArrayList<>();
    private final List<ImNotificationListener> notificationListeners = new ArrayList<>();
    /**
     * Notifications posted while notificationListeners was empty; dispatchPendingNotifications
     * replays and then clears them.
     */
    private final ArrayList<ImNotificationData> pendingNotifications = new ArrayList<>();
    private final ArrayList<GroupChatInviteListener> groupInviteListeners = new ArrayList<>();
    private final ArrayList<SearchResultListener> searchListeners = new ArrayList<>();
    private final ArrayList<ContactSearchListener> fileSearchListeners = new ArrayList<>();

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that builds the
     * manager; postNotification uses it to touch the notification lists on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Launcher of the latest group-chat start, room join, invite accept or participant add; a
     * newer request overwrites it. onGroupChatCreated, onSearchTimeout, onNoResults, onClosed and
     * onRefreshed each answer it once and set it to null, while onSearchCleared keeps it unless it
     * has a conversation id.
     */
    private GroupChatLauncher pendingCallback;
    /**
     * Trimmed URI returned by StartGroupChat; when an added conversation has this URI and isPaused
     * is false, the conversation is hidden and handed to pendingCallback. onGroupChatCreated sets
     * it to null and resetState to an empty string.
     */
    private String pendingGroupChatUri;
    /**
     * The conversation currently in view; messages arriving for it are marked read and its
     * notifications are not dispatched.
     */
    private IMConversation activeConversation;
    /**
     * Set by onSearchTimeout and cleared by onSearchCleared; while true, a newly added
     * conversation matching pendingGroupChatUri is not auto-opened through that branch.
     */
    private boolean isPaused;
    /**
     * Cached server capability, seeded in initialize and refreshed by capabilitiesObserver;
     * hasGlobalMuteCapability reads it first.
     */
    private boolean hasGlobalMute;
    /**
     * Each of these flags is compared in its setter, so listeners hear only real transitions and
     * only in the direction each setter reports.
     */
    private boolean isConnected;
    private boolean isMuted;
    private boolean isVisible;
    private boolean isAway;
    /**
     * The last contact, number or UUID passed to one of the start-chat methods, recorded before
     * the service call.
     */
    private String currentUri;

    // Conference invite messages cached by conversation id.
    private final LongSparseArray<ConferenceInviteMessage> conferenceInviteMessages = new LongSparseArray<>();
    private final PersistentChatManager persistentChatManager;
    private final ConversationListManager teamsModeManager;
    private final InvitationList htmlChatManager;
    /**
     * Per-conversation map of message id to flagged state; stays null until the first
     * setMessageFlag, so readers check for null.
     */
    private HashMap<String, HashMap<String, Boolean>> messageFlagsByUri;
    /**
     * Created on first use by getConversationCache; it is added as a participant listener at
     * sign-in and removed at sign-out.
     */
    private PendingContactTipManager conversationCache;

    /**
     * Registered with this manager at sign-in and unregistered at sign-out.
     */
    private IMConversationServiceCallBackHandler callBackHandler;
    /**
     * Rebroadcasts each finished file refresh as an EcmFileRefreshedEvent with the same three ids;
     * handed out through getEcmRefreshCallback.
     */
    private final RefreshEcmFileFinishedCallback ecmRefreshCallback = new RefreshEcmFileFinishedCallback() {
        @Override
        public void OnRefreshEcmFileFinished(String conversationId, String messageId, String fileId) {
            EventDispatcher.getInstance().post(new EcmFileRefreshedEvent(conversationId, messageId, fileId));
        }
    };

    private final ConversationServiceCapabilitiesAdapter capabilitiesObserver = new ConversationServiceCapabilitiesAdapter(){
        @Override
        public void OnPChatGlobalMuteChanged() {
            // Keeps the cached hasGlobalMute in step with the service whenever the capability
            // changes.
            hasGlobalMute = imService.getCapabilities().getPChatGlobalMute();
        }
    };

    /**
     * Service-level observer attached in initialize; its callbacks drive the conversation lists,
     * invites, rooms, filters and bookmarks.
     */
    private final ConversationServiceAdapter conversationServiceObserver = new ConversationServiceAdapter() {
        @Override
        public void OnGroupChatInvitesChanged(GroupChatInviteVector added, GroupChatInviteVector removed) {
            // shouldNotifyInvite always returns false, so this flag is always false and every
            // added non-persistent invite reaches addGroupInviteAndNotify.
            boolean suppressNotification = shouldNotifyInvite();
            if (added != null && !added.isEmpty()) {
                for (int i = 0; i < added.size(); ++i) {
                    final GroupChatInvite invite = added.get(i);
                    final String chatName = invite.getGroupChatName();
                    // Persistent-room invites go to the persistent chat manager and the dialog
                    // controller, and a system notification is shown only when the app-active
                    // check reports false.
                    if (invite.getIsPersistent()) {
                        Logger.info(IM, this, "OnGroupChatInvitesChanged", "Persistent chat invite added: %s", invite.getUri());
                        persistentChatManager.addInvite(invite);
                        DialogController.getInstance().notifyMessage(invite.getUri(), chatName);
                        if (!JabberUtils.isJabberActive()) {
                            NotificationHelper.showPchatRoomInviteNotification(JabberApplication.getApplication(), chatName);
                        }
                    } else {
                        Logger.info(IM, this, "OnGroupChatInvitesChanged", "Group chat invite added, inviter: %s", added.get(i).getInviter().getUri());
                        final Contact inviter = invite.getInviter();
                        // Marks the inviter's conversation read first, but only if it is the one
                        // in view in the app or on the paired watch.
                        markConversationRead(inviter.getUri());
                        notifyInviteIfNeeded(suppressNotification, invite, inviter);
                        // When a conversation with the inviter already exists, it is moved to the
                        // tail of activeConversations and the conversation listeners are told, so
                        // lists showing invites redraw.
                        InstantMessageConversation activeConversation = getConversationByUri(inviter.getUri());
                        IMConversationType conversationType = IMConversationType.P2P_CHAT;
                        if (activeConversation != null) {
                            notifyConversationActivity(activeConversation);
                            conversationType = activeConversation.getConversationType();
                        }
                    }
                }
            }
            // Removed invites are taken out of the invitation list and announced to invite
            // listeners, then the inviter's conversation is resorted the same way as for
            // additions.
            if (removed != null && !removed.isEmpty()) {
                for (int i = 0; i < removed.size(); ++i) {
                    Logger.info(IM, this, "OnGroupChatInvitesChanged", "Group chat invite removed, inviter: %s", removed.get(i).getInviter().getUri());
                    GroupChatInvite invite = removed.get(i);
                    Contact inviter = invite.getInviter();
                    notifyInviteRemoved(invite, inviter);
                    InstantMessageConversation activeConversation = getConversationByUri(inviter.getUri());
                    if (activeConversation != null) {
                        notifyConversationActivity(activeConversation);
                    }
                }
            }
        }

        private void notifyInviteRemoved(GroupChatInvite invite, Contact inviter) {
            removeGroupInviteAndNotify(inviter.getUri(), invite);
        }

        private void notifyInviteIfNeeded(boolean suppressNotification, GroupChatInvite invite, Contact inviter) {
            if (!suppressNotification) {
                addGroupInviteAndNotify(inviter.getUri(), invite);
            }
        }

        @Override
        public void OnInstantMessageConversationsChanged(InstantMessageConversationVector added, InstantMessageConversationVector removed) {
            boolean dataChanged = false;
            long numberOfRemoved = 0L;
            if (removed != null && removed.size() > 0) {
                numberOfRemoved = removed.size();
                for (int i = 0; i < numberOfRemoved; i++) {
                    Logger.info(IM, this, "OnInstantMessageConversationsChanged", "impservice conversation removed: %s", removed.get(i).getUri());
                    InstantMessageConversation conversation = removed.get(i);
                    // Per-message flags and any pending-contact entry for the removed URI go away
                    // with the conversation.
                    clearUnreadFlags(conversation.getUri());
                    getConversationCache().removePending(conversation);
                    if (isActiveConversation(removed.get(i).getUri())) {
                        // Clearing the viewed conversation stops markConversationRead and
                        // dispatchNotification from treating the removed URI as still in view.
                        activeConversation = null;
                    }
                    // Posts a StringHolder event carrying the URI, takes the wrapper out of both
                    // lists and releases its listeners.
                    closeConversationState(removed.get(i));
                }
                // Observers are detached after the loop, then notification listeners receive the
                // whole removed vector once and the message and bookmark listeners are reset.
                removeObserversFor(removed);
                notifyConversationsUpdated(removed);
                notifyMessageListeners();
            }
            long numberOfAdded = 0L;
            if (added != null) {
                numberOfAdded = added.size();
                for (int i = 0; i < numberOfAdded; i++) {
                    Logger.info(IM, getClass(), "OnInstantMessageConversationsChanged", "impservice conversation added: %s", added.get(i).getUri());
                    InstantMessageConversation conversation = added.get(i);
                    // addConversationWrapper first removes and releases any wrapper with the same
                    // URI, so a re-added conversation never appears twice in activeConversations.
                    addConversationWrapper(conversation);
                    registerConversationObserver(conversation);
                    // && binds tighter than ||, so the conversation is hidden and opened when it
                    // is a persistent room with persistent chat enabled, or it is the pending
                    // group chat and no search timeout is in effect, or chat is unavailable.
                    // Example: StartGroupChat returned U, isPaused is false and a conversation
                    // with URI U is added, so it is hidden, pendingCallback opens U and both
                    // pending fields are cleared.
                    if ((conversation.getConversationType() == IMConversationType.PERSISTENT_GROUP_CHAT && !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatDisabled() || ((pendingGroupChatUri != null) && (TextUtils.equals(conversation.getUri(), pendingGroupChatUri) && !isPaused))) || !ChatUtils.isChatAvailable()) {
                        conversation.MarkAsVisible(false);
                        onGroupChatCreated(conversation.getUri());
                    }
                    // Runs for every added conversation, after the observer is in place.
                    addContactToService(conversation);
                }
            }
            if (numberOfAdded > 0 || numberOfRemoved > 0) {
                dataChanged = true;
            }
            if (dataChanged) {
                notifyConversationsChanged();
            }
        }

        // Only P2P chats count, and only while chat is available; the single contact is logged as
        // a recent chat at the conversation's UTC timestamp.
        private void addContactToService(InstantMessageConversation conversation) {
            if (ChatUtils.isChatAvailable() && conversation != null) {
                if (ImConversationUtils.isP2PChat(conversation)) {
                    final Contact contact = ChatUtils.getConversationContact(conversation);
                    if (contact != null) {
                        ContactVector contactList = new ContactVector();
                        contactList.add(contact);
                        JcfServiceManager.getInstance().getHistoryServiceManager().getCallHistoryLogger().addRecentChats(contactList, conversation.getUtcTimeStamp());
                    }
                }
            }
        }

        private boolean shouldNotifyInvite() {
            return false;
        }

        // Hands the URI to the waiting launcher once, then clears both pending fields, so a later
        // added conversation with the same URI is not opened again through this path.
        private void onGroupChatCreated(String uri) {
            Logger.info(IM, this.getClass(), "startGroupChat", "Group chat conversation created %s", uri);
            if (pendingCallback != null) {
                pendingCallback.openChat(uri);
                pendingCallback = null;
            }
            pendingGroupChatUri = null;
        }

        @Override
        public void OnIsSyncingChanged() {
            // Only a generic ConversationUpdateEvent is posted; listeners read the new sync state
            // through isSyncing.
            Logger.info(IM, this.getClass(), "OnIsSyncingChanged", "Sync changed isSync=" + imService.getIsSyncing());
            EventDispatcher.getInstance().post(new ConversationUpdateEvent());
        }

        @Override
        public void OnGroupChatPersistentRoomsChanged(PersistentChatRoomInformationVector addedRooms, PersistentChatRoomInformationVector removedRooms) {
            // With persistent chat disabled, room changes are ignored completely and no event is
            // posted.
            if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatDisabled()) {
                return;
            }

            int numberOfAdded = 0;
            int numberOfRemoved = 0;
            if (removedRooms != null) {
                // The vector size is a long and is narrowed to int for the counters.
                numberOfRemoved = (int) removedRooms.size();
                if (numberOfRemoved > 0) {
                    for (int i = 0; i < numberOfRemoved; ++i) {
                        PersistentChatRoomInformation room = removedRooms.get(i);
                        PersistentChatManager.getInstance().removeRoom(room);
                    }
                }
            }
            if (addedRooms != null) {
                numberOfAdded = (int) addedRooms.size();
                if (numberOfAdded > 0) {
                    for (int i = 0; i < numberOfAdded; ++i) {
                        PersistentChatRoomInformation room = addedRooms.get(i);
                        PersistentChatManager.getInstance().addRoom(room);
                    }
                }
            }
            // When both vectors were null or empty, the room list is reloaded in full instead of
            // patched; in every case that reaches here a PersistentRoomsChangedEvent follows.
            if (numberOfAdded <= 0 && numberOfRemoved <= 0) {
                Logger.info(IM, this, "OnPersistentRoomsChanged", "persistent chat added = 0, delete =0, reloadPchat Room");
                PersistentChatManager.getInstance().loadRooms();
            } else {
                Logger.info(IM, this, "OnPersistentRoomsChanged", "persistent chat added = %d,delete = %d", numberOfAdded, numberOfRemoved);
            }
            EventDispatcher.getInstance().post(new PersistentRoomsChangedEvent());
        }

        @Override
        public void OnRoomCatalogueRetrievalInProgressChanged() {
            EventDispatcher.getInstance().post(new RoomCatalogueRetrievalChangedEvent());
        }

        @Override
        public void OnPChatGlobalMutedChanged() {
            EventDispatcher.getInstance().post(new MuteStateEvent());
        }

        @Override
        public void OnPersistentChatFiltersChanged(final PersistentChatFilterVector added, final PersistentChatFilterVector removed) {
            // The added and removed deltas are ignored; the manager receives the service's full
            // current filter list each time.
            PersistentChatManager.getInstance().setFilter(imService.getPersistentChatFilters());
        }

        @Override
        public void OnPersistentChatFiltersUnreadMessagesCountChanged() {
            EventDispatcher.getInstance().post(new MessagesChangedEvent());
        }

        @Override
        public void OnFlagMessageItemsChanged(FlagMessageItemVector added, FlagMessageItemVector removed, FlagMessageItemVector changed) {
            // Flag and mention changes are only consumed in teams mode and otherwise dropped.
            if (ChatUtils.isTeamsMode()) {
                teamsModeManager.updateFlagMessageList(added, removed, changed);
            }
        }

        @Override
        public void OnMentionMessagesChanged(MentionMessageVector added, MentionMessageVector removed, MentionMessageVector changed) {
            if (ChatUtils.isTeamsMode()) {
                teamsModeManager.updateMentionList(added, removed, changed);
            }
        }

        @Override
        public void OnGlobalNotificationOptionChanged() {
            EventDispatcher.getInstance().post(new MenuUpdateEvent());
        }

        @Override
        public void OnPersistentChatBookmarksChanged(PersistentChatBookmarkVector added, PersistentChatBookmarkVector removed) {
            // Teams mode routes bookmark changes to the conversation list manager; otherwise they
            // go to the persistent chat manager, and with persistent chat disabled they are
            // dropped.
            if (ChatUtils.isTeamsMode()) {
                ConversationListManager.getInstance().updateConversationList(added, removed);
            } else if (!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatDisabled()) {
                PersistentChatManager.getInstance().updateBookmarks(added, removed);
            }
        }

        @Override
        public void OnPersistentChatBookmarksUnreadMessageCountChanged() {
            notifyBookmarkListeners();
        }
    };

    /**
     * Resets bookmark listeners only; notifyMessageListeners resets these as well as the message
     * listeners.
     */
    private void notifyBookmarkListeners() {
        for (Resettable listener : bookmarkListeners) {
            listener.reset();
        }
    }

    /**
     * A listener registered on both lists is reset twice per call.
     */
    private void notifyMessageListeners() {
        for (Resettable listener : messageListeners) {
            listener.reset();
        }
        for (Resettable listener : bookmarkListeners) {
            listener.reset();
        }
    }

    /**
     * Shows at most one notification per message batch, built from the newest instant or file
     * message. It returns early when chat is unavailable, when the service reports push enabled,
     * when no such message exists, when the room is silenced by the global mute, or when the
     * message does not require notification.
     */
    private void showMessageNotification(ConversationMessageVector messages, InstantMessageConversation instantMessageConversation) {
        if (!ChatUtils.isChatAvailable()) {
            return;
        }
        if (imService.IsPushEnabled()) {
            return;
        }
        List<String> messageTypes = new ArrayList<>();
        messageTypes.add(instantMessageTypeName);
        messageTypes.add(advancedFileTypeName);
        final ConversationMessage lastInstantMessage = findLastMessageOfType(messages, messageTypes);
        if (lastInstantMessage == null) {
            return;
        }
        final boolean requiresNotification = lastInstantMessage.getRequiresNotification();
        final boolean suppressNotification = shouldSuppressNotification(lastInstantMessage);
        IMConversationType convType = instantMessageConversation.getConversationType();
        // A persistent room whose own capabilities are missing or lack per-room mute is silenced
        // whenever the server has the global mute capability and that mute is currently on.
        if ((convType == IMConversationType.PERSISTENT_GROUP_CHAT)
                && (instantMessageConversation.getCapabilities() == null
                        || !instantMessageConversation.getCapabilities().getMuteConversation())
                && hasGlobalMuteCapability() && !isPChatGlobalUnmuted()) {
            return;
        }
        Logger.info(IM, this, "onNotificationReceived()", "requiresNotification: %s", requiresNotification);
        if (!requiresNotification || suppressNotification) {
            return;
        }

        // Passing true twice asks for a sender prefix, so an own instant message yields no text
        // and nothing is shown.
        String notificationText = buildNotificationText(lastInstantMessage, instantMessageConversation.getUri(), true, true);
        if (!TextUtils.isEmpty(notificationText)) {
            // Rooms always show a count of 1; other conversations show the total unread across all
            // non-room conversations. Example: P2P chats with 2 and 3 unread plus a room with 10
            // give 5 for a P2P notification and 1 for the room.
            int unreadCount = convType == IMConversationType.PERSISTENT_GROUP_CHAT ? 1 : getUnreadCount();
            showNotification(instantMessageConversation.getTitle(), notificationText, unreadCount, instantMessageConversation.getUri(), convType);
        }
    }

    /**
     * Walks from the last element backwards and returns the first message whose interface name
     * equals one of the given names exactly; null for a null or empty vector or when nothing
     * matches.
     */
    private ConversationMessage findLastMessageOfType(ConversationMessageVector messages, List<String> messageTypes) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        for (int position = (int) messages.size() - 1; position >= 0; --position) {
            ConversationMessage message = messages.get(position);
            if (messageTypes.contains(message.getInterfaceName())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Tries the formatters in a fixed order and returns the builder's text from the first one that
     * returns true. Null messages, messages the utility judges displayable-historical and messages
     * no formatter accepts all give an empty string, which callers treat as nothing to show.
     */
    private String buildNotificationText(final ConversationMessage message, String uri, boolean senderNameNeeded, boolean senderDisplayNameNeeded) {
        if (message == null) {
            return "";
        }
        if (ImConversationUtils.isDisplayableHistorical(message, context)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (appendInstantMessageText(builder, message, senderNameNeeded, senderDisplayNameNeeded)) {
            return builder.toString();
        }
        if (appendInformationText(builder, message)) {
            return builder.toString();
        }
        if (appendFallbackText(builder, message)) {
            return builder.toString();
        }
        if (appendParticipantEventText(builder, message)) {
            return builder.toString();
        }
        if (appendEmptyText(builder, message)) {
            return builder.toString();
        }
        if (appendUnknownText(builder, message)) {
            return builder.toString();
        }
        return appendAdvancedFileText(builder, message) ? builder.toString() : "";
    }

    /**
     * The cast relies on MessageFactory returning an AdvancedFileMsg for this interface name.
     */
    private boolean appendAdvancedFileText(StringBuilder builder, final ConversationMessage message) {
        if(message.getInterfaceName().equalsIgnoreCase(advancedFileTypeName)) {
            AdvancedFileMsg chatMsg = (AdvancedFileMsg)MessageFactory.createChatMsg(message);
            builder.append(chatMsg.getDisplayText(context));
            return true;
        }
        return false;
    }

    /**
     * Always returns false without touching the builder, as do appendEmptyText and
     * appendFallbackText, so in practice only the instant, information, participant-event and file
     * formatters can produce text.
     */
    private boolean appendUnknownText(StringBuilder builder, final ConversationMessage message) {
        return false;
    }

    private boolean appendEmptyText(StringBuilder builder, final ConversationMessage message) {
        return false;
    }

    private boolean appendFallbackText(StringBuilder builder, final ConversationMessage message) {
        return false;
    }

    /**
     * Returns false for other message types and for the user's own leave event, letting
     * buildNotificationText move on to the later formatters, which then give an empty result.
     */
    private boolean appendParticipantEventText(StringBuilder builder, final ConversationMessage message) {
        if (!message.getInterfaceName().equalsIgnoreCase(participantEventMessageTypeName)) {
            return false;
        }

        final ParticipantEventChatMsg chatMsg = (ParticipantEventChatMsg) MessageFactory.createChatMsg(message);
        // not show self left text
        if (!chatMsg.isSelfLeft()) {
            builder.append(chatMsg.getDisplayText(context));
            return true;
        }

        return false;
    }

    private boolean appendInformationText(StringBuilder builder, final ConversationMessage message) {
        if (!message.getInterfaceName().equalsIgnoreCase(informationMessageTypeName)) {
            return false;
        }

        final InformationMsg chatMsg = (InformationMsg) MessageFactory.createChatMsg(message);
        // A no-more-messages marker produces no text, and the later formatters also decline an
        // information message, so the result is empty.
        if (chatMsg.getInfoType() == InformationMessageType.NoMoreMessages) {
            return false;
        }

        builder.append(chatMsg.getDisplayText(context));
        return true;
    }

    /**
     * Has three outcomes: without sender handling the plain display text is appended; with sender
     * handling an own message appends nothing and returns false; otherwise the truncated sender
     * name and a colon may prefix the text. Example: sender name N, text T and both flags true
     * give "N:T" with no space.
     */
    private boolean appendInstantMessageText(StringBuilder builder, final ConversationMessage message, boolean allowAppendSender, boolean allowAppendDisplayName) {
        if (!message.getInterfaceName().equalsIgnoreCase(instantMessageTypeName)) {
            return false;
        }

        final InstantParticipantMsg chatMsg = (InstantParticipantMsg) MessageFactory.createChatMsg(message);
        if (!allowAppendSender || chatMsg.isSelf()) {
            if (!allowAppendSender) {
                builder.append(chatMsg.getDisplayText(JabberApplication.getApplication()));
                return true;
            }
            return false;
        }
        if (allowAppendDisplayName) {
            builder.append(JabberUtils.truncateForDisplay(chatMsg.getSenderName()));
            builder.append(':');
        }
        builder.append(chatMsg.getDisplayText(JabberApplication.getApplication()));
        return true;
    }

    /**
     * Always false, so it never blocks a notification.
     */
    private boolean shouldSuppressNotification(ConversationMessage message) {
        return false;
    }

    /**
     * The app's viewed conversation is marked read directly; otherwise, when the watch is showing
     * a chat with the same URI, the wrapper is found or created and marked read. In any other case
     * nothing is marked.
     */
    private void markConversationRead(String uri) {
        if (isActiveConversation(uri)) {
            Logger.info(IM, this, "OnNumberOfUnreadMessagesChanged", "mark as read!");
            activeConversation.markAsRead();
        } else if (WearableServiceManager.getInstance().isWatchInChat() && WearableServiceManager.getInstance().getActiveChatUri().equals(uri)) {
            Logger.info(IM, this, "OnNumberOfUnreadMessagesChanged", "Watch mark as read!");
            final IMConversation conversation = getOrCreateActiveConversation(uri);
            if (conversation != null) {
                conversation.markAsRead();
            }
        }
    }

    /**
     * After a URI change the observer still sits under the old key while its conversation reports
     * the new URI. The first such entry is moved to newUri and the old-to-new pair is recorded.
     * Example: an observer under A whose conversation now reports B, called with B, ends up under
     * B with uriAliases A to B. An empty newUri is ignored.
     */
    private void updateObserverKey(String newUri) {
        if (TextUtils.isEmpty(newUri)) {
            return;
        }

        String oldUri = null;
        for (String key : observerByUri.keySet()) {
            ConversationAdapter observer = observerByUri.get(key);
            if (observer != null
                    && !TextUtils.equals(newUri, key)
                    && TextUtils.equals(newUri, observer.getConversationUri())) {
                Logger.info(CONVERSATION, this, "updateConversationObserverMap ", "Conversation Uri Changed from:" + key + " To:" + newUri);
                oldUri = key;
                break;
            }
        }
        if (!TextUtils.isEmpty(oldUri)) {
            observerByUri.put(newUri, observerByUri.get(oldUri));
            observerByUri.remove(oldUri);
            uriAliases.put(oldUri, newUri);
        }
    }

    private void updateFileTransferStatus(
            ConversationMessageVector addedMessages,
            ConversationMessageVector changedMessages,
            InstantMessageConversation conversation) {
        Logger.info(IM, this, "updateFileTransferMessageStatus", "call start");
        if (addedMessages != null && !addedMessages.isEmpty()) {
            for (int position = 0; position < addedMessages.size(); position++) {
                addedMessages.get(position);
            }
        }

        if (changedMessages != null && !changedMessages.isEmpty()) {
            for (int position = 0; position < changedMessages.size(); position++) {
                changedMessages.get(position);
            }
        }
        Logger.info(IM, this, "updateFileTransferMessageStatus", "call end");
    }

    /**
     * Moves the conversation to the tail of activeConversations before calling the listeners, so a
     * listener reading the lists sees the new order.
     */
    void notifyConversationActivity(InstantMessageConversation conversation) {
        sortConversation(conversation.getUri());
        for (ChatEventListener listener : conversationListeners) {
            listener.onError(conversation.getUri());
        }
    }

    /**
     * Tells each conversation listener through onMessageReceived with the URI; only
     * OnAllParticipantsChanged calls this.
     */
    private void resetConversationFlags(InstantMessageConversation conversation) {
        for (ChatEventListener listener : conversationListeners) {
            listener.onMessageReceived(conversation.getUri());
        }
    }

    private void notifyParticipantsAdded(List<Contact> addedContacts, InstantMessageConversation conversation) {
        for (ParticipantListener listener : participantListeners) {
            listener.onParticipantsAdded(addedContacts, conversation);
        }
    }

    private void notifyParticipantsChanged(final List<Contact> added, final List<Contact> removed,
                                           final InstantMessageConversation conversation) {
        for (ParticipantListener listener : participantListeners) {
            listener.onParticipantsChanged(added, removed, conversation);
        }
    }

    /**
     * Only the newest command message of the batch is handed on, together with the service's
     * current push setting.
     */
    private void handleCommandMessage(ConversationMessageVector messages, long conversationId) {
        if (!ChatUtils.isChatAvailable()) {
            return;
        }
        List<String> messageTypes = Collections.singletonList(commandMessageTypeName);
        final ConversationMessage commandMessage = findLastMessageOfType(messages, messageTypes);
        if (commandMessage != null) {
            if (TextUtils.equals(commandMessage.getInterfaceName(), commandMessageTypeName)) {
                MeetingInviteChatMsg chatMsg = (MeetingInviteChatMsg) MessageFactory.createChatMsg(commandMessage);
                htmlChatManager.handleMeetingCommand(chatMsg, conversationId, imService.IsPushEnabled());
            }
        }
    }

    /**
     * Matches either the given URI or the URI it was replaced by. Example: with alias A to B
     * recorded, asking for A returns the wrapper whose URI is B. An unknown URI has a null alias,
     * which matches no non-null wrapper URI.
     */
    public IMConversation findActiveConversation(String uri) {
        final String alias = uriAliases.get(uri);
        for (IMConversation conv : activeConversations) {
            if (conv != null && (TextUtils.equals(uri, conv.getUri()) || TextUtils.equals(alias, conv.getUri()))) {
                return conv;
            }
        }
        return null;
    }

    /**
     * A wrapper is created only when the service knows the URI; it is appended to
     * activeConversations and, if not a room, to p2pConversations. Returns null otherwise, so
     * callers must check.
     */
    public IMConversation getOrCreateActiveConversation(String uri) {
        final IMConversation cachedConversation = findActiveConversation(uri);
        if (cachedConversation != null) {
            return cachedConversation;
        }
        InstantMessageConversation conv = getConversationByUri(uri);
        if (conv != null) {
            final IMConversation activeConv = new IMConversation(context, conv);
            activeConversations.add(activeConv);
            addToConversationLists(activeConv);
            return activeConv;
        }
        return null;
    }

    /**
     * Listeners and observers are released before the collections are cleared, since afterwards
     * nothing here still references them.
     */
    private void clearConversationState() {
        for (IMConversation conv : activeConversations) {
            if (conv != null) {
                conv.releaseListeners();
            }
        }
        for (ConversationAdapter observer : observerByUri.values()) {
            if (observer != null) {
                observer.detachConversation();
            }
        }
        observerByUri.clear();
        activeConversations.clear();
    }

    /**
     * A null conversation is ignored. The service observer for the URI stays attached;
     * removeObserversFor detaches it when the service reports the removal.
     */
    private void closeConversationState(InstantMessageConversation conversation) {
        if (conversation == null) {
            return;
        }
        EventDispatcher.getInstance().post(new StringHolder(conversation.getUri()));
        IMConversation activeConversation = removeActiveConversation(conversation.getUri());
        if (activeConversation != null) {
            activeConversation.releaseListeners();
        }
    }

    private void notifyConversationsChanged() {
        for (ChatEventListener listener : conversationListeners) {
            listener.onRefresh();
        }
    }

    private void notifyEncryptionChanged(InstantMessageConversation conversation) {
        for (ChatEventListener listener : conversationListeners) {
            listener.onConversationOpened(conversation.getUri());
        }
    }

    /**
     * Clears conversations, aliases, caches, pending notifications and most listener lists, so UI
     * listeners must register again after sign-out or logout. participantListeners and
     * searchListeners are kept, and the conversation cache stays in participantListeners unless
     * sign-out removed it first.
     */
    private void resetState() {
        clearConversationState();
        uriAliases.clear();
        activeConversations.clear();
        p2pConversations.clear();
        historyConversations.clear();
        observerByUri.clear();
        conferenceInviteMessages.clear();
        conversationListeners.clear();
        messageListeners.clear();
        bookmarkListeners.clear();
        notificationListeners.clear();
        pendingNotifications.clear();
        groupInviteListeners.clear();
        fileSearchListeners.clear();
        if (messageFlagsByUri != null) {
            messageFlagsByUri.clear();
        }
        pendingGroupChatUri = "";
        pendingCallback = null;
        activeConversation = null;
    }

    public void notifyConversationUpdated(String uri, String detail) {
        for (ChatEventListener listener : conversationListeners) {
            listener.onUserUpdated(uri, detail);
        }
    }

    /**
     * Only URIs that still have a map entry are touched; null or empty input does nothing.
     */
    private void removeObserversFor(InstantMessageConversationVector conversations) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }
        for (int index = 0; index < conversations.size(); index++) {
            final String uri = conversations.get(index).getUri();
            final ConversationAdapter observer = observerByUri.get(uri);
            if (observer != null) {
                observer.detachConversation();
                observerByUri.remove(uri);
            }
        }
    }

    /**
     * The invite is stored in the invitation list before listeners run, so a listener can already
     * read it there.
     */
    private void addGroupInviteAndNotify(String uri, GroupChatInvite invite) {

        htmlChatManager.addGroupInvite(uri, invite);
        for (GroupChatInviteListener listener : groupInviteListeners) {
            listener.onInviteAdded(uri, invite);
        }
    }

    /**
     * The invite is removed from the invitation list before listeners run.
     */
    private void removeGroupInviteAndNotify(String uri, GroupChatInvite invite) {

        htmlChatManager.removeGroupInvite(uri, invite);
        for (GroupChatInviteListener listener : groupInviteListeners) {
            listener.onInviteRemoved(uri, invite);
        }
    }

    /**
     * Always appends; the caller addNewConversation only calls this when the service has no
     * conversation for the contact.
     */
    private void createHistoryConversation(final CommunicationHistoryItem item) {
        final P2PConversationInfo conversationInfo = new P2PConversationInfo(item);
        historyConversations.add(conversationInfo);
        Logger.info(IM, this, "createHistoryConversation", "Create a new history conversation: " + conversationInfo.getUri());
        notifyConversationsChanged();
    }

    /**
     * Any observer already stored under the URI is detached first, so the map holds exactly one
     * observer per URI after a conversation is re-added.
     */
    private void registerConversationObserver(InstantMessageConversation conversation) {
        final String uri = conversation.getUri();
        final ConversationAdapter existing = observerByUri.get(uri);
        if (existing != null) {
            existing.detachConversation();
            observerByUri.remove(uri);
        }
        final ConversationAdapter observer = createConversationObserver(conversation);
        conversation.addObserver(observer);
        observerByUri.put(uri, observer);
    }

    private void notifyVisibilityChanged() {
        for (ImNotificationListener listener : notificationListeners) {
            listener.onUnreadCountChanged(1003);
        }
    }

    private void notifyConversationsUpdated(InstantMessageConversationVector conversations) {
        for (ImNotificationListener listener : notificationListeners) {
            listener.onConversationsUpdated(conversations);
        }
    }

    /**
     * Removing and re-appending moves the wrapper to the tail; a URI with no wrapper leaves both
     * lists unchanged.
     */
    private void sortConversation(String uri) {
        Logger.info(CONVERSATION, this, "sortConversation", uri);
        final IMConversation conv = removeActiveConversation(uri);
        if (conv != null) {
            activeConversations.add(conv);
            addToConversationLists(conv);
        }
    }

    private void notifyConversationOpened(InstantMessageConversation conversation) {
        for (ImNotificationListener listener : notificationListeners) {
            listener.onConversationUpdated(conversation);
        }
    }

    private void notifyRefreshed() {
        for (ImNotificationListener listener : notificationListeners) {
            listener.onRefresh();
        }
    }

    private void notifyEnabledStateChanged() {
        for (ImNotificationListener listener : notificationListeners) {
            listener.onUnreadCountChanged(1023);
        }
    }

    private void notifyDisabledStateChanged() {
        for (ImNotificationListener listener : notificationListeners) {
            listener.onUnreadCountChanged(1025);
        }
    }

    /**
     * A null contact is skipped, since conversations without a contact have no history entry to
     * match.
     */
    private void removeHistoryConversationFor(Contact to, IMConversationType type) {
        if(null != to) {
            removeHistoryConversation(to.getUri(), type);
        }
    }

    /**
     * Releases the listeners of any wrapper already present for the URI, then appends a new
     * wrapper, so the newest wrapper is always the only one for that URI.
     */
    private void addConversationWrapper(InstantMessageConversation instantMessageConversation) {
        IMConversation activeConv = removeActiveConversation(instantMessageConversation.getUri());
        if(activeConv != null){
            activeConv.releaseListeners();
        }
        IMConversation conv = new IMConversation(context, instantMessageConversation);
        activeConversations.add(conv);
        addToConversationLists(conv);
    }

    /**
     * Only P2P history is kept, so other types return at once. The loop returns right after the
     * remove, which keeps the for-each iterator from advancing over a modified list and throwing
     * ConcurrentModificationException; only the first match is removed.
     */
    private void removeHistoryConversation(String uri, IMConversationType type) {
        if(type != IMConversationType.P2P_CHAT){
            return;
        }
        for (P2PConversationInfo historyConvInfo : historyConversations) {
            if (TextUtils.equals(uri, historyConvInfo.getUri())) {
                historyConversations.remove(historyConvInfo);
                Logger.info(IM, this, "removeHistoryConversation", "Removed a history conversation: " + historyConvInfo.getUri());
                return;
            }
        }
    }

    /**
     * Returns the first wrapper with the URI after taking it out of activeConversations and, for
     * non-room types, out of p2pConversations; null for an empty URI or no match.
     */
    private IMConversation removeActiveConversation(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        IMConversation target = null;
        for (IMConversation conv : activeConversations) {
            if (conv != null && TextUtils.equals(uri, conv.getUri())) {
                target = conv;
                break;
            }
        }
        if (target == null) {
            return null;
        }
        activeConversations.remove(target);
        if (target.getType() != IMConversationType.PERSISTENT_GROUP_CHAT) {
            p2pConversations.remove(target);
        }

        return target;
    }

    /**
     * Every non-room type, including non-persistent group chats, joins p2pConversations and drops
     * a history entry for the same contact.
     */
    private void addToConversationLists(IMConversation activeConv) {
        if (activeConv == null) {
            return;
        }
        final IMConversationType type = activeConv.getType();
        if (type != IMConversationType.PERSISTENT_GROUP_CHAT) {
            p2pConversations.add(activeConv);
            removeHistoryConversationFor(activeConv.getContact(), type);
        }
    }

    /**
     * Drops every per-message flag stored for the URI; a null map means nothing was ever flagged.
     */
    private void clearUnreadFlags(String uri) {
        if (messageFlagsByUri != null) {
            messageFlagsByUri.remove(uri);
        }
    }

    /**
     * Null or empty URIs return null without asking the service.
     */
    public InstantMessageConversation getConversationByUri(String uri) {
        return (TextUtils.isEmpty(uri))?null:imService.getConversationByUri(uri);
    }

    /**
     * Returns the live list, so callers see later changes and any change they make alters this
     * manager's state.
     */
    public List<IMConversation> getP2pConversations() {
        return p2pConversations;
    }

    public List<P2PConversationInfo> getHistoryConversations() {
        return historyConversations;
    }

    /**
     * Only builds the collaborators; initialize must run before any service callbacks reach this
     * manager.
     */
    public InstantMessageManager() {
        this.imService = SFHelper.getIMConversationService();
        this.persistentChatManager = new PersistentChatManager();
        this.teamsModeManager = new ConversationListManager();
        htmlChatManager = new InvitationList();
        this.callBackHandler = new IMConversationServiceCallBackHandler();
    }

    public PersistentChatManager getPersistentChatManager() {
        return persistentChatManager;
    }

    public ConversationListManager getTeamsModeManager() {
        return teamsModeManager;
    }

    /**
     * Listeners are notified only when visibility turns on, not when it turns off.
     */
    public void setVisible(boolean visible) {
        if (isVisible != visible) {
            isVisible = visible;
            if (visible) {
                notifyVisibilityChanged();
            }
        }
    }

    /**
     * Turning connected on fires the visibility, enabled and disabled notifications in that order;
     * turning it off notifies no one.
     */
    public void setConnected(boolean connected) {
        if (isConnected != connected) {
            isConnected = connected;
            if (connected) {
                notifyVisibilityChanged();
                notifyEnabledStateChanged();
                notifyDisabledStateChanged();
            }
        }
    }

    public void setMuted(boolean muted) {
        if (isMuted != muted) {
            isMuted = muted;
            if (muted) {
                notifyEnabledStateChanged();
            }
        }
    }

    public void setAway(boolean away) {
        if (isAway != away) {
            isAway = away;
            if (away) {
                notifyDisabledStateChanged();
            }
        }
    }

    public String getCurrentUri() {
        return currentUri;
    }

    public void setCurrentUri(String uri) {
        currentUri = uri;
    }

    public void registerWhitespacePingCallback(final WhitespacePingReceivedCallback callback) {
        imService.RegisterWhitespacePingReceivedCallback(callback);
    }

    public void unregisterWhitespacePingCallback(final WhitespacePingReceivedCallback callback) {
        imService.UnregisterWhitespacePingReceivedCallback(callback);
    }

    public void registerAlreadyExistsCallback(final ConversationAlreadyExistsCallback callback) {
        imService.RegisterConversationAlreadyExistsCallback(callback);
    }

    public void unregisterAlreadyExistsCallback(final ConversationAlreadyExistsCallback callback) {
        imService.UnregisterConversationAlreadyExistsCallback(callback);
    }

    /**
     * Attaches the service observer, seeds hasGlobalMute from the capability check and joins the
     * lifecycle and system-service listener lists.
     */
    public void initialize() {
        addConversationObserver(conversationServiceObserver);
        hasGlobalMute = hasGlobalMuteCapability();
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
        JcfServiceManager.getInstance().getSystemServiceManager().addSystemServiceListener(this);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        // Capabilities can be null here; then no capability observer is attached and hasGlobalMute
        // is only refreshed when hasGlobalMuteCapability asks the service.
        if(imService.getCapabilities() != null ) {
            imService.getCapabilities().addObserver(capabilitiesObserver);
        }
        callBackHandler.registerCallbacks(InstantMessageManager.this);
        // addParticipantListener ignores duplicates, so repeated sign-ins keep a single cache
        // entry.
        addParticipantListener(getConversationCache());
        htmlChatManager.onSignIn();
    }

    /**
     * Local state is cleared before the service ends the conversation, so the later removal
     * callback finds no wrapper left to release.
     */
    public void closeActiveConversation(IMConversation instantMessageConversation) {
        closeConversationState(instantMessageConversation.getConversationInstance());
        imService.EndConversation(instantMessageConversation.getConversationInstance());
    }

    public void endAllConversations()
    {
        imService.EndAllConversations();
    }

    public void endConversation(InstantMessageConversation conversation) {
        imService.EndConversation(conversation);
    }

    /**
     * Live wrappers are gathered for one batched end and closed locally, while history-only
     * entries are just removed from historyConversations. Chat events are deleted for every entry,
     * and the service is called only when at least one live conversation was found.
     */
    public void endConversations(List<ConversationInfo> ibaseinfos){

        InstantMessageConversationVector convVector = new InstantMessageConversationVector();
        for(ConversationInfo info : ibaseinfos){
            if(info instanceof IMConversation){
                IMConversation conv = (IMConversation)info;
                convVector.add(conv.getConversationInstance());
                closeConversationState(conv.getConversationInstance());
            }else{
                removeHistoryConversationFor(info.getContact(), IMConversationType.P2P_CHAT);
            }
            JcfServiceManager.getInstance().getHistoryServiceManager().getHistoryCleaner().deleteChatEventsFor(info);

        }

        if(convVector.size()>0){
            imService.EndConversations(convVector);
        }
    }

    /**
     * Unlike getConversationRealUri, an empty input or an empty alias also returns the URI as
     * given. Example: with A mapped to B this returns B for A and returns C unchanged for C.
     */
    public String resolveAlias(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            String alias = uriAliases.get(uri);
            if (!TextUtils.isEmpty(alias)) {
                return alias;
            }
        }
        return uri;
    }

    /**
     * Falls back to an empty string when there is no contact delegate or no client user, and the
     * default texts below then carry an empty name.
     */
    public String getCurrentUserDisplayName() {
        final ContactDelegate contactService = JcfServiceManager.getInstance().getContactManager().getContactDelegate();
        if (contactService != null) {
            Contact contact = contactService.getClientUser();
            if (contact != null) {
                return contact.getDisplayName();
            }
        }
        return "";
    }

    public String getDefaultInvitationText() {
        return context.getString(R.string.start_chat_group_invitation_default, getCurrentUserDisplayName());
    }

    public String getDefaultTopicText() {
        return context.getString(R.string.start_chat_group_topic_default, getCurrentUserDisplayName());
    }

    /**
     * The URI is recorded before the service call, so getCurrentUri already reports it while the
     * chat is starting.
     */
    public void startChatWithContact(Contact contact) {
        setCurrentUri(contact.getUri());
        imService.StartChat(contact);
    }

    public void startChatWithType(String contactNumber, ContactUriType uriType) {
        setCurrentUri(contactNumber);
        imService.StartChat(contactNumber, uriType);
    }

    public void startChatByUuid(final String uuid) {
        setCurrentUri(uuid);
        imService.StartChat(uuid, ContactUriType.Uuid);
    }

    // true lifts the global mute, false applies it
    public void setPChatGlobalUnmuted(boolean unmuted) {
        if (unmuted) {
            imService.PChatGlobalUnMute();
        } else {
            imService.PChatGlobalMute();
        }
    }

    /**
     * The service reports muted; this inverts it to match the setter's unmuted argument.
     */
    public boolean isPChatGlobalUnmuted() {
        return !imService.getPChatGlobalMuted();
    }

    /**
     * Any option other than Off counts as enabled.
     */
    public boolean isChatNotificationEnabled() {
        return getGlobalNotificationOption() != NotificationOption.Off;
    }

    /**
     * A room can be unmuted on its own only where the server has no global mute to keep.
     */
    public boolean isUnmuteAllowed() {
        return !hasGlobalMuteCapability();
    }

    public void decryptConversation(String uri) {
        imService.DecryptConversation(uri);
    }

    public void checkImServerReachability() {
        imService.CheckIMServersReachability();
    }

    public FileControlPolicy getFileControlPolicy() {
        return imService.getFileControlPolicy();
    }

    public boolean hasReachedMaxConversationLimit() {
        return imService.HasMaxConversationLimitBeenReached();
    }

    boolean isCachedConference(long conversationId) {
        return htmlChatManager.updateConferenceInvite(conversationId);
    }

    /** Drops the cached invite message, so the next one is made from the conversation's current invite. */
    void refreshConference(InstantMessageConversation conversation) {
        conferenceInviteMessages.remove(conversation.getConversationId());
    }

    /**
     * Builds the per-conversation observer and attaches it to the given conversation before
     * returning; registerConversationObserver then adds it to the conversation and the map.
     */
    public ConversationAdapter createConversationObserver(final InstantMessageConversation instantMessageConversation) {
        final ConversationAdapter observer = new ConversationAdapter() {

            @Override
            public void OnNumberOfUnreadMessagesChanged() {
                Logger.info(IM, InstantMessageManager.this, "OnNumberOfUnreadMessagesChanged()", null);
                // The conversation in view is marked read, then message and bookmark listeners are
                // reset so unread badges redraw.
                markConversationRead(conversation.getUri());
                notifyMessageListeners();
            }

            @Override
            public void OnConversationMessagesChanged(ConversationMessageVector addedMessages, ConversationMessageVector removedMessages, ConversationMessageVector changedMessages) {
                if (addedMessages != null) {
                    Logger.info(IM, this, "OnConversationMessagesChanged()", "added: " + addedMessages.size());
                }
                if (removedMessages != null) {
                    Logger.info(IM, this, "OnConversationMessagesChanged()", "removed: " + removedMessages.size());
                }
                if (!(addedMessages == null || addedMessages.isEmpty())
                        || !(removedMessages == null || removedMessages.isEmpty())) {
                    notifyConversationActivity(conversation);
                }
                handleCommandMessage(addedMessages, conversation.getConversationId());
                handleCommandMessage(changedMessages, conversation.getConversationId());
                showMessageNotification(addedMessages, conversation);
                showMessageNotification(changedMessages, conversation);
                updateFileTransferStatus(addedMessages, changedMessages, conversation);
                handleParticipantChanges(addedMessages);
                addContactsToService(addedMessages);
                Logger.info(IM, InstantMessageManager.this, "OnConversationMessagesChanged()", "call end");

            }

            @Override
            public void OnAllParticipantsChanged(InstantMessageParticipantVector addedParticipants, InstantMessageParticipantVector removedParticipants) {
                resetConversationFlags(conversation);
            }

            @Override
            public void OnInvitedParticipantsChanged(InstantMessageParticipantVector addedParticipants, InstantMessageParticipantVector removedParticipants) {
                Logger.info(IM, "StartChatFragment", "OnInvitedParticipantsChanged", null);
                // Only group chats report invitees; the contacts of all added invitees go to
                // participant listeners in one call.
                if (ImConversationUtils.isGroupChat(conversation)) {
                    if (addedParticipants != null && !addedParticipants.isEmpty()) {
                        int invitedCount = (int) addedParticipants.size();
                        List<Contact> inviteList = new ArrayList<>();
                        for (int i = 0; i < invitedCount; i++) {
                            inviteList.add(addedParticipants.get(i).getContact());
                        }
                        notifyParticipantsAdded(inviteList, conversation);
                    }
                }
            }

            @Override
            public void OnRemoteParticipantsChanged(InstantMessageParticipantVector addedParticipants, InstantMessageParticipantVector removedParticipants) {

            }

            @Override
            public void OnEncryptionTypeChanged() {
                notifyEncryptionChanged(conversation);
            }

            @Override
            public void OnNotificationOptionChanged() {
                EventDispatcher.getInstance().post(new RefreshEvent());
            }

            @Override
            public void OnUriChanged() {
                // Re-keys the stored observer and records the alias, so lookups by the old URI
                // still find this conversation.
                updateObserverKey(conversation.getUri());
            }

            private void addContactsToService(ConversationMessageVector messages) {
                if (messages == null || messages.size() <= 0) {
                    return;
                }
                ContactVector contactList = this.contacts;
                if (contactList != null && contactList.size() > 0) {
                    JcfServiceManager.getInstance().getHistoryServiceManager().getCallHistoryLogger().addRecentChats(contacts, conversation.getUtcTimeStamp());
                }
            }

            // Scans only group-chat batches: Joined participant events add the participant's
            // contact, and declined-invite information messages add the decliner. Example: a batch
            // with one Joined event and one declined invite gives added [joiner] and removed
            // [decliner]. Listeners are called even when both lists end up empty.
            private void handleParticipantChanges(ConversationMessageVector addedMessages) {
                if (!ImConversationUtils.isGroupChat(conversation)) {
                    return;
                }
                if (addedMessages == null || addedMessages.isEmpty()) {
                    return;
                }
                Logger.info(IM, this, "handleInviteeRemoved", null);
                List<Contact> removedInvitee = new ArrayList<>();
                List<Contact> addedParticipants = new ArrayList<>();

                for (int i = 0; i < addedMessages.size(); i++) {
                    ConversationMessage message = addedMessages.get(i);
                    String interfaceName = message.getInterfaceName();

                    // Matching is on the exact simple class name, the same form as the type-name
                    // constants below.
                    if (interfaceName.equals(ParticipantEventMessage.class.getSimpleName())) {
                        ParticipantEventVisitor eventVisitor = new ParticipantEventVisitor();
                        message.AcceptVisitor(eventVisitor);

                        ParticipantEventMessageType eventType = eventVisitor.getEventType();
                        if (eventType == ParticipantEventMessageType.Joined) {
                            addedParticipants.add(eventVisitor.getParticipantContact());
                        }
                    } else if (interfaceName.equals(InformationMessage.class.getSimpleName())) {
                        InformationMessageVisitor infoVisitor = new InformationMessageVisitor(context);
                        message.AcceptVisitor(infoVisitor);

                        InformationMessageType infoType = infoVisitor.informationType;
                        if (infoType == InformationMessageType.GroupChatInviteDeclined) {
                            final Contact contact = infoVisitor.contact;
                            if (contact != null) {
                                removedInvitee.add(contact);
                            }
                        }
                    }

                }
                notifyParticipantsChanged(addedParticipants, removedInvitee, conversation);
            }
        };
        observer.attachConversation(instantMessageConversation);
        return observer;
    }

    /**
     * The callback is stored before the dialog and service call, and the returned URI is trimmed
     * so it can match the URI of the conversation the service adds later.
     */
    public void createGroupChat(GroupChatLauncher callback, ContactVector contacts, String title, String invitationMessage) {
        pendingCallback = callback;
        callback.showCreatingDialog();
        String chatUri = imService.StartGroupChat(contacts, title, invitationMessage);
        pendingGroupChatUri = chatUri.trim();
    }

    public NotificationOption getGlobalNotificationOption() {
        return imService.getGlobalNotificationOption();
    }

    public void setGlobalNotificationOption(final NotificationOption option) {
        imService.setGlobalNotificationOption(option);
    }

    /**
     * Watches the presence of the contact behind a chat: the contact is found or made, and from
     * then on the contact service keeps its presence up to date.
     */
    public void subscribePresence(final String jid) {
        com.cisco.jabber.contact.ContactUtils.getContactByUri(jid);
    }

    /** Keeps whether the user accepted (true) or declined (false) a meeting invite. */
    public void setMeetingInviteAutoAccept(final String senderUri, final String messageId, final boolean accept) {
        // A later answer for the same sender and message id replaces the earlier one.
        meetingInviteAnswers.put(senderUri + "/" + messageId, accept);
    }

    /** False until the user accepts the invite. */
    public boolean isMeetingInviteAccepted(final String senderUri, final String messageId) {
        return Boolean.TRUE.equals(meetingInviteAnswers.get(senderUri + "/" + messageId));
    }

    public void setRoomNotificationOption(String uri, final NotificationOption option) {
        imService.SetRoomNotificationOption(uri, option);
    }

    /**
     * Unknown URIs are ignored silently, while a known conversation that is not a persistent room
     * raises IllegalArgumentException.
     */
    public void updateRoomAffiliations(String uri, List<Contact> toAdd, List<Contact> toRemove) {
        final IMConversation conversation = getOrCreateActiveConversation(uri);
        if (conversation == null) {
            return;
        }
        if (!conversation.isRoomConversation()) {
            throw new IllegalArgumentException(uri + " type must be " + IMConversationType.PERSISTENT_GROUP_CHAT);
        }
        conversation.getConversationInstance().UpdatePersistentChatRoomAffiliation(ChatUtils.toContactVector(toAdd), ChatUtils.toContactVector(toRemove));
    }

    AdvancedFileInfo createAdvancedFileInfo() {
        return imService.CreateAdvancedFileInfo();
    }

    public ThumbnailInfo createThumbnailInfo() {
        return imService.CreateThumbnailInfo();
    }

    public RefreshEcmFileFinishedCallback getEcmRefreshCallback() {
        return ecmRefreshCallback;
    }

    /**
     * Joins as active with an empty password.
     */
    public void joinRoom(GroupChatLauncher callback, String uri) {
        joinPersistentChatRoom(callback, uri, true, "");
    }

    public void joinPersistentChatRoom(GroupChatLauncher callback, String uri, final boolean isActive, String password) {
        pendingCallback = callback;
        // String.getBytes() uses the platform default charset, and the length passed is the byte
        // count from that same conversion.
        imService.JoinPersistentChatRoom(uri, isActive, new SecureString(password.getBytes(), password.getBytes().length));
    }

    /**
     * Null or non-persistent invites are ignored and the previous pendingCallback is left in
     * place.
     */
    public void acceptGroupChatInvite(GroupChatLauncher callback, final GroupChatInvite invite) {
        if (invite == null || !invite.getIsPersistent()) {
            return;
        }
        pendingCallback = callback;
        invite.Accept();
    }

    public void fetchRoomAvatar(String uri) {
        imService.FetchRoomAvatar(uri);
    }

    public void updateRoomAvatar(String uri, final ThumbnailInfo thumbnailInfo) {
        imService.UpdateRoomAvatar(uri, thumbnailInfo);
    }

    public void removeRoomAvatar(String uri) {
        imService.RemoveRoomAvatar(uri);
    }

    /**
     * The URI the conversation is stored under now: an old URI that was replaced maps to the new
     * one, any other URI is returned as given.
     */
    public String getConversationRealUri(String uri) {
        final String alias = uriAliases.get(uri);
        return alias != null ? alias : uri;
    }

    public boolean isActiveConversation(String uri) {
        return activeConversation != null && TextUtils.equals(activeConversation.getUri(), uri);
    }

    public void setActiveConversation(IMConversation activeConversation) {
        this.activeConversation = activeConversation;
    }

    public IMConversation getActiveConversation() {
        return activeConversation;
    }

    /** Called after an animated emoticon is picked for sending; only logged here. */
    public void onAnimatedEmoticonSent() {
        Logger.info(IM, this, "onAnimatedEmoticonSent", null);
    }

    public void addNotificationListener(ImNotificationListener listener) {
        notificationListeners.add(listener);
    }

    public void removeNotificationListener(ImNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    public void addMessageListener(Resettable listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(Resettable listener) {
        messageListeners.remove(listener);
    }

    public void addBookmarkListener(Resettable listener) {
        bookmarkListeners.add(listener);
    }

    public void removeBookmarkListener(Resettable listener) {
        bookmarkListeners.remove(listener);
    }

    /**
     * A cached true wins; otherwise the live capabilities are asked, and that answer is only
     * returned, not written back into the field.
     */
    public boolean hasGlobalMuteCapability() {
        boolean hasGlobalMute = this.hasGlobalMute;
        if(!hasGlobalMute) {
            hasGlobalMute = imService.getCapabilities() != null && imService.getCapabilities().getPChatGlobalMute();
        }
        Logger.debug(PERSISTENT_CHAT, InstantMessageManager.class, "hasGlobalMuteCapability", " " + hasGlobalMute);
        return hasGlobalMute;
    }

    /**
     * State is cleared before ending the conversations, so the removal callbacks that follow find
     * no wrappers or observers.
     */
    @Override
    public void onLogout() {
        resetState();
        endAllConversations();
    }

    public void unregisterErrorCallback(ConversationErrorCallback errorCallback) {
        if (errorCallback != null) {
            imService.UnregisterConversationErrorCallback(errorCallback);
        }
    }

    public void registerErrorCallback(ConversationErrorCallback errorCallback) {
        if (errorCallback != null) {
            imService.RegisterConversationErrorCallback(errorCallback);
        }
    }

    @Override
    public void onSearchStarted() {
        notifyBookmarkListeners();
    }

    /**
     * The waiting launcher gets the hit count, and isPaused stops a matching new group chat from
     * being auto-opened until onSearchCleared.
     */
    @Override
    public void onSearchTimeout(long hits) {
        if (pendingCallback != null) {
            pendingCallback.showParticipantLimitError(hits);
            pendingCallback = null;
        }
        isPaused = true;
    }

    @Override
    public void onPersonsFound(ArrayList<RoomSearchResultItem> results, boolean hasMore, boolean isPreview) {
        for (SearchResultListener listener : searchListeners) {
            listener.onSearchResults(SearchType.Room, results, hasMore, isPreview);
        }
    }

    @Override
    public void onRoomsFound(ArrayList<MessageSearchResultItem> results, boolean hasMore, boolean isPreview) {
        for (SearchResultListener listener : searchListeners) {
            listener.onSearchResults(SearchType.Message, results, hasMore, isPreview);
        }
    }

    @Override
    public void onMessagesFound(ArrayList<FileSearchResultItem> results, boolean hasMore, boolean isPreview) {
        for (SearchResultListener listener : searchListeners) {
            listener.onSearchResults(SearchType.File, results, hasMore, isPreview);
        }
    }

    @Override
    public void onNoResults() {
        if (pendingCallback != null) {
            pendingCallback.notifyStartFailed();
            pendingCallback = null;
        }
    }

    @Override
    public void onClosed() {
        if (pendingCallback != null) {
            pendingCallback.showStartNotificationFailure();
            pendingCallback = null;
        }
    }

    @Override
    public void onRefreshed() {
        if (pendingCallback != null) {
            pendingCallback.showStartNotificationFailure();
            pendingCallback = null;
        }
    }

    @Override
    public void onContactsFound(ArrayList<ConversationContact> results) {
        for (ContactSearchListener listener : fileSearchListeners) {
            listener.onContactsFound(results);
        }
    }

    /**
     * The launcher is asked to finish if it auto-finishes, but it stays pending unless it already
     * has a conversation id; auto-opening is allowed again either way.
     */
    @Override
    public void onSearchCleared() {
        if (pendingCallback != null) {
            pendingCallback.finishIfAutoFinish();
            if (pendingCallback.hasConversationId()) {
                pendingCallback = null;
            }
        }
        isPaused = false;
    }

    public void addSearchListener(SearchResultListener listener) {
        searchListeners.add(listener);
    }

    public void removeSearchListener(SearchResultListener listener) {
        searchListeners.remove(listener);
    }

    public void addFileSearchListener(ContactSearchListener listener) {
        fileSearchListeners.add(listener);
    }

    public void removeFileSearchListener(ContactSearchListener listener) {
        fileSearchListeners.remove(listener);
    }

    public void searchConversations(final SearchType type, String keyWord, long minHits) {
        imService.Search(type, keyWord, minHits);
    }

    public void searchContactsInConversation(String uri, String keyWord, long minHits) {
        imService.SearchContactsInConversation(uri, keyWord, minHits);
    }

    public void searchMore(final SearchType type, long maxHits) {
        imService.SearchMore(type, maxHits);
    }

    void addGroupInviteListener(GroupChatInviteListener listener) {
        groupInviteListeners.add(listener);
    }

    void removeGroupInviteListener(GroupChatInviteListener listener) {
        groupInviteListeners.remove(listener);
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is called once per event.
     */
    public void addParticipantListener(ParticipantListener listener) {
        if (listener == null) {
            return;
        }
        if (!participantListeners.contains(listener)) {
            participantListeners.add(listener);
        }
    }

    public void removeParticipantListener(ParticipantListener listener) {
        participantListeners.remove(listener);
    }

    public GroupChatInviteVector getGroupChatInvites() {
        return imService.getGroupChatInvites();
    }

    public boolean isSyncing() {
        return imService.getIsSyncing();
    }

    public void addConversationListener(ChatEventListener listener) {
        conversationListeners.add(listener);
    }

    public void removeConversationListener(ChatEventListener listener) {
        conversationListeners.remove(listener);
    }

    /**
     * Reverses the sign-in steps before clearing state; the cache leaves participantListeners
     * here, so resetState does not need to handle it.
     */
    @Override
    public void onPrimaryServiceSignedOut() {
        if(imService.getCapabilities() != null) {
            imService.getCapabilities().removeObserver(capabilitiesObserver);
        }
        callBackHandler.unregisterCallbacks();
        htmlChatManager.onSignOut();
        removeParticipantListener(getConversationCache());
        resetState();
    }

    public void addConversationObserver(ConversationServiceAdapter observer) {
        if (observer != null) {
            imService.addObserver(observer);
        }
    }

    public void removeConversationObserver(ConversationServiceAdapter observer) {
        if (observer != null) {
            imService.removeObserver(observer);
        }
    }

    /**
     * Only non-room conversations accept added participants this way; a persistent room raises
     * IllegalArgumentException.
     */
    public void addParticipantsToGroupChat(GroupChatLauncher callback, String conversationUri, ContactVector participants, String invitationMessage) {
        pendingCallback = callback;
        final IMConversation activeConversation = getOrCreateActiveConversation(conversationUri);
        if (!activeConversation.isNonRoomConversation()) {
            throw new IllegalArgumentException(conversationUri + " type must be " + IMConversationType.GROUP_CHAT);
        } else {
            activeConversation.getConversationInstance().AddParticipantsByContact(participants, invitationMessage, "");
        }
    }

    public void addParticipantsToConversation(GroupChatLauncher callback, String uri, ContactVector participantsToInvite, String invitationMessage) {
        pendingCallback = callback;
        IMConversation conversation = getOrCreateActiveConversation(uri);
        conversation.getConversationInstance().AddParticipantsByContact(participantsToInvite, invitationMessage, "");
    }

    public void onConversationUpdated(InstantMessageConversation conversation) {
        notifyConversationOpened(conversation);
    }

    public void refreshListeners() {
        notifyRefreshed();
    }

    /** Keeps the unsent text on the conversation and redraws the lists that show it. */
    public void saveDraft(String uri, String draft) {
        InstantMessageConversation conversation = getConversationByUri(uri);
        if (conversation != null) {
            conversation.setunsentInstantMessageStore(draft);
        }
        notifyRefreshed();
    }

    /**
     * Creates the outer map and the per-URI map on demand; setting the same message again
     * overwrites its state.
     */
    public void setMessageFlag(String uri, String messageId, boolean checked) {
        if (messageFlagsByUri == null) {
            messageFlagsByUri = new HashMap<>();
        }
        HashMap<String, Boolean> messageFlags = messageFlagsByUri.get(uri);
        if (messageFlags == null) {
            messageFlags = new HashMap<>();
            messageFlagsByUri.put(uri, messageFlags);
        }
        messageFlags.put(messageId, checked);
    }

    /**
     * Returns false when no map exists, when the URI has no flags, or when the message id has no
     * entry.
     */
    public boolean isMessageFlagged(String uri, String messageId) {
        boolean isChecked = false;
        if (messageFlagsByUri != null) {
            HashMap<String, Boolean> messageFlags = messageFlagsByUri.get(uri);
            Boolean checked = false;
            if (messageFlags != null) {
                checked = messageFlags.get(messageId);
            }
            if (checked != null) {
                isChecked = checked;
            }
        }
        return isChecked;
    }

    public void removeFlaggedMessage(String uri, String messageId) {
        imService.removeFromFlagedMessageList(uri, messageId);
    }

    /**
     * Whitespace-only messages send nothing. The plain body is the unescaped text and the HTML
     * body is made by escaping that same text, and the subscriber list is sent empty.
     */
    public void sendBroadcastMessage(List<String> conversationList, String message) {
        StringVector subscriberIds = new StringVector();
        StringVector conversationUris = new StringVector();
        for (String uri : conversationList) {
            conversationUris.add(uri);
        }
        String trimmed = message.trim();
        if (!trimmed.isEmpty()) {
            String unescapedMessage = JabberUtils.unescapeHtml(trimmed);
            String html = JabberUtils.escapeHtml(unescapedMessage);
            Logger.debug(IM, this, "sendBroadCastMessage", null);
            imService.SendBroadcastMessage(subscriberIds, conversationUris, html, unescapedMessage, "");
        }
    }

    /**
     * These simple class names are compared against each message's getInterfaceName() to pick the
     * formatter or handler.
     */
    private static final String instantMessageTypeName = InstantMessage.class.getSimpleName();
    private static final String commandMessageTypeName = IMCommandMessage.class.getSimpleName();
    private static final String participantEventMessageTypeName = ParticipantEventMessage.class.getSimpleName();

    private static final String informationMessageTypeName = InformationMessage.class.getSimpleName();
    private static final String advancedFileTypeName = AdvancedFileMessage.class.getSimpleName();


    public void sendInstantMessageCommand(String to, InstantMessageCommandCode code, String invite, String thumbnailUrl, String responseToken) {
        imService.SendInstantMessageCommand(to, code, invite, thumbnailUrl, responseToken);
    }

    public void sendGroupChatInstantMessageCommand(String groupChatUri, InstantMessageCommandCode code, String invite, String thumbnailUrl, String responseToken) {
        imService.SendGroupChatInstantMessageCommand(groupChatUri, code, invite, thumbnailUrl, responseToken);
    }

    // Meeting and calendar commands are shown as chat messages.
    public void setImCmdMessage() {
        // The vector is built fresh on each call, and the flag true switches on message handling
        // for exactly these seven command codes.
        InstantMessageCommandCodeVector commandCodes = new InstantMessageCommandCodeVector();
        commandCodes.clear();
        commandCodes.add(InstantMessageCommandCode.IMCMD_MEETING_INVITE);
        commandCodes.add(InstantMessageCommandCode.IMCMD_WBXMEETING_INVITATE_ATTENDEES_);
        commandCodes.add(InstantMessageCommandCode.IMCMD_CALENDAR_INVITEMORE);
        commandCodes.add(InstantMessageCommandCode.IMCMD_CALENDAR_REMINDER);
        commandCodes.add(InstantMessageCommandCode.IMCMD_MEETING_ACCEPT);
        commandCodes.add(InstantMessageCommandCode.IMCMD_MEETING_DECLINE);
        commandCodes.add(InstantMessageCommandCode.IMCMD_CMR_MEETING_INVITATION);
        imService.HandleIMCmdAsMessage(commandCodes, true);
        Logger.info(IM, this, "setImCmdMessage", "enable Handle Im Cmd As Msg");
    }

    /**
     * add conference invite message to cache.
     * @param convId the conversation identifier.
     * @param inviteMsg invite message instance.
     */
    public void addConferenceInviteMessage(long convId, ConferenceInviteMessage inviteMsg) {
        // A second message for the same id replaces the first; refreshConference removes the
        // entry.
        Logger.info(CONVERSATION, this, "addConferenceInviteMsg", "add conference invite message to cache, conversation id is:%s", String.valueOf(convId));
        conferenceInviteMessages.put(convId, inviteMsg);
    }

    public ConferenceInviteMessage getConferenceInviteMessage(long convId) {
        return conferenceInviteMessages.get(convId);
    }

    /**
     * Sums unread messages over every conversation except persistent rooms, and gives 0 for a null
     * or empty list. Example: P2P chats with 2 and 3 unread and a room with 10 give 5.
     */
    public int getUnreadCount() {
        InstantMessageConversationVector conversations = imService.getInstantMessageConversations();
        if (conversations == null || conversations.isEmpty()) {
            return 0;
        }
        int unreadCount = 0;
        for (int i = 0; i < conversations.size(); i++) {
            InstantMessageConversation conversation = conversations.get(i);
            int unreadMessages = conversation.getNumberOfUnreadMessages();
            if (conversation.getConversationType() != IMConversationType.PERSISTENT_GROUP_CHAT) {
                unreadCount += unreadMessages;
            }
        }
        return unreadCount;
    }

    public int getPersistentBookmarkUnreadCount() {
        return imService.getPersistentChatBookmarksUnreadMessageCount();
    }

    /**
     * Only the first remote participant is looked at; a history entry is made only when the
     * service has no conversation for that contact's URI.
     */
    public void addNewConversation(@NonNull CommunicationHistoryItem newConversation) {
        ContactVector participants = newConversation.getRemoteParticipants();
        if (participants != null && participants.size() > 0) {
            Contact contact = participants.get(0);
            if (contact != null) {
                final InstantMessageConversation instantMessageConversation = imService.getConversationByUri(contact.getUri());
                if (instantMessageConversation == null) {
                    createHistoryConversation(newConversation);
                    Logger.debug(IM, CallHistoryLogger.class, "addNewConversation", "Automatic create conversation. Contact uri: " + contact.getUri());
                }
            }
        }
    }

    /**
     * True when the service conversation for the first remote participant's URI is among the P2P
     * wrappers; false with no participants, no such conversation or an empty list.
     */
    public boolean hasP2pConversationFor(@NonNull CommunicationHistoryItem newConversation) {
        ContactVector participants = newConversation.getRemoteParticipants();
        if (participants != null && participants.size() > 0) {
            Contact contact = participants.get(0);
            if (contact != null) {
                for (IMConversation conversation : p2pConversations) {
                    InstantMessageConversation instantMessageConversation = imService.getConversationByUri(contact.getUri());

                    if (conversation != null && instantMessageConversation != null
                            && TextUtils.equals(conversation.getUri(), instantMessageConversation.getUri())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs on the handler's thread; with no listener registered yet, the notification is buffered
     * instead of dropped.
     */
    public void postNotification(final ImNotificationData data) {
        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                if (notificationListeners.isEmpty()) {
                    pendingNotifications.add(data);
                } else {
                    dispatchNotification(data);
                }
            }
        });
    }

    /**
     * Replays in posting order and then clears the buffer; each entry still passes the in-view
     * check, and if no listener exists yet, the entries are cleared without reaching anyone.
     */
    public void dispatchPendingNotifications() {
        for (ImNotificationData data : pendingNotifications) {
            dispatchNotification(data);
        }
        pendingNotifications.clear();
    }

    /**
     * Drops the notification when its URI is the conversation in view in the app or the chat open
     * on the watch, so the user is not alerted about what they are already reading.
     */
    private void dispatchNotification(final ImNotificationData data) {
        final boolean watchCurrentInChat = WearableServiceManager.getInstance().isWatchInChat()
                && WearableServiceManager.getInstance().getActiveChatUri().equals(data.getUri());
        if (isActiveConversation(data.getUri()) || watchCurrentInChat) {
            Logger.info(IM, this, "notifyNotificationReceived()", "isWatchCurrentInChat: %s", watchCurrentInChat);
            return;
        }

        for (ImNotificationListener listener : notificationListeners) {
            listener.onNotification(data);
        }
    }

    public void showNotification(String title, String msg, int count, String uri, IMConversationType type) {
        postNotification(new ImNotificationData(title, msg, count, uri, type));
    }

    public InvitationList getHtmlChatManager() {
        return htmlChatManager;
    }

    /**
     * Receives invitee additions and participant join or decline changes for group chats;
     * implementations must not modify participantListeners while being called.
     */
    public interface ParticipantListener {
        void onParticipantsAdded(final List<Contact> addedParticipants, final InstantMessageConversation conversation);

        void onParticipantsChanged(final List<Contact> addedParticipants, final List<Contact> removedParticipants, final InstantMessageConversation conversation);
    }

    /**
     * Created lazily, so sign-in, sign-out and removal handling always get the same instance.
     */
    public PendingContactTipManager getConversationCache() {
        if (conversationCache == null) {
            conversationCache = new PendingContactTipManager();
        }
        return conversationCache;
    }

}
