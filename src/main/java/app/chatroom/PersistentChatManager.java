/*
 * Keeps the client-side state of persistent group chat for a session: the room catalogue as view
 * models, the user's bookmarks, pending invites, one observed message filter and the URI of the
 * room being opened. The constructor registers the manager for sign-out and hooks six callbacks on
 * the IM conversation service, several of which just turn service events into AppEventBus posts.
 * Callers change the lists through updateBookmarks, setFilter, addRoom and loadRooms, which post
 * change events or request filter messages. A Handler closes conversations after a delay unless
 * cancelled, and sign-out resets every list, the filter and pending closes.
 */
package app.chatroom;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.chat.ui.PChatAlertHelper;
import app.chat.ui.PChatPasswordDialog;
import app.events.AppEventBus;
import app.startup.TapjackProtectedActivity;
import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomJoinPasswordRequiredCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.FailedToRetrievePersistentChatRoomsCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.HiddenFilterChatReceivedCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.HiddenPersistentChatIMReceivedCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMLabel;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationServiceCapabilities;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.MaxNumberOfBookmarksReachedCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmark;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmarkVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatFilter;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatFilterVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomConstraint;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomConstraintCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformation;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformationVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.im.data.FilterMatchChatMsg;
import com.cisco.jabber.service.im.data.MessageFactory;
import com.cisco.jabber.service.lifecycle.LifeCycleManager.PrimaryServiceListener;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import app.chatroom.BookmarksChangedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersistentChatManager implements PrimaryServiceListener {
    /**
     * Fetched lazily by getConversationService; the callbacks read this field directly, which
     * works because registerCallbacks fills it in the constructor.
     */
    private InstantMessageConversationService conversationService;
    /**
     * The one filter being observed: setFilter keeps the first non-null entry of the vector it
     * gets; null when none was found or after reset.
     */
    private PersistentChatFilter filter;
    /**
     * URI of the room being joined; set by openChatWithUri and setActiveUri, cleared by
     * clearActiveUri, the join-password callback and reset.
     */
    private String activeUri;

    /**
     * Room catalogue view models from loadRooms and addRoom; each is sent unregisterObserver
     * before it leaves the list.
     */
    private List<ChatRoomViewModel> rooms = new ArrayList();
    /**
     * Bookmark items keyed by JID, which findBookmarkByUri also compares with room URIs; each item
     * is unobserved before it leaves the list.
     */
    private List<ChatBookmarkItem> bookmarks = new ArrayList();
    /**
     * Kept free of duplicates by equals in addInvite.
     */
    private List<GroupChatInvite> invites = new ArrayList();

    /**
     * Receives constraint callbacks and rooms marked pending by destroyRoom; reset clears its
     * pending entries.
     */
    private PChatAlertHelper constraintHandler = new PChatAlertHelper();
    private PersistentChatFilterListener filterObserver = new PersistentChatFilterListener();
    /**
     * Built with the no-argument Handler constructor, so delayed closes run on the Looper of the
     * thread that constructs the manager.
     */
    private DelayedCloseHandler closeHandler = new DelayedCloseHandler();
    /**
     * Guards RequestMatchedMessages; cleared only in reset, so the request is sent at most once
     * between sign-outs however often setFilter or updateBookmarks run.
     */
    private boolean filterRequested = false;

    /**
     * Only stored here: set through setLoading, cleared by reset, read by isLoading.
     */
    private boolean loading = false;
    /**
     * Set when a mention was opened: the room's chat scrolls to the mentioned message once.
     */
    private boolean scrollToMessagePending = false;

    private FailedToRetrievePersistentChatRoomsCallback failedRetrieveCallback = new FailedToRetrievePersistentChatRoomsCallback() {
        @Override
        public void OnFailedToRetrievePersistentChatRoomsCallback() {
            // Posted when the service reports that the room list could not be fetched.
            AppEventBus.getDefault().post(new FailedRetrieveEvent());
        }
    };

    private MaxNumberOfBookmarksReachedCallback maxBookmarksCallback = new MaxNumberOfBookmarksReachedCallback() {
        @Override
        public void OnMaxNumberOfBookmarksReached(String roomUri) {
            AppEventBus.getDefault().post(new MaxBookmarksReachedEvent(roomUri));
        }
    };

    private final ChatRoomJoinPasswordRequiredCallback joinPasswordCallback = new ChatRoomJoinPasswordRequiredCallback() {
        @Override
        public void OnJoinPasswordRequired(String roomUri, boolean required) {
            // The bookmark, if any, is blocked from joining before listeners hear of the event.
            ChatBookmarkItem bookmarkItem = PersistentChatManager.this.findBookmarkByUri(roomUri);
            if (bookmarkItem != null) {
                bookmarkItem.setJoinBlocked(true);
            }

            AppEventBus.getDefault().post(new JoinPasswordRequiredEvent(roomUri, required));

            // The dialog needs the app to be active, the flag to be false, the room to still be
            // the active one, and a current activity that is a TapjackProtectedActivity to supply
            // the fragment manager.
            if (JabberUtils.isJabberActive()) {
                if (!required) {
                    if (TextUtils.equals(roomUri, PersistentChatManager.getInstance().getActiveUri())) {
                        Activity activity = JabberApplication.getCurrentActivity();
                        if (activity != null && activity instanceof TapjackProtectedActivity) {
                            PChatPasswordDialog.showDialog(((TapjackProtectedActivity) activity).getSupportFragmentManager(), roomUri);
                        }
                    }
                }
            }

            // Cleared after the check above, which compares against it; reached on every path, so
            // each password callback ends the pending open.
            PersistentChatManager.getInstance().clearActiveUri();
        }
    };

    private final PersistentChatRoomConstraintCallback constraintCallback = new PersistentChatRoomConstraintCallback() {
        @Override
        public void OnPersistentChatRoomConstraint(PersistentChatRoomConstraint constraint, String roomUri, PersistentChatBookmark bookmark) {
            Logger.log(LoggerModule.PERSISTENT_CHAT, this, "OnPersistentChatRoomConstraint", "room uri:" + roomUri);
            // Apart from logging, all handling of the constraint is left to PChatAlertHelper.
            PersistentChatManager.this.constraintHandler.handleConstraint(constraint, roomUri, bookmark);
        }
    };

    private final HiddenFilterChatReceivedCallback hiddenFilterCallback = new HiddenFilterChatReceivedCallback() {
        @Override
        public void OnHiddenFilterReceived(PersistentChatFilter persistentChatFilter, Contact contact, String roomUri) {
            // Filter, contact and room are ignored; only the event type tells listeners the
            // mention list changed.
            AppEventBus.getDefault().post(new MentionListChangedEvent());
        }
    };

    private final HiddenPersistentChatIMReceivedCallback hiddenMessageCallback = new HiddenPersistentChatIMReceivedCallback() {
        @Override
        public void OnHiddenPChatInstantMessageReceived(String uri, String senderUri, InstantMessageParticipant instantMessageParticipant,
                                                        String messageId, IMLabel label, ChatMessageType chatMessageType, boolean haveDetails) {
            Logger.log(LoggerModule.PERSISTENT_CHAT, this, "OnHiddenPChatInstantMessageReceived", null);

            // Messages for rooms without a bookmark produce no notification.
            ChatBookmarkItem bookmarkItem = PersistentChatManager.this.findBookmarkByUri(uri);
            if (bookmarkItem == null) {
                return;
            }

            InstantMessageManager imManager = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
            // Dropped when the room can't be muted on its own while the client has global mute
            // capability and persistent chats are not globally unmuted.
            if (!bookmarkItem.isSupportMute() && imManager.hasGlobalMuteCapability() && !imManager.isPChatGlobalUnmuted()) {
                return;
            }

            // File transfers and screen captures show a fixed title from resources; any other type
            // shows the sender URI.
            String displayName = chatMessageType == ChatMessageType.FileTransfer || chatMessageType == ChatMessageType.ScreenCapture ?
                    JabberApplication.getApplication().getString(R.string.pchat_file_message_received_title) : senderUri;

            // A notification needs message details and push turned off on the service.
            if (haveDetails) {
                if (!PersistentChatManager.this.conversationService.IsPushEnabled()) {
                    imManager.showNotification(messageId, displayName, 1, uri, IMConversationType.PERSISTENT_GROUP_CHAT);
                }
            }
        }
    };

    /**
     * Registers for sign-out before hooking the service callbacks; the service itself is created
     * on first use inside registerCallbacks.
     */
    public PersistentChatManager() {
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
        this.registerCallbacks();
    }

    private void registerCallbacks() {
        // All six registrations go to the same service instance, which getConversationService
        // caches in the field.
        InstantMessageConversationService service = this.getConversationService();
        service.RegisterFailedToRetrievePersistentChatRoomsCallback(this.failedRetrieveCallback);
        service.RegisterMaxNumberOfBookmarksReachedCallback(this.maxBookmarksCallback);
        service.RegisterChatRoomJoinPasswordRequiredCallback(this.joinPasswordCallback);
        service.RegisterPersistentChatRoomConstraintCallback(this.constraintCallback);
        service.RegisterHiddenFilterChatReceivedCallback(this.hiddenFilterCallback);
        service.RegisterHiddenPersistentChatIMReceivedCallback(this.hiddenMessageCallback);
    }

    private void cancelPendingClose() {
        // Drops every pending delayed close for all rooms, since only the message code is matched.
        this.closeHandler.removeMessages(1221);
    }

    private void requestMessages() {
        // Does nothing without a filter or once a request has been sent.
        if (this.filter != null && !this.filterRequested) {
            this.filterRequested = true;
            this.filter.RequestMatchedMessages();
        }
    }

    /**
     * Called on sign-out; returns the manager to its initial state.
     */
    private void reset() {
        this.disposeRooms();
        Iterator it = this.bookmarks.iterator();

        while (it.hasNext()) {
            ChatBookmarkItem bookmarkItem = (ChatBookmarkItem) it.next();
            if (bookmarkItem != null) {
                // Each item is unobserved before the list is cleared; null entries are skipped.
                bookmarkItem.unobserve();
            }
        }

        this.bookmarks.clear();
        this.activeUri = null;
        this.constraintHandler.clearPending();
        this.invites.clear();
        // Without this, closes scheduled before sign-out would still fire afterwards.
        this.cancelPendingClose();
        this.setLoading(false);
        // The observer is removed and the filter's conversation closed before the reference is
        // dropped; filterRequested is then cleared so the next filter gets a fresh request.
        if (this.filter != null) {
            this.filter.removeObserver(this.filterObserver);
            this.filter.CloseConversation();
        }

        this.filter = null;
        this.filterRequested = false;
    }

    private void disposeRooms() {
        Iterator it = this.rooms.iterator();

        while (it.hasNext()) {
            ChatRoomViewModel room = (ChatRoomViewModel) it.next();
            if (room != null) {
                room.unregisterObserver();
            }
        }
        this.rooms.clear();
    }

    /**
     * Returns the instance held by InstantMessageManager; this class stores none of its own.
     */
    public static PersistentChatManager getInstance() {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getPersistentChatManager();
    }

    /**
     * Linear search by JID; returns the first match, or null when none.
     */
    private ChatBookmarkItem findBookmark(PersistentChatBookmark bookmark) {
        Iterator it = this.bookmarks.iterator();

        ChatBookmarkItem bookmarkItem;
        do {
            if (!it.hasNext()) {
                return null;
            }

            bookmarkItem = (ChatBookmarkItem) it.next();
        }
        while (!TextUtils.equals(bookmark.getJID(), bookmarkItem.getJid()));

        return bookmarkItem;
    }

    /**
     * Linear search by room URI; returns the first match, or null when none.
     */
    private ChatRoomViewModel findRoom(PersistentChatRoomInformation roomInfo) {
        Iterator it = this.rooms.iterator();

        ChatRoomViewModel room;
        do {
            if (!it.hasNext()) {
                return null;
            }

            room = (ChatRoomViewModel) it.next();
        }
        while (!TextUtils.equals(room.getUri(), roomInfo.getUri()));

        return room;
    }

    /**
     * Cached after the first non-null result; a null result is fetched again on the next call.
     */
    private InstantMessageConversationService getConversationService() {
        if (this.conversationService == null) {
            this.conversationService = SFHelper.getIMConversationService();
        }

        return this.conversationService;
    }

    /**
     * Merges contacts into the members of the room's active conversation, skipping nulls and URIs
     * already present: members [A,B] with participants [B,C] give [A,B,C]. Without an active
     * conversation the participants list comes back unchanged.
     */
    public List<Contact> getParticipantsWithAdded(String roomUri, List<Contact> participants) {
        ChatRoomViewModel room = this.getRoomByUri(roomUri);
        if (room == null) {
            return participants;
        }

        List<Contact> roomParticipants = room.getMembers();
        Iterator it = participants.iterator();
        while (it.hasNext()) {
            Contact contact = (Contact) it.next();
            if (contact != null && !ChatUtils.containsContactUri(contact.getUri(), roomParticipants)) {
                // Added to the list getMembers returned, not to a copy made here.
                roomParticipants.add(contact);
            }
        }

        return roomParticipants;
    }

    public boolean supportsPersistentChat() {
        InstantMessageConversationServiceCapabilities capabilities = this.getConversationService().getCapabilities();
        // False while the service has no capabilities object.
        return capabilities != null ? capabilities.getPersistentChat() : false;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public boolean isRoomCatalogueRetrieving() {
        // Asks the service on each call; nothing is cached here.
        return this.getConversationService().getRoomCatalogueRetrievalInProgress();
    }

    /**
     * Same as openChatWithUri with an empty last argument.
     */
    public void openChat(com.cisco.jabber.service.im.GroupChatLauncher launcher, String roomUri, boolean b) {
        openChatWithUri(launcher, roomUri, b, "");
    }

    public void openChatWithUri(com.cisco.jabber.service.im.GroupChatLauncher launcher, String roomUri, boolean b, String uri) {
        // Set before the join so the join-password callback can recognise this room as the one
        // being opened.
        this.activeUri = roomUri;
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().joinPersistentChatRoom(launcher, roomUri, b, uri);
    }

    public void removeBookmark(String roomUri) {
        // Sends at most one bookmark, the first whose JID equals the URI; with no match an empty
        // vector still goes to the service. The local list is not touched here; items leave it
        // only in updateBookmarks or reset.
        if (!TextUtils.isEmpty(roomUri)) {
            PersistentChatBookmarkVector markerVector = new PersistentChatBookmarkVector();
            Iterator it = this.bookmarks.iterator();

            while (it.hasNext()) {
                ChatBookmarkItem item = (ChatBookmarkItem) it.next();
                if (TextUtils.equals(roomUri, item.getJid())) {
                    markerVector.add(item.getBookmark());
                    break;
                }
            }

            this.getConversationService().RemovePersistentChatBookmarks(markerVector);
        }
    }

    public void removeBookmarks(List<ChatBookmarkItem> bookmarks) {
        // All bookmarks go in one service call; a null list sends nothing, an empty one sends an
        // empty vector.
        if (bookmarks != null) {
            PersistentChatBookmarkVector markerVector = new PersistentChatBookmarkVector();
            Iterator it = bookmarks.iterator();

            while (it.hasNext()) {
                ChatBookmarkItem item = (ChatBookmarkItem) it.next();
                markerVector.add(item.getBookmark());
            }

            this.getConversationService().RemovePersistentChatBookmarks(markerVector);
        }
    }

    // Closes the room's conversation after five minutes unless cancelled first.
    public void scheduleClose(String roomUri) {
        // Cancelling first keeps one pending close per room, so a repeat call restarts the delay.
        this.cancelClose(roomUri);
        // The URI travels as msg.obj under message code 1221, which handleMessage switches on.
        Message msg = Message.obtain(this.closeHandler, 1221, roomUri);
        this.closeHandler.sendMessageDelayed(msg, 300000L);
    }

    /**
     * Rebuilds the room list from the service's current catalogue.
     */
    public void loadRooms() {
        // Old view models are unregistered and dropped first, so a null or empty vector leaves the
        // list empty.
        this.disposeRooms();
        PersistentChatRoomInformationVector roomInfoVector = this.getConversationService().getGroupChatPersistentRooms();
        Logger.log(LoggerModule.IM, this, "start load PChat Room", "vector size is " + (roomInfoVector != null && roomInfoVector.size() > 0L ? roomInfoVector.size() : "empty"));
        if (roomInfoVector != null && roomInfoVector.size() > 0L) {
            for (int i = 0; i < roomInfoVector.size(); ++i) {
                this.rooms.add(new ChatRoomViewModel(roomInfoVector.get(i)));
            }
        }

        Logger.log(LoggerModule.IM, this, "reload PChat Room Finish", "list size is " + this.rooms.size());
    }

    public void cancelClose(String roomUri) {
        // Handler matches obj by reference, so only a message holding this same String object is
        // cancelled; a null URI cancels every delayed close.
        this.closeHandler.removeMessages(1221, roomUri);
    }

    public void removeInvite(GroupChatInvite invite) {
        // Removal uses equals; an invite not in the list is ignored.
        this.invites.remove(invite);
    }

    public void removeRoom(PersistentChatRoomInformation roomInfo) {

        // Matched by URI, so any info object with the same URI removes the room; no match does
        // nothing.
        ChatRoomViewModel room = this.findRoom(roomInfo);
        if (room != null) {
            room.unregisterObserver();
            this.rooms.remove(room);
        }
    }

    public void requestRooms() {
        this.getConversationService().RequestGroupChatPersistentRooms();
    }

    public void loadHistory(FilterMatchChatMsg chatMsg) {
        // Passes the matched message's sender, participant, id and UTC timestamp to the service to
        // load history.
        this.getConversationService().LoadPersistentChatHistory(chatMsg.getSenderUri(), chatMsg.getParticipantUri(), chatMsg.getId(), chatMsg.getUtcTimestamp());
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Only one filter is kept: the previous one loses its observer, then the first non-null entry
     * of the vector is observed.
     */
    public void setFilter(PersistentChatFilterVector filterVector) {
        PersistentChatFilter filter;
        if (this.filter != null) {
            this.filter.removeObserver(this.filterObserver);
            this.filter = null;
        }

        if (filterVector != null && !filterVector.isEmpty()) {
            for (int i = 0; i < filterVector.size(); ++i) {
                filter = filterVector.get(i);
                if (filter != null) {
                    this.filter = filter;
                    this.filter.addObserver(this.filterObserver);
                    break;
                }
            }
        }
        // Runs even when no filter was found; requestMessages then does nothing.
        this.requestMessages();
    }

    public void setActiveUri(String roomUri) {
        this.activeUri = roomUri;
    }

    /**
     * Applies a bookmark delta, removals first and then additions.
     */
    public void updateBookmarks(PersistentChatBookmarkVector appendedMarkers, PersistentChatBookmarkVector removedMarkers) {
        long removedCount = 0L;
        if (removedMarkers != null) {
            // Counts are vector sizes, so null entries and removals with no local match still
            // count.
            removedCount = removedMarkers.size();
            if (removedCount > 0L) {
                for (int i = 0; i < removedCount; ++i) {
                    PersistentChatBookmark bookmark = removedMarkers.get(i);
                    if (bookmark != null) {
                        ChatBookmarkItem bookmarkItem = this.findBookmark(bookmark);
                        if (bookmarkItem != null) {
                            bookmarkItem.unobserve();
                            this.bookmarks.remove(bookmarkItem);
                        }
                    }
                }
            }
        }

        long addedCount = 0L;
        if (appendedMarkers != null) {
            addedCount = appendedMarkers.size();
            if (addedCount > 0L) {
                for (int i = 0; i < addedCount; ++i) {
                    PersistentChatBookmark marker = appendedMarkers.get(i);
                    // Appended markers are not checked against existing items; each non-null one
                    // becomes a new ChatBookmarkItem.
                    if (marker != null) {
                        this.bookmarks.add(new ChatBookmarkItem(marker));
                    }
                }
            }
        }

        // Only when either vector had entries: removed 2 with appended 1 logs added=1, removed=2,
        // posts BookmarksChangedEvent and calls requestMessages.
        if (addedCount > 0L || removedCount > 0L) {
            Logger.debug(LoggerModule.IM, this, "updatePChatBookmarks", "persistent chat added=%d,removed =%d", addedCount, removedCount);
            AppEventBus.getDefault().post(new BookmarksChangedEvent());
            this.requestMessages();
        }
    }

    public void addInvite(GroupChatInvite chatInvite) {
        // Equal invites are not added twice.
        if (!this.invites.contains(chatInvite)) {
            this.invites.add(chatInvite);
        }
    }

    public void addRoom(PersistentChatRoomInformation chatRoom) {
        // No duplicate check; removeRoom deletes only the first room matching by URI.
        this.rooms.add(new ChatRoomViewModel(chatRoom));
    }

    /**
     * Nothing happens on sign-in; only sign-out is handled.
     */
    @Override
    public void onPrimaryServiceSignedIn() {
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // Drops rooms, bookmarks, invites, the filter and pending closes.
        this.reset();
    }

    public void clearActiveUri() {
        this.activeUri = null;
    }

    // Shows and hides the filter right away.
    public void toggleVisibility() {
        if (this.filter != null) {
            this.filter.setIsVisible(true);
            this.filter.setIsVisible(false);
        }
    }

    public void destroyRoom(String roomUri) {
        if (!TextUtils.isEmpty(roomUri)) {
            // Recorded as pending with constraintHandler before the request is sent; an empty URI
            // sends nothing.
            this.constraintHandler.addPending(roomUri);
            this.getConversationService().DestroyPersistentChatRoom(roomUri);
        }
    }

    /**
     * Returns the manager's own list, not a copy.
     */
    public List<ChatRoomViewModel> getRooms() {
        return this.rooms;
    }

    public List<FilterMatchChatMsg> getMessages() {
        // A new list on each call; empty without a filter.
        if (this.filter == null) {
            return new ArrayList();
        }
        List<FilterMatchChatMsg> messages = new ArrayList();
        ConversationMessageVector messageVector = this.filter.getMessages();
        if (messageVector != null && !messageVector.isEmpty()) {
            for (int i = 0; i < messageVector.size(); ++i) {
                // Each message is built by MessageFactory and cast, so the cast requires a
                // FilterMatchChatMsg for every filter message.
                messages.add((FilterMatchChatMsg) MessageFactory.createChatMsg(messageVector.get(i)));
            }
        }

        return messages;
    }

    /**
     * Counts the filter's raw messages without converting them; zero without a filter or a vector.
     */
    public long getMessageCount() {
        if (this.filter != null) {
            ConversationMessageVector messageVector = this.filter.getMessages();
            return messageVector != null ? messageVector.size() : 0L;
        } else {
            return 0L;
        }
    }

    /**
     * Bookmark JIDs are compared with the room URI; first match or null.
     */
    public ChatBookmarkItem findBookmarkByUri(String roomUri) {
        Iterator it = this.bookmarks.iterator();

        ChatBookmarkItem bookmarkItem;
        do {
            if (!it.hasNext()) {
                return null;
            }

            bookmarkItem = (ChatBookmarkItem) it.next();
        }
        while (!TextUtils.equals(roomUri, bookmarkItem.getJid()));

        return bookmarkItem;
    }

    /**
     * Returns the manager's own list, as getRooms does.
     */
    public List<ChatBookmarkItem> getBookmarks() {
        return this.bookmarks;
    }

    /**
     * Null invites are skipped; returns the first with a matching URI, or null.
     */
    public GroupChatInvite findInvite(String roomUri) {
        Iterator it = this.invites.iterator();

        GroupChatInvite invite;
        do {
            if (!it.hasNext()) {
                return null;
            }

            invite = (GroupChatInvite) it.next();
        }
        while (invite == null || !TextUtils.equals(roomUri, invite.getUri()));

        return invite;
    }

    /**
     * Reads active conversations, not the rooms list, so a catalogue room with no open
     * conversation gives null.
     */
    public ChatRoomViewModel getRoomByUri(String roomUri) {
        IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().findActiveConversation(roomUri);
        return conversation != null ? conversation.getRoomInfo() : null;
    }

    public boolean isScrollToMessagePending() {
        return this.scrollToMessagePending;
    }

    public void setScrollToMessagePending(boolean pending) {
        this.scrollToMessagePending = pending;
    }

    /**
     * Marks the bookmarked room's messages as read; a room without a bookmark is left alone.
     */
    public void markRoomRead(String roomUri) {
        ChatBookmarkItem bookmarkItem = this.findBookmarkByUri(roomUri);
        if (bookmarkItem != null) {
            bookmarkItem.getBookmark().MarkAsRead();
        }
    }

    public String getActiveUri() {
        return this.activeUri;
    }

    public int getUnreadCount() {
        // Zero without a filter.
        return this.filter == null ? 0 : this.filter.getUnreadMessagesCount();
    }

    /**
     * Members of the room's active conversation minus those whose URI is in excludingContacts:
     * members [A,B,C] excluding [B] give [A,C]. Removal works on a copy, and no active
     * conversation gives an empty list.
     */
    public List<Contact> getRoomContactsExcluding(String roomUri, List<Contact> excludingContacts) {
        ChatRoomViewModel room = this.getRoomByUri(roomUri);
        if (room == null) {
            return new ArrayList();
        }
        List<Contact> includingContacts = room.getMembers();
        List<Contact> targetContacts = new ArrayList(includingContacts);
        Iterator it = includingContacts.iterator();

        while (it.hasNext()) {
            Contact contact = (Contact) it.next();
            if (ChatUtils.containsContactUri(contact.getUri(), excludingContacts)) {
                targetContacts.remove(contact);
            }
        }

        return targetContacts;
    }

    /**
     * Same as getRoomContactsExcluding but over the room's banned users; null entries are copied
     * and never removed.
     */
    public List<Contact> getOtherContactsExcluding(String roomUri, List<Contact> excludingContacts) {
        ChatRoomViewModel room = this.getRoomByUri(roomUri);
        if (room == null) {
            return new ArrayList();
        }
        List<Contact> bannedContacts = room.getBannedUsers();
        List<Contact> otherContacts = new ArrayList(bannedContacts);
        Iterator it = bannedContacts.iterator();

        while (it.hasNext()) {
            Contact contact = (Contact) it.next();
            if (contact != null && ChatUtils.containsContactUri(contact.getUri(), excludingContacts)) {
                otherContacts.remove(contact);
            }
        }

        return otherContacts;
    }

    /**
     * Static, so it holds no reference to the manager and finds services through
     * JcfServiceManager.
     */
    static class DelayedCloseHandler extends Handler {
        private void closeConversation(String roomUri) {
            JcfServiceManager serviceManager = JcfServiceManager.getInstance();
            InstantMessageManager imManager = serviceManager.getImServiceManager().getInstantMessageManager();
            // The conversation is ended only if it still exists and the app is active; otherwise
            // the message has no effect.
            InstantMessageConversation conversation = imManager.getConversationByUri(roomUri);
            if (conversation != null) {
                if (JabberUtils.isJabberActive()) {
                    imManager.endConversation(conversation);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 1221 is acted on, and an empty URI is ignored.
            switch (msg.what) {
                case 1221:
                    String room = (String) msg.obj;
                    if (!TextUtils.isEmpty(room)) {
                        this.closeConversation(room);
                    }
                default:
            }
        }
    }
}
