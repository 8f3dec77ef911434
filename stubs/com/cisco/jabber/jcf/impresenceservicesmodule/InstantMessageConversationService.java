// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.securestring.SecureString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The chat service: it starts and ends conversations, keeps flagged and mentioning messages,
 * counts unread messages, searches what it holds and hands out pushed notices. Everything that
 * comes from other users arrives through ImServerSide.
 */
public class InstantMessageConversationService {
    private static InstantMessageConversationService current;

    private final List<InstantMessageConversation> conversations = new ArrayList<>();
    private final List<InstantMessageConversationServiceObserver> observers = new ArrayList<>();
    private final InstantMessageConversationServiceCapabilities capabilities = new InstantMessageConversationServiceCapabilities();
    private final List<FlagMessageItem> flaggedMessages = new ArrayList<>();
    private final List<MentionMessage> mentionMessages = new ArrayList<>();
    private final Set<InstantMessageCommandCode> commandsAsMessages = new HashSet<>();
    private NotificationOption globalNotificationOption = NotificationOption.AllMessages;
    private boolean syncing;
    private String pushServiceToken = "";
    private String pushServiceDeviceId = "";
    private PushChannel pushServiceChannel;
    private String teamsExtraWdmPayload = "";

    // searches: the results of the last search of each kind, and how many were handed out
    private final List<MessageSearchResult> messageResults = new ArrayList<>();
    private final List<FileSearchResult> fileResults = new ArrayList<>();
    private int messageResultsSent;
    private int fileResultsSent;

    private final List<ConversationAlreadyExistsCallback> alreadyExistsCallbacks = new ArrayList<>();
    private final List<SucceededToSendGroupChatInvitationCallback> invitationSentCallbacks = new ArrayList<>();
    private final List<ConversationErrorCallback> errorCallbacks = new ArrayList<>();
    private final List<ConversationUnreadCountChangedCallback> unreadCountCallbacks = new ArrayList<>();
    private final List<FailedToCreateGroupChatCallback> failedToCreateGroupChatCallbacks = new ArrayList<>();
    private final List<CheckIMServersReachabilityResultCallback> reachabilityCallbacks = new ArrayList<>();
    private final List<UpdateRoomAvatarResultCallback> roomAvatarCallbacks = new ArrayList<>();
    private final List<MessageSearchResultsCallback> messageSearchCallbacks = new ArrayList<>();
    private final List<FileSearchResultsCallback> fileSearchCallbacks = new ArrayList<>();
    private final List<ConversationContactSearchResultsCallback> contactSearchCallbacks = new ArrayList<>();
    private final List<WhitespacePingReceivedCallback> whitespacePingCallbacks = new ArrayList<>();
    private final List<HiddenPersistentChatIMReceivedCallback> hiddenPersistentChatIMCallbacks = new ArrayList<>();
    private final List<PushedP2PIMReceivedCallback> pushedP2PIMCallbacks = new ArrayList<>();
    private final List<PushedGroupChatIMReceivedCallback> pushedGroupChatIMCallbacks = new ArrayList<>();
    private final List<PushedGroupChatInvitationReceivedCallback> pushedInvitationCallbacks = new ArrayList<>();
    private final List<PushedIMCmdReceivedCallback> pushedIMCmdCallbacks = new ArrayList<>();
    private final List<PushedAftReceivedCallback> pushedAftCallbacks = new ArrayList<>();
    private final List<PushedGroupChatAftReceivedCallback> pushedGroupChatAftCallbacks = new ArrayList<>();
    private final List<PushedJ2JCallReceivedCallback> pushedJ2JCallCallbacks = new ArrayList<>();
    private final List<PushedTeamsMessageReceivedCallback> pushedTeamsMessageCallbacks = new ArrayList<>();
    private final List<PushedTerminatingReceivedCallback> pushedTerminatingCallbacks = new ArrayList<>();
    private final List<PushedTerminatedReceivedCallback> pushedTerminatedCallbacks = new ArrayList<>();

    public InstantMessageConversationService() {
        current = this;
    }

    static InstantMessageConversationService current() {
        return current;
    }

    private static <T> void register(List<T> list, T callback) {
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
    }

    private static <T> List<T> copy(List<T> list) {
        return new ArrayList<>(list);
    }

    // ---- observers and capabilities ----

    /** The observer also hears of rooms, bookmarks, filters and invitations (PersistentChatRooms). */
    public void addObserver(InstantMessageConversationServiceObserver observer) {
        register(observers, observer);
        rooms().addObserver(observer);
    }

    public void removeObserver(InstantMessageConversationServiceObserver observer) {
        observers.remove(observer);
        rooms().removeObserver(observer);
    }

    private static PersistentChatRooms rooms() {
        return PersistentChatRooms.get();
    }

    List<InstantMessageConversationServiceObserver> observers() {
        return copy(observers);
    }

    public InstantMessageConversationServiceCapabilities getCapabilities() {
        return capabilities;
    }

    public boolean getIsSyncing() {
        return syncing;
    }

    void setSyncing(boolean syncing) {
        if (this.syncing != syncing) {
            this.syncing = syncing;
            for (InstantMessageConversationServiceObserver o : observers()) {
                o.OnIsSyncingChanged();
            }
        }
    }

    public FileControlPolicy getFileControlPolicy() {
        return ImServerSide.fileControlPolicy();
    }

    void fileControlPolicyChanged() {
        for (InstantMessageConversation c : copy(conversations)) {
            c.refreshCapabilities();
        }
    }

    // ---- callbacks ----

    public void RegisterConversationAlreadyExistsCallback(ConversationAlreadyExistsCallback callback) {
        register(alreadyExistsCallbacks, callback);
    }

    public void UnregisterConversationAlreadyExistsCallback(ConversationAlreadyExistsCallback callback) {
        alreadyExistsCallbacks.remove(callback);
    }

    public void RegisterConversationErrorCallback(ConversationErrorCallback callback) {
        register(errorCallbacks, callback);
    }

    public void UnregisterConversationErrorCallback(ConversationErrorCallback callback) {
        errorCallbacks.remove(callback);
    }

    public void RegisterConversationUnreadCountChangedCallback(ConversationUnreadCountChangedCallback callback) {
        register(unreadCountCallbacks, callback);
    }

    public void UnregisterConversationUnreadCountChangedCallback(ConversationUnreadCountChangedCallback callback) {
        unreadCountCallbacks.remove(callback);
    }

    public void RegisterFailedToCreateGroupChatCallback(FailedToCreateGroupChatCallback callback) {
        register(failedToCreateGroupChatCallbacks, callback);
    }

    public void UnregisterFailedToCreateGroupChatCallback(FailedToCreateGroupChatCallback callback) {
        failedToCreateGroupChatCallbacks.remove(callback);
    }

    public void RegisterCheckIMServersReachabilityResultCallback(CheckIMServersReachabilityResultCallback callback) {
        register(reachabilityCallbacks, callback);
    }

    public void UnregisterCheckIMServersReachabilityResultCallback(CheckIMServersReachabilityResultCallback callback) {
        reachabilityCallbacks.remove(callback);
    }

    public void RegisterUpdateRoomAvatarResultCallback(UpdateRoomAvatarResultCallback callback) {
        register(roomAvatarCallbacks, callback);
    }

    public void UnregisterUpdateRoomAvatarResultCallback(UpdateRoomAvatarResultCallback callback) {
        roomAvatarCallbacks.remove(callback);
    }

    public void RegisterMessageSearchResultsCallback(MessageSearchResultsCallback callback) {
        register(messageSearchCallbacks, callback);
    }

    public void UnregisterMessageSearchResultsCallback(MessageSearchResultsCallback callback) {
        messageSearchCallbacks.remove(callback);
    }

    public void RegisterFileSearchResultsCallback(FileSearchResultsCallback callback) {
        register(fileSearchCallbacks, callback);
    }

    public void UnregisterFileSearchResultsCallback(FileSearchResultsCallback callback) {
        fileSearchCallbacks.remove(callback);
    }

    public void RegisterConversationContactSearchResultsCallback(ConversationContactSearchResultsCallback callback) {
        register(contactSearchCallbacks, callback);
    }

    public void UnregisterConversationContactSearchResultsCallback(ConversationContactSearchResultsCallback callback) {
        contactSearchCallbacks.remove(callback);
    }

    public void RegisterWhitespacePingReceivedCallback(WhitespacePingReceivedCallback callback) {
        register(whitespacePingCallbacks, callback);
    }

    public void UnregisterWhitespacePingReceivedCallback(WhitespacePingReceivedCallback callback) {
        whitespacePingCallbacks.remove(callback);
    }

    public void RegisterHiddenPersistentChatIMReceivedCallback(HiddenPersistentChatIMReceivedCallback callback) {
        register(hiddenPersistentChatIMCallbacks, callback);
    }

    public void RegisterPushedP2PIMReceivedCallback(PushedP2PIMReceivedCallback callback) {
        register(pushedP2PIMCallbacks, callback);
    }

    public void RegisterPushedGroupChatIMReceivedCallback(PushedGroupChatIMReceivedCallback callback) {
        register(pushedGroupChatIMCallbacks, callback);
    }

    public void RegisterPushedGroupChatInvitationReceivedCallback(PushedGroupChatInvitationReceivedCallback callback) {
        register(pushedInvitationCallbacks, callback);
    }

    public void RegisterPushedIMCmdReceivedCallback(PushedIMCmdReceivedCallback callback) {
        register(pushedIMCmdCallbacks, callback);
    }

    public void RegisterPushedAftReceivedCallback(PushedAftReceivedCallback callback) {
        register(pushedAftCallbacks, callback);
    }

    public void RegisterPushedGroupChatAftReceivedCallback(PushedGroupChatAftReceivedCallback callback) {
        register(pushedGroupChatAftCallbacks, callback);
    }

    public void RegisterPushedJ2JCallReceivedCallback(PushedJ2JCallReceivedCallback callback) {
        register(pushedJ2JCallCallbacks, callback);
    }

    public void RegisterPushedTeamsMessageReceivedCallback(PushedTeamsMessageReceivedCallback callback) {
        register(pushedTeamsMessageCallbacks, callback);
    }

    public void RegisterPushedTerminatingReceivedCallback(PushedTerminatingReceivedCallback callback) {
        register(pushedTerminatingCallbacks, callback);
    }

    public void RegisterPushedTerminatedReceivedCallback(PushedTerminatedReceivedCallback callback) {
        register(pushedTerminatedCallbacks, callback);
    }

    // ---- conversations ----

    public InstantMessageConversationVector getInstantMessageConversations() {
        return new InstantMessageConversationVector(conversations);
    }

    public InstantMessageConversation getConversationByUri(String uri) {
        if (uri == null) {
            return null;
        }
        for (InstantMessageConversation c : conversations) {
            if (uri.equalsIgnoreCase(c.getUri())) {
                return c;
            }
        }
        return null;
    }

    InstantMessageConversation conversationById(long conversationId) {
        for (InstantMessageConversation c : conversations) {
            if (c.getConversationId() == conversationId) {
                return c;
            }
        }
        return null;
    }

    public boolean HasMaxConversationLimitBeenReached() {
        int limit = ImServerSide.maxConversations();
        return limit > 0 && conversations.size() >= limit;
    }

    private void conversationsChanged(List<InstantMessageConversation> added, List<InstantMessageConversation> removed) {
        // Each chat is also a conversation of the conversation service, under the same id.
        for (InstantMessageConversation c : added) {
            com.cisco.jabber.jcf.servicefactory.SFHelper.getConversationService().addConversation(c.getConversationId(), new ContactVector());
        }
        for (InstantMessageConversation c : removed) {
            com.cisco.jabber.jcf.servicefactory.SFHelper.getConversationService().removeConversation(c.getConversationId());
        }
        for (InstantMessageConversationServiceObserver o : observers()) {
            o.OnInstantMessageConversationsChanged(new InstantMessageConversationVector(added),
                    new InstantMessageConversationVector(removed));
        }
    }

    void addConversation(InstantMessageConversation conversation) {
        conversations.add(conversation);
        conversationsChanged(Collections.singletonList(conversation), Collections.<InstantMessageConversation>emptyList());
    }

    /** The one-to-one chat with this contact: an existing one is reported as such, else it is made. */
    public void StartChat(Contact contact) {
        if (contact == null) {
            reportError();
            return;
        }
        startP2P(ImContacts.participantFor(contact, null));
    }

    public void StartChat(String contactUri, ContactUriType uriType) {
        Contact contact = uriType == ContactUriType.Uuid ? ImContacts.contactByUuid(contactUri) : ImContacts.contactByUri(contactUri);
        if (contact == null || contact.getUri() == null || contact.getUri().isEmpty()) {
            reportError();
            return;
        }
        startP2P(ImContacts.participantFor(contact, null));
    }

    private void reportError() {
        for (ConversationErrorCallback callback : copy(errorCallbacks)) {
            callback.OnConversationErrorHappened(ConversationError.FailedToCreateConversationOnServer);
        }
    }

    private void startP2P(InstantMessageParticipant remote) {
        InstantMessageConversation existing = getConversationByUri(remote.getUri());
        if (existing != null) {
            for (ConversationAlreadyExistsCallback callback : copy(alreadyExistsCallbacks)) {
                callback.OnConversationAlreadyExists(existing);
            }
            return;
        }
        if (HasMaxConversationLimitBeenReached() || !ImServerSide.isReachable()) {
            reportError();
            return;
        }
        createP2P(remote);
    }

    /** A new one-to-one chat (also when the other side writes first). */
    InstantMessageConversation createP2P(InstantMessageParticipant remote) {
        InstantMessageConversation conversation = new InstantMessageConversation(this, IMConversationType.P2P_CHAT,
                remote.getUri(), remote.getDisplayName(), ImContacts.self(null));
        conversation.addRemoteParticipant(remote, false);
        addConversation(conversation);
        return conversation;
    }

    /** Forgets every conversation, flag, mention and setting; for tests (ImServerSide.reset). */
    void reset() {
        conversations.clear();
        flaggedMessages.clear();
        mentionMessages.clear();
        commandsAsMessages.clear();
        messageResults.clear();
        fileResults.clear();
        messageResultsSent = 0;
        fileResultsSent = 0;
        globalNotificationOption = NotificationOption.AllMessages;
        syncing = false;
        pushServiceToken = "";
        pushServiceDeviceId = "";
        pushServiceChannel = null;
        teamsExtraWdmPayload = "";
        capabilities.set(true, true);
    }

    /** Makes a group chat, invites the contacts and returns its uri. */
    public String StartGroupChat(ContactVector contacts, String title, String invitationMessage) {
        List<Contact> people = ImContacts.toList(contacts);
        if (people.isEmpty()) {
            noInvitees();
            return "";
        }
        int limit = ImServerSide.maxGroupChatParticipants();
        if (limit > 0 && people.size() > limit) {
            for (FailedToCreateGroupChatCallback callback : copy(failedToCreateGroupChatCallbacks)) {
                callback.OnGroupChatParticipantsLimitReachecd(limit);
            }
            return "";
        }
        if (!ImServerSide.isReachable()) {
            for (FailedToCreateGroupChatCallback callback : copy(failedToCreateGroupChatCallbacks)) {
                callback.OnCreateGroupChatTimeOut();
            }
            return "";
        }
        String uri = "groupchat-" + UUID.randomUUID() + ImServerSide.groupChatDomain();
        InstantMessageConversation conversation = new InstantMessageConversation(this, IMConversationType.GROUP_CHAT, uri,
                title, ImContacts.self(null));
        conversations.add(conversation);
        // As from the framework, the new chat is announced after StartGroupChat has returned its uri.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> conversationsChanged(Collections.singletonList(conversation),
                Collections.<InstantMessageConversation>emptyList()));
        List<InstantMessageParticipant> invitees = new ArrayList<>();
        for (Contact c : people) {
            invitees.add(ImContacts.participantFor(c, null));
        }
        conversation.invite(invitees);
        conversation.addMessage(new InformationMessage(conversation.getLocalParticipant(), System.currentTimeMillis() * 1000L,
                InformationMessageType.RoomCreated, conversation.getTitle()), false);
        invitationsSent(uri, invitees, invitationMessage);
        return uri;
    }

    void invitationsSent(String uri, List<InstantMessageParticipant> invitees, String invitationMessage) {
        if (ImServerSide.recordInvitation(uri, invitees, invitationMessage)) {
            for (SucceededToSendGroupChatInvitationCallback callback : copy(invitationSentCallbacks)) {
                callback.OnSucceededToSendGroupChatInvitationResultReceived();
            }
        }
    }

    void noInvitees() {
        for (FailedToCreateGroupChatCallback callback : copy(failedToCreateGroupChatCallbacks)) {
            callback.OnNoInviteeInGroupChat();
        }
    }

    public void EndConversation(InstantMessageConversation conversation) {
        if (conversation == null) {
            return;
        }
        InstantMessageConversationVector vector = new InstantMessageConversationVector();
        vector.add(conversation);
        EndConversations(vector);
    }

    public void EndConversations(InstantMessageConversationVector vector) {
        List<InstantMessageConversation> removed = new ArrayList<>();
        if (vector != null) {
            for (InstantMessageConversation c : vector.asList()) {
                if (conversations.remove(c)) {
                    removed.add(c);
                    if (c.getConversationType() == IMConversationType.PERSISTENT_GROUP_CHAT) {
                        rooms().leaveRoom(c.getUri());
                    }
                }
            }
        }
        if (!removed.isEmpty()) {
            conversationsChanged(Collections.<InstantMessageConversation>emptyList(), removed);
            unreadCountsChanged();
        }
    }

    public void EndAllConversations() {
        EndConversations(new InstantMessageConversationVector(conversations));
    }

    /** Messages are held in the clear in memory, so there is nothing left to decrypt. */
    public void DecryptConversation(String uri) {
    }

    public AdvancedFileInfo CreateAdvancedFileInfo() {
        return new AdvancedFileInfo();
    }

    public ThumbnailInfo CreateThumbnailInfo() {
        return new ThumbnailInfo();
    }

    // ---- reachability, push ----

    public void CheckIMServersReachability() {
        boolean reachable = ImServerSide.isReachable();
        for (CheckIMServersReachabilityResultCallback callback : copy(reachabilityCallbacks)) {
            callback.OnCheckIMServersReachabilityCompleted(reachable);
        }
    }

    void whitespacePing() {
        for (WhitespacePingReceivedCallback callback : copy(whitespacePingCallbacks)) {
            callback.OnWhitespacePingReceived();
        }
    }

    public void SetPushServiceToken(String token) {
        pushServiceToken = token == null ? "" : token;
    }

    public void SetPushServiceChannel(PushChannel channel) {
        pushServiceChannel = channel;
    }

    public void SetPushServiceDeviceID(String deviceId) {
        pushServiceDeviceId = deviceId == null ? "" : deviceId;
    }

    public void SetTeamsExtraWdmPayload(String payload) {
        teamsExtraWdmPayload = payload == null ? "" : payload;
    }

    /** Push is on once a token, a channel and a device id are set and the server offers push. */
    public boolean IsPushEnabled() {
        return !pushServiceToken.isEmpty() && pushServiceChannel != null && !pushServiceDeviceId.isEmpty()
                && ImServerSide.isPushOffered();
    }

    /**
     * A pushed payload is accepted when push is on and the server sent it (see ImServerSide.pushPayload);
     * its message is then handed to the app.
     */
    public boolean ProcessPushNotification(String pushedMessage) {
        String[] message = IsPushEnabled() ? ImServerSide.takePushedPayload(pushedMessage) : null;
        if (message == null) {
            return false;
        }
        ImServerSide.deliverPushed(message);
        return true;
    }

    public boolean ProcessPushNotification(String activity, String activityUrl, String headers) {
        return IsPushEnabled() && ImServerSide.takePushedPayload(activity) != null;
    }

    List<PushedP2PIMReceivedCallback> pushedP2PIMCallbacks() {
        return copy(pushedP2PIMCallbacks);
    }

    List<PushedGroupChatIMReceivedCallback> pushedGroupChatIMCallbacks() {
        return copy(pushedGroupChatIMCallbacks);
    }

    List<PushedGroupChatInvitationReceivedCallback> pushedInvitationCallbacks() {
        return copy(pushedInvitationCallbacks);
    }

    List<PushedIMCmdReceivedCallback> pushedIMCmdCallbacks() {
        return copy(pushedIMCmdCallbacks);
    }

    List<PushedAftReceivedCallback> pushedAftCallbacks() {
        return copy(pushedAftCallbacks);
    }

    List<PushedGroupChatAftReceivedCallback> pushedGroupChatAftCallbacks() {
        return copy(pushedGroupChatAftCallbacks);
    }

    List<PushedJ2JCallReceivedCallback> pushedJ2JCallCallbacks() {
        return copy(pushedJ2JCallCallbacks);
    }

    List<PushedTeamsMessageReceivedCallback> pushedTeamsMessageCallbacks() {
        return copy(pushedTeamsMessageCallbacks);
    }

    List<PushedTerminatingReceivedCallback> pushedTerminatingCallbacks() {
        return copy(pushedTerminatingCallbacks);
    }

    List<PushedTerminatedReceivedCallback> pushedTerminatedCallbacks() {
        return copy(pushedTerminatedCallbacks);
    }

    List<HiddenPersistentChatIMReceivedCallback> hiddenPersistentChatIMCallbacks() {
        return copy(hiddenPersistentChatIMCallbacks);
    }

    // ---- commands ----

    /** Commands with these codes are kept in their conversation as messages. */
    public void HandleIMCmdAsMessage(InstantMessageCommandCodeVector codes, boolean handleAsMessage) {
        if (codes == null) {
            return;
        }
        for (InstantMessageCommandCode code : codes.asList()) {
            if (handleAsMessage) {
                commandsAsMessages.add(code);
            } else {
                commandsAsMessages.remove(code);
            }
        }
    }

    boolean isCommandKeptAsMessage(InstantMessageCommandCode code) {
        return commandsAsMessages.contains(code);
    }

    public void SendInstantMessageCommand(String to, InstantMessageCommandCode code, String content, String thumbnailUrl,
                                          String responseToken) {
        sendCommand(getConversationByUri(to), to, code, content);
    }

    public void SendGroupChatInstantMessageCommand(String groupChatUri, InstantMessageCommandCode code, String content,
                                                   String thumbnailUrl, String responseToken) {
        sendCommand(getConversationByUri(groupChatUri), groupChatUri, code, content);
    }

    private void sendCommand(InstantMessageConversation conversation, String to, InstantMessageCommandCode code, String content) {
        ImServerSide.recordCommand(to, code, content);
        if (conversation != null && isCommandKeptAsMessage(code)) {
            IMCommandMessage message = new IMCommandMessage(conversation.getLocalParticipant(), System.currentTimeMillis() * 1000L, code,
                    content == null ? "" : content);
            conversation.addMessage(message, false);
        }
    }

    /** Sends the message into each given conversation and to each given contact. */
    public void SendBroadcastMessage(StringVector subscriberIds, StringVector conversationUris, String html, String plainText,
                                     String emoticons) {
        Set<String> done = new HashSet<>();
        if (conversationUris != null) {
            for (int i = 0; i < conversationUris.size(); i++) {
                InstantMessageConversation c = getConversationByUri(conversationUris.get(i));
                if (c != null && done.add(c.getUri().toLowerCase())) {
                    c.SendInstantMessage(plainText, html, null, null);
                }
            }
        }
        if (subscriberIds != null) {
            for (int i = 0; i < subscriberIds.size(); i++) {
                String id = subscriberIds.get(i);
                InstantMessageConversation c = getConversationByUri(id);
                if (c != null) {
                    if (done.add(c.getUri().toLowerCase())) {
                        c.SendInstantMessage(plainText, html, null, null);
                    }
                } else if (id != null && done.add(id.toLowerCase())) {
                    ImServerSide.recordBroadcast(id, plainText);
                }
            }
        }
    }

    // ---- notification options and muting ----

    public NotificationOption getGlobalNotificationOption() {
        return globalNotificationOption;
    }

    public void setGlobalNotificationOption(NotificationOption option) {
        if (option == null || option == NotificationOption.UseGlobal || option == globalNotificationOption) {
            return;
        }
        globalNotificationOption = option;
        for (InstantMessageConversationServiceObserver o : observers()) {
            o.OnGlobalNotificationOptionChanged();
        }
        unreadCountsChanged();
    }

    public void SetRoomNotificationOption(String uri, NotificationOption option) {
        rooms().SetRoomNotificationOption(uri, option);
        InstantMessageConversation c = getConversationByUri(uri);
        if (c != null) {
            c.setNotificationOption(option);
            unreadCountsChanged();
        }
    }

    // ---- unread counts ----

    void unreadCountsChanged() {
        for (ConversationUnreadCountChangedCallback callback : copy(unreadCountCallbacks)) {
            callback.OnConversationUnreadCountChanged();
        }
    }

    public int RetrieveConversationUnreadCount(ConversationUnreadCountType type) {
        if (type == ConversationUnreadCountType.UnreadMentions) {
            int count = 0;
            for (MentionMessage m : mentionMessages) {
                if (!m.getRead()) {
                    count++;
                }
            }
            return count;
        }
        int count = 0;
        for (InstantMessageConversation c : conversations) {
            int unread = c.getNumberOfUnreadMessages();
            switch (type) {
                case UnreadAll:
                    count += unread;
                    break;
                case UnreadOneOnOne:
                    count += c.getConversationType() == IMConversationType.P2P_CHAT ? unread : 0;
                    break;
                case UnreadSpace:
                    count += c.getConversationType() != IMConversationType.P2P_CHAT ? unread : 0;
                    break;
                case UnreadFavorites:
                    count += c.getIsFavorite() ? unread : 0;
                    break;
                case NotificationUnreadAll:
                    count += c.getMuted() || c.effectiveNotificationOption() == NotificationOption.Off ? 0 : unread;
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    // ---- conversation activity: mentions and flags ----

    /** A message was added to a conversation: mentions of the user are listed. */
    void conversationActivity(InstantMessageConversation conversation, ConversationMessage message) {
        if (!(message instanceof InstantMessage) || message.getParticipant() == conversation.getLocalParticipant()) {
            return;
        }
        InstantMessage im = (InstantMessage) message;
        HighlightPositionVector positions = new HighlightPositionVector();
        String self = conversation.getLocalParticipant().getUri();
        for (MentionInfo mention : im.getMentions().asList()) {
            if (mention.getMentionType() == MentionType.All || (self != null && !self.isEmpty() && self.equalsIgnoreCase(mention.getContactId()))) {
                positions.add(new HighlightPosition(mention.getStartPosition(), mention.getLength()));
            }
        }
        if (positions.isEmpty()) {
            return;
        }
        InstantMessageParticipant sender = message.getParticipant();
        MentionMessage mention = new MentionMessage(message.getId(), message.getUtcTimeStamp(), sender == null ? "" : sender.getUri(),
                sender == null ? "" : sender.getDisplayName(), conversation.getUri(), conversation.getTitle(), im.getPlainTextContent(),
                positions);
        mentionMessages.add(mention);
        MentionMessageVector added = new MentionMessageVector();
        added.add(mention);
        for (InstantMessageConversationServiceObserver o : observers()) {
            o.OnMentionMessagesChanged(added, new MentionMessageVector(), new MentionMessageVector());
        }
        unreadCountsChanged();
    }

    boolean mentionsMe(InstantMessage message, InstantMessageConversation conversation) {
        String self = conversation.getLocalParticipant().getUri();
        for (MentionInfo mention : message.getMentions().asList()) {
            if (mention.getMentionType() == MentionType.All || (self != null && !self.isEmpty() && self.equalsIgnoreCase(mention.getContactId()))) {
                return true;
            }
        }
        return false;
    }

    void mentionsRead(InstantMessageConversation conversation) {
        MentionMessageVector updated = new MentionMessageVector();
        for (MentionMessage m : mentionMessages) {
            if (!m.getRead() && conversation.getUri().equalsIgnoreCase(m.getRoomId())) {
                m.setRead(true);
                updated.add(m);
            }
        }
        if (!updated.isEmpty()) {
            for (InstantMessageConversationServiceObserver o : observers()) {
                o.OnMentionMessagesChanged(new MentionMessageVector(), new MentionMessageVector(), updated);
            }
            unreadCountsChanged();
        }
    }

    void messageRemoved(InstantMessageConversation conversation, ConversationMessage message) {
        removeFlag(conversation.getUri(), message.getId());
        MentionMessageVector deleted = new MentionMessageVector();
        for (MentionMessage m : new ArrayList<>(mentionMessages)) {
            if (m.getId().equals(message.getId())) {
                mentionMessages.remove(m);
                deleted.add(m);
            }
        }
        if (!deleted.isEmpty()) {
            for (InstantMessageConversationServiceObserver o : observers()) {
                o.OnMentionMessagesChanged(new MentionMessageVector(), deleted, new MentionMessageVector());
            }
        }
    }

    void flagChanged(InstantMessageConversation conversation, ConversationMessage message) {
        if (!message.getIsFlagged()) {
            removeFlag(conversation.getUri(), message.getId());
            return;
        }
        InstantMessageParticipant sender = message.getParticipant();
        String content = "";
        String fileName = "";
        int fileCount = 0;
        boolean allPhoto = false;
        if (message instanceof InstantMessage) {
            content = ((InstantMessage) message).getPlainTextContent();
        } else if (message instanceof AdvancedFileMessage) {
            AdvancedFileMessage fileMessage = (AdvancedFileMessage) message;
            content = fileMessage.getPlainText();
            List<AdvancedFileInfo> files = fileMessage.getFileList().asList();
            fileCount = files.size();
            allPhoto = fileCount > 0;
            for (AdvancedFileInfo f : files) {
                allPhoto &= f.getHasThumbnail();
            }
            fileName = fileCount > 0 ? files.get(0).getDisplayName() : "";
        }
        FlagMessageItem item = new FlagMessageItem(message.getId(), message.getUtcTimeStamp(), sender == null ? "" : sender.getUri(),
                sender == null ? "" : sender.getDisplayName(), conversation.getUri(), conversation.getTitle(), content,
                System.currentTimeMillis() * 1000L, fileCount, fileName, allPhoto);
        flaggedMessages.add(item);
        FlagMessageItemVector added = new FlagMessageItemVector();
        added.add(item);
        for (InstantMessageConversationServiceObserver o : observers()) {
            o.OnFlagMessageItemsChanged(added, new FlagMessageItemVector(), new FlagMessageItemVector());
        }
    }

    private void removeFlag(String uri, String messageId) {
        FlagMessageItemVector removed = new FlagMessageItemVector();
        for (FlagMessageItem item : new ArrayList<>(flaggedMessages)) {
            if (item.getId().equals(messageId) && item.getRoomId().equalsIgnoreCase(uri)) {
                flaggedMessages.remove(item);
                removed.add(item);
            }
        }
        if (!removed.isEmpty()) {
            for (InstantMessageConversationServiceObserver o : observers()) {
                o.OnFlagMessageItemsChanged(new FlagMessageItemVector(), removed, new FlagMessageItemVector());
            }
        }
    }

    /** Takes a message off the flagged list; the message itself loses its flag too. */
    public void removeFromFlagedMessageList(String uri, String messageId) {
        InstantMessageConversation conversation = getConversationByUri(uri);
        ConversationMessage message = conversation == null ? null : conversation.FindConversationMessage(messageId);
        if (message != null && message.getIsFlagged()) {
            message.setFlagged(false);
            conversation.messageUpdated(message);
        }
        removeFlag(uri, messageId);
    }

    // ---- searches ----

    /**
     * Searches the stored messages, files or rooms for the keyword; the first minHits results are
     * handed out, SearchMore hands out the next ones.
     */
    public void Search(SearchType type, String keyword, long minHits) {
        if (type == SearchType.Message) {
            messageResults.clear();
            messageResultsSent = 0;
            for (InstantMessageConversation c : conversations) {
                for (ConversationMessage m : c.messages()) {
                    String text = m instanceof InstantMessage ? ((InstantMessage) m).getPlainTextContent()
                            : m instanceof AdvancedFileMessage ? ((AdvancedFileMessage) m).getPlainText() : null;
                    if (ImText.containsIgnoreCase(text, keyword)) {
                        InstantMessageParticipant sender = m.getParticipant();
                        messageResults.add(new MessageSearchResult(m.getId(), c.getUri(), c.getTitle(),
                                sender == null ? "" : sender.getDisplayName(), text, m.getUtcTimeStamp()));
                    }
                }
            }
            sortNewestFirst(messageResults);
            sendMessageResults(minHits, true);
        } else if (type == SearchType.File) {
            fileResults.clear();
            fileResultsSent = 0;
            for (InstantMessageConversation c : conversations) {
                for (ConversationMessage m : c.messages()) {
                    if (!(m instanceof AdvancedFileMessage)) {
                        continue;
                    }
                    AdvancedFileMessage fm = (AdvancedFileMessage) m;
                    for (AdvancedFileInfo f : fm.getFileList().asList()) {
                        if (ImText.containsIgnoreCase(f.getDisplayName(), keyword)) {
                            InstantMessageParticipant sender = m.getParticipant();
                            fileResults.add(new FileSearchResult(f.getId(), f.getDisplayName(), c.getUri(), c.getTitle(),
                                    sender == null ? "" : sender.getDisplayName(), fm.getPlainText(), m.getUtcTimeStamp()));
                        }
                    }
                }
            }
            sortNewestFirst(fileResults);
            sendFileResults(minHits, true);
        } else if (type == SearchType.Room) {
            rooms().SearchRooms(keyword, (int) Math.min(Integer.MAX_VALUE, minHits <= 0 ? Integer.MAX_VALUE : minHits));
        }
    }

    public void SearchMore(SearchType type, long maxHits) {
        if (type == SearchType.Message) {
            sendMessageResults(maxHits, false);
        } else if (type == SearchType.File) {
            sendFileResults(maxHits, false);
        } else if (type == SearchType.Room) {
            rooms().SearchMoreRooms((int) Math.min(Integer.MAX_VALUE, maxHits <= 0 ? Integer.MAX_VALUE : maxHits));
        }
    }

    private static <T> void sortNewestFirst(List<T> results) {
        Collections.sort(results, (a, b) -> Long.compare(timeOf(b), timeOf(a)));
    }

    private static long timeOf(Object result) {
        return result instanceof MessageSearchResult ? ((MessageSearchResult) result).getUtcTimeStamp()
                : ((FileSearchResult) result).getUtcTimeStamp();
    }

    private static int pageEnd(int from, long hits, int size) {
        long end = hits <= 0 ? size : from + hits;
        return (int) Math.min(end, size);
    }

    private void sendMessageResults(long hits, boolean fresh) {
        int end = pageEnd(messageResultsSent, hits, messageResults.size());
        MessageSearchResultVector page = new MessageSearchResultVector(messageResults.subList(messageResultsSent, end));
        messageResultsSent = end;
        boolean hasMore = end < messageResults.size();
        for (MessageSearchResultsCallback callback : copy(messageSearchCallbacks)) {
            callback.OnMessageSearchResultsReturned(page, hasMore, fresh);
        }
    }

    private void sendFileResults(long hits, boolean fresh) {
        int end = pageEnd(fileResultsSent, hits, fileResults.size());
        FileSearchResultVector page = new FileSearchResultVector(fileResults.subList(fileResultsSent, end));
        fileResultsSent = end;
        boolean hasMore = end < fileResults.size();
        for (FileSearchResultsCallback callback : copy(fileSearchCallbacks)) {
            callback.OnFileSearchResultsReturned(page, hasMore, fresh);
        }
    }

    /** Finds participants of one conversation whose name or uri holds the keyword. */
    public void SearchContactsInConversation(String uri, String keyword, long minHits) {
        ConversationContactSearchResultVector results = new ConversationContactSearchResultVector();
        InstantMessageConversation c = getConversationByUri(uri);
        if (c != null) {
            for (InstantMessageParticipant p : c.getRemoteParticipants().asList()) {
                if (minHits > 0 && results.size() >= minHits) {
                    break;
                }
                if (ImText.containsIgnoreCase(p.getDisplayName(), keyword) || ImText.containsIgnoreCase(p.getUri(), keyword)) {
                    results.add(new ConversationContactSearchResult(p.getUri(), p.getDisplayName()));
                }
            }
        }
        for (ConversationContactSearchResultsCallback callback : copy(contactSearchCallbacks)) {
            callback.OnConversationContactSearchResultsReturned(results);
        }
    }

    // ---- persistent chat rooms (held by PersistentChatRooms) ----

    public void RegisterSucceededToSendGroupChatInvitationCallback(SucceededToSendGroupChatInvitationCallback callback) {
        register(invitationSentCallbacks, callback);
    }

    public void UnregisterSucceededToSendGroupChatInvitationCallback(SucceededToSendGroupChatInvitationCallback callback) {
        invitationSentCallbacks.remove(callback);
    }

    public void RegisterChatRoomJoinPasswordRequiredCallback(ChatRoomJoinPasswordRequiredCallback callback) {
        rooms().RegisterChatRoomJoinPasswordRequiredCallback(callback);
    }

    public void RegisterPersistentChatRoomConstraintCallback(PersistentChatRoomConstraintCallback callback) {
        rooms().RegisterPersistentChatRoomConstraintCallback(callback);
    }

    public void RegisterMaxNumberOfBookmarksReachedCallback(MaxNumberOfBookmarksReachedCallback callback) {
        rooms().RegisterMaxNumberOfBookmarksReachedCallback(callback);
    }

    public void RegisterFailedToRetrievePersistentChatRoomsCallback(FailedToRetrievePersistentChatRoomsCallback callback) {
        rooms().RegisterFailedToRetrievePersistentChatRoomsCallback(callback);
    }

    public void RegisterRoomSearchResultsCallback(RoomSearchResultsCallback callback) {
        rooms().RegisterRoomSearchResultsCallback(callback);
    }

    public void UnregisterRoomSearchResultsCallback(RoomSearchResultsCallback callback) {
        rooms().UnregisterRoomSearchResultsCallback(callback);
    }

    public void RegisterPChatGlobalMuteFailedCallback(PChatGlobalMuteFailedCallback callback) {
        rooms().RegisterPChatGlobalMuteFailedCallback(callback);
    }

    public void UnRegisterPChatGlobalMuteFailedCallback(PChatGlobalMuteFailedCallback callback) {
        rooms().UnRegisterPChatGlobalMuteFailedCallback(callback);
    }

    public void RegisterHiddenFilterChatReceivedCallback(HiddenFilterChatReceivedCallback callback) {
        rooms().RegisterHiddenFilterChatReceivedCallback(callback);
    }

    public PersistentChatRoomInformationVector getGroupChatPersistentRooms() {
        return rooms().getGroupChatPersistentRooms();
    }

    public void RequestGroupChatPersistentRooms() {
        rooms().RequestGroupChatPersistentRooms();
    }

    public boolean getRoomCatalogueRetrievalInProgress() {
        return rooms().getRoomCatalogueRetrievalInProgress();
    }

    public void RemovePersistentChatBookmarks(PersistentChatBookmarkVector bookmarks) {
        rooms().RemovePersistentChatBookmarks(bookmarks);
    }

    public int getPersistentChatBookmarksUnreadMessageCount() {
        return rooms().getPersistentChatBookmarksUnreadMessageCount();
    }

    public PersistentChatFilterVector getPersistentChatFilters() {
        return rooms().getPersistentChatFilters();
    }

    public GroupChatInviteVector getGroupChatInvites() {
        return rooms().getGroupChatInvites();
    }

    public boolean getPChatGlobalMuted() {
        return rooms().getPChatGlobalMuted();
    }

    public void PChatGlobalMute() {
        rooms().PChatGlobalMute();
    }

    public void PChatGlobalUnMute() {
        rooms().PChatGlobalUnMute();
    }

    /** Destroys the room (when the user may); its conversation ends. */
    public void DestroyPersistentChatRoom(String roomUri) {
        rooms().DestroyPersistentChatRoom(roomUri);
        if (rooms().findRoomInformation(roomUri) == null) {
            EndConversation(getConversationByUri(roomUri));
        }
    }

    /**
     * Joins the room; on success its conversation is opened (shown in the list when isActive) with
     * the room's members as participants.
     */
    public void JoinPersistentChatRoom(String roomUri, boolean isActive, SecureString password) {
        String secret = password == null ? "" : new String(password.getData(), 0, (int) password.getLength(),
                java.nio.charset.Charset.defaultCharset());
        if (!rooms().JoinPersistentChatRoom(roomUri, isActive, secret)) {
            return;
        }
        InstantMessageConversation existing = getConversationByUri(roomUri);
        if (existing != null) {
            for (ConversationAlreadyExistsCallback callback : copy(alreadyExistsCallbacks)) {
                callback.OnConversationAlreadyExists(existing);
            }
            return;
        }
        PersistentChatRoomInformation info = rooms().findRoomInformation(roomUri);
        String uri = info == null ? roomUri : info.getUri();
        InstantMessageConversation conversation = new InstantMessageConversation(this, IMConversationType.PERSISTENT_GROUP_CHAT,
                uri, info == null ? uri : info.getName(), ImContacts.self(info == null ? null : info.getAffiliation()));
        conversation.setSubject(info == null ? "" : info.getSubject());
        conversation.MarkAsVisible(isActive);
        if (info != null) {
            for (Contact c : ImContacts.toList(info.getAdminUsers())) {
                conversation.addRemoteParticipant(ImContacts.participantFor(c, PersistentChatRoomAffiliation.AffiliationAdmin), false);
            }
            for (Contact c : ImContacts.toList(info.getMembers())) {
                conversation.addRemoteParticipant(ImContacts.participantFor(c, PersistentChatRoomAffiliation.AffiliationMember), false);
            }
        }
        addConversation(conversation);
    }

    /** Opens the room the message was in, so its history is at hand, and marks the message to scroll to. */
    public void LoadPersistentChatHistory(String roomUri, String participantUri, String messageId, long utcTimeStamp) {
        if (getConversationByUri(roomUri) == null) {
            JoinPersistentChatRoom(roomUri, true, null);
        }
        InstantMessageConversation room = getConversationByUri(roomUri);
        if (room != null) {
            room.setScrollToMessage(messageId);
        }
    }

    // ---- room avatars ----

    public void UpdateRoomAvatar(String uri, ThumbnailInfo avatar) {
        boolean ok = getConversationByUri(uri) != null && avatar != null;
        if (ok) {
            ImServerSide.storeRoomAvatar(uri, avatar);
        }
        roomAvatarChanged(uri, ok);
    }

    public void RemoveRoomAvatar(String uri) {
        boolean ok = getConversationByUri(uri) != null;
        if (ok) {
            ImServerSide.storeRoomAvatar(uri, null);
        }
        roomAvatarChanged(uri, ok);
    }

    private void roomAvatarChanged(String uri, boolean ok) {
        for (UpdateRoomAvatarResultCallback callback : copy(roomAvatarCallbacks)) {
            callback.OnRoomAvatarResultsReturned(uri, ok ? UpdateAvataResult.Success : UpdateAvataResult.Failure);
        }
        InstantMessageConversation c = getConversationByUri(uri);
        if (ok && c != null) {
            c.addMessage(new InformationMessage(c.getLocalParticipant(), System.currentTimeMillis() * 1000L, InformationMessageType.RoomAvatarUpdated,
                    c.getTitle()), false);
        }
    }

    /** Asks the server for the room's avatar; the room's conversation hears of it through OnInfoChanged. */
    public void FetchRoomAvatar(String uri) {
        InstantMessageConversation c = getConversationByUri(uri);
        if (c != null) {
            c.RequestPersistentChatRoomInfo();
        }
    }
}
