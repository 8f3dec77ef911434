// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.StringVector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One chat: one-to-one, group chat or persistent room. It keeps its participants and messages in
 * memory and tells its observers of every change, on the calling thread.
 */
public class InstantMessageConversation {
    /** Two messages closer than this are in the same interval (see InSameInterval). */
    private static final long SAME_INTERVAL_MILLIS = 60_000L;
    private static long nextConversationId = 1;

    private final InstantMessageConversationService service;
    private final long conversationId;
    private final String guid = UUID.randomUUID().toString();
    private final IMConversationType conversationType;
    private final InstantMessageParticipant localParticipant;
    private final List<InstantMessageParticipant> remoteParticipants = new ArrayList<>();
    private final List<InstantMessageParticipant> invitedParticipants = new ArrayList<>();
    private final List<InstantMessageParticipant> readers = new ArrayList<>();
    private final List<ConversationMessage> messages = new ArrayList<>();
    private final List<InstantMessageConversationObserver> observers = new ArrayList<>();
    private String scrollToMessageId;
    private final List<MuteConversationFailedCallback> muteFailedCallbacks = new ArrayList<>();
    private final InstantMessageConversationCapabilities capabilities = new InstantMessageConversationCapabilities();
    private String uri;
    private String title;
    private String subject = "";
    private String spacePolicy = "";
    private String unsentInstantMessageStore = "";
    private int numberOfUnreadMessages;
    private long lastReadMessageTime;
    private long utcTimeStamp;
    private boolean visible = true;
    private boolean localIsTyping;
    private InstantMessageParticipant typingParticipant;
    private boolean favorite;
    private boolean muted;
    private boolean moderated;
    private boolean announcementMode;
    private boolean xmppFederation;
    private EncryptionType encryptionType = EncryptionType.TLS;
    private NotificationOption notificationOption = NotificationOption.UseGlobal;

    InstantMessageConversation(InstantMessageConversationService service, IMConversationType conversationType, String uri,
                               String title, InstantMessageParticipant localParticipant) {
        this.service = service;
        synchronized (InstantMessageConversation.class) {
            this.conversationId = nextConversationId++;
        }
        this.conversationType = conversationType;
        this.uri = uri;
        this.title = title == null ? "" : title;
        this.localParticipant = localParticipant;
        this.utcTimeStamp = System.currentTimeMillis() * 1000L;
        refreshCapabilities();
    }

    // ---- observers and callbacks ----

    public void addObserver(InstantMessageConversationObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(InstantMessageConversationObserver observer) {
        observers.remove(observer);
    }

    private List<InstantMessageConversationObserver> observers() {
        return new ArrayList<>(observers);
    }

    public void RegisterMuteConversationFailedCallback(MuteConversationFailedCallback callback) {
        if (!muteFailedCallbacks.contains(callback)) {
            muteFailedCallbacks.add(callback);
        }
    }

    public void UnRegisterMuteConversationFailedCallback(MuteConversationFailedCallback callback) {
        muteFailedCallbacks.remove(callback);
    }

    // ---- identity and state ----

    public long getConversationId() {
        return conversationId;
    }

    public String getGuid() {
        return guid;
    }

    public String getUri() {
        return uri;
    }

    public IMConversationType getConversationType() {
        return conversationType;
    }

    public InstantMessageConversationCapabilities getCapabilities() {
        return capabilities;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    /** The message the chat view should scroll to, or null when none is set. */
    public ConversationMessage getScrollToMessage() {
        return scrollToMessageId == null ? null : FindConversationMessage(scrollToMessageId);
    }

    void setScrollToMessage(String messageId) {
        scrollToMessageId = messageId;
        for (InstantMessageConversationObserver o : observers()) {
            o.OnScrollToMessageChanged();
        }
    }

    void setSubject(String subject) {
        String value = subject == null ? "" : subject;
        if (!value.equals(this.subject)) {
            this.subject = value;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnSubjectChanged();
            }
        }
    }

    public String GetSpacePolicy() {
        return spacePolicy;
    }

    void setSpacePolicy(String spacePolicy) {
        this.spacePolicy = spacePolicy == null ? "" : spacePolicy;
        for (InstantMessageConversationObserver o : observers()) {
            o.OnInfoChanged();
        }
    }

    public long getUtcTimeStamp() {
        return utcTimeStamp;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    void setEncryptionType(EncryptionType encryptionType) {
        if (this.encryptionType != encryptionType) {
            this.encryptionType = encryptionType;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnEncryptionTypeChanged();
            }
        }
    }

    public boolean getIsXMPPFederation() {
        return xmppFederation;
    }

    void setXmppFederation(boolean xmppFederation) {
        if (this.xmppFederation != xmppFederation) {
            this.xmppFederation = xmppFederation;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnIsXMPPFederationChanged();
            }
        }
    }

    public String getunsentInstantMessageStore() {
        return unsentInstantMessageStore;
    }

    public void setunsentInstantMessageStore(String text) {
        unsentInstantMessageStore = text == null ? "" : text;
    }

    /** The room's information (rooms only). */
    public PersistentChatRoomInformation getPersistentChatRoomInfo() {
        return conversationType == IMConversationType.PERSISTENT_GROUP_CHAT ? PersistentChatRooms.get().findRoomInformation(uri) : null;
    }

    /** The room's bookmark (rooms only). */
    public PersistentChatBookmark getBookmark() {
        return conversationType == IMConversationType.PERSISTENT_GROUP_CHAT ? PersistentChatRooms.get().findBookmark(uri) : null;
    }

    /** Asks for the room's information again; observers hear of it through OnInfoChanged. */
    public void RequestPersistentChatRoomInfo() {
        if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnInfoChanged();
            }
        }
    }

    public NotificationOption getNotificationOption() {
        return notificationOption;
    }

    void setNotificationOption(NotificationOption option) {
        if (option != null && option != notificationOption) {
            notificationOption = option;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnNotificationOptionChanged();
            }
        }
    }

    NotificationOption effectiveNotificationOption() {
        return notificationOption == NotificationOption.UseGlobal ? service.getGlobalNotificationOption() : notificationOption;
    }

    boolean isVisible() {
        return visible;
    }

    public void MarkAsVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnIsVisibleChanged();
            }
        }
    }

    public boolean getIsFavorite() {
        return favorite;
    }

    public void SetAsFavorite(boolean favorite) {
        if (this.favorite != favorite) {
            this.favorite = favorite;
            if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
                PersistentChatRooms.get().setRoomFavorite(uri, favorite);
            }
            for (InstantMessageConversationObserver o : observers()) {
                o.OnIsFavoriteChanged();
            }
            service.unreadCountsChanged();
        }
    }

    public boolean getMuted() {
        return muted;
    }

    /** Only a room can be muted; any other conversation reports RoomNotFound. */
    public void Mute() {
        setMuted(true);
    }

    public void Unmute() {
        setMuted(false);
    }

    private void setMuted(boolean mute) {
        if (conversationType != IMConversationType.PERSISTENT_GROUP_CHAT) {
            for (MuteConversationFailedCallback callback : new ArrayList<>(muteFailedCallbacks)) {
                if (mute) {
                    callback.OnMuteFailed(MuteConversationError.RoomNotFound);
                } else {
                    callback.OnUnMuteFailed(MuteConversationError.RoomNotFound);
                }
            }
            return;
        }
        if (muted != mute) {
            muted = mute;
            PersistentChatRooms.get().setRoomMuted(uri, mute);
            for (InstantMessageConversationObserver o : observers()) {
                o.OnMutedChanged();
            }
        }
    }

    public boolean getIsModerated() {
        return moderated;
    }

    public void SetAsModerated(boolean moderated) {
        if (!capabilities.getChangeModerateMode() || this.moderated == moderated) {
            return;
        }
        this.moderated = moderated;
        for (InstantMessageConversationObserver o : observers()) {
            o.OnIsModeratedChanged();
        }
    }

    public boolean getIsAnnouncementMode() {
        return announcementMode;
    }

    public void SetAsAnnouncementMode(boolean announcementMode) {
        if (!capabilities.getChangeAnnouncementMode() || this.announcementMode == announcementMode) {
            return;
        }
        this.announcementMode = announcementMode;
        for (InstantMessageConversationObserver o : observers()) {
            o.OnIsAnnouncementModeChanged();
        }
        addMessage(new InformationMessage(localParticipant, now(),
                announcementMode ? InformationMessageType.AnnouncementSet : InformationMessageType.AnnouncementUnset, title), false);
    }

    public void UpdateConversationTitle(String newTitle) {
        String value = newTitle == null ? "" : newTitle;
        if (value.equals(title) || !capabilities.getEditConversationTitle()) {
            return;
        }
        setTitle(value, localParticipant);
    }

    void setTitle(String value, InstantMessageParticipant changedBy) {
        title = value;
        if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
            PersistentChatRooms.get().renameRoom(uri, value);
        }
        for (InstantMessageConversationObserver o : observers()) {
            o.OnTitleChanged();
        }
        addMessage(new InformationMessage(changedBy, now(), InformationMessageType.ConversationTitleUpdatedMessage, value),
                changedBy != localParticipant);
    }

    // ---- typing ----

    public boolean getLocalIsTyping() {
        return localIsTyping;
    }

    public void setLocalIsTyping(boolean typing) {
        if (localIsTyping != typing) {
            localIsTyping = typing;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnLocalIsTypingChanged();
            }
        }
    }

    public boolean getRemoteIsTyping() {
        return typingParticipant != null;
    }

    public InstantMessageParticipant getTypingParticipant() {
        return typingParticipant;
    }

    void setTypingParticipant(InstantMessageParticipant participant) {
        if (typingParticipant == participant) {
            return;
        }
        boolean wasTyping = typingParticipant != null;
        if (typingParticipant != null) {
            typingParticipant.setIsTyping(false);
        }
        typingParticipant = participant;
        if (participant != null) {
            participant.setIsTyping(true);
        }
        for (InstantMessageConversationObserver o : observers()) {
            o.OnTypingParticipantChanged();
        }
        if (wasTyping != (participant != null)) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnRemoteIsTypingChanged();
            }
        }
    }

    // ---- participants ----

    InstantMessageParticipant getLocalParticipant() {
        return localParticipant;
    }

    public InstantMessageParticipantVector getRemoteParticipants() {
        return new InstantMessageParticipantVector(remoteParticipants);
    }

    public InstantMessageParticipantVector getInvitedParticipants() {
        return new InstantMessageParticipantVector(invitedParticipants);
    }

    public InstantMessageParticipantVector getAllParticipants() {
        List<InstantMessageParticipant> all = new ArrayList<>();
        all.add(localParticipant);
        all.addAll(remoteParticipants);
        return new InstantMessageParticipantVector(all);
    }

    public InstantMessageParticipantVector getReaders() {
        return new InstantMessageParticipantVector(readers);
    }

    public boolean getHasExternalParticipant() {
        for (InstantMessageParticipant p : remoteParticipants) {
            if (p.getIsExternal()) {
                return true;
            }
        }
        return false;
    }

    public InstantMessageParticipant GetParticipantByUri(String participantUri) {
        if (participantUri == null) {
            return null;
        }
        if (participantUri.equalsIgnoreCase(localParticipant.getUri())) {
            return localParticipant;
        }
        for (InstantMessageParticipant p : remoteParticipants) {
            if (participantUri.equalsIgnoreCase(p.getUri())) {
                return p;
            }
        }
        for (InstantMessageParticipant p : invitedParticipants) {
            if (participantUri.equalsIgnoreCase(p.getUri())) {
                return p;
            }
        }
        return null;
    }

    private static InstantMessageParticipant find(List<InstantMessageParticipant> list, String participantUri) {
        for (InstantMessageParticipant p : list) {
            if (p.getUri().equalsIgnoreCase(participantUri)) {
                return p;
            }
        }
        return null;
    }

    /** Adds a participant straight to the conversation (the far end of a chat, or a room member). */
    void addRemoteParticipant(InstantMessageParticipant participant, boolean announce) {
        if (find(remoteParticipants, participant.getUri()) != null || participant.getUri().equalsIgnoreCase(localParticipant.getUri())) {
            return;
        }
        InstantMessageParticipant invited = find(invitedParticipants, participant.getUri());
        if (invited != null) {
            invitedParticipants.remove(invited);
            InstantMessageParticipantVector removed = new InstantMessageParticipantVector(Collections.singletonList(invited));
            for (InstantMessageConversationObserver o : observers()) {
                o.OnInvitedParticipantsChanged(new InstantMessageParticipantVector(), removed);
            }
        }
        remoteParticipants.add(participant);
        InstantMessageParticipantVector added = new InstantMessageParticipantVector(Collections.singletonList(participant));
        for (InstantMessageConversationObserver o : observers()) {
            o.OnRemoteParticipantsChanged(added, new InstantMessageParticipantVector());
            o.OnAllParticipantsChanged(new InstantMessageParticipantVector(Collections.singletonList(participant)),
                    new InstantMessageParticipantVector());
        }
        if (participant.getIsExternal()) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnHasExternalParticipantChanged();
            }
        }
        if (announce) {
            addMessage(new ParticipantEventMessage(participant, now(), participant, ParticipantEventMessageType.Joined), false);
        }
    }

    /** Removes a participant; by is who removed them (the participant themselves when they left). */
    boolean removeRemoteParticipant(String participantUri, InstantMessageParticipant by) {
        InstantMessageParticipant participant = find(remoteParticipants, participantUri);
        if (participant == null) {
            InstantMessageParticipant invited = find(invitedParticipants, participantUri);
            if (invited == null) {
                return false;
            }
            invitedParticipants.remove(invited);
            for (InstantMessageConversationObserver o : observers()) {
                o.OnInvitedParticipantsChanged(new InstantMessageParticipantVector(),
                        new InstantMessageParticipantVector(Collections.singletonList(invited)));
            }
            return true;
        }
        boolean hadExternal = getHasExternalParticipant();
        remoteParticipants.remove(participant);
        readers.remove(participant);
        if (typingParticipant == participant) {
            setTypingParticipant(null);
        }
        InstantMessageParticipantVector removed = new InstantMessageParticipantVector(Collections.singletonList(participant));
        for (InstantMessageConversationObserver o : observers()) {
            o.OnRemoteParticipantsChanged(new InstantMessageParticipantVector(), removed);
            o.OnAllParticipantsChanged(new InstantMessageParticipantVector(),
                    new InstantMessageParticipantVector(Collections.singletonList(participant)));
        }
        if (hadExternal != getHasExternalParticipant()) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnHasExternalParticipantChanged();
            }
        }
        addMessage(new ParticipantEventMessage(by == null ? participant : by, now(), participant, ParticipantEventMessageType.Left), false);
        return true;
    }

    /** Adds invitees; they become participants when they join (ImServerSide.participantJoins). */
    void invite(List<InstantMessageParticipant> invitees) {
        List<InstantMessageParticipant> added = new ArrayList<>();
        for (InstantMessageParticipant p : invitees) {
            if (find(invitedParticipants, p.getUri()) == null && find(remoteParticipants, p.getUri()) == null
                    && !p.getUri().equalsIgnoreCase(localParticipant.getUri())) {
                invitedParticipants.add(p);
                added.add(p);
            }
        }
        if (!added.isEmpty()) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnInvitedParticipantsChanged(new InstantMessageParticipantVector(added), new InstantMessageParticipantVector());
            }
        }
    }

    /** An invitee declined: they leave the invitee list and a notice is added. */
    void inviteDeclined(String participantUri) {
        InstantMessageParticipant invited = find(invitedParticipants, participantUri);
        if (invited == null) {
            return;
        }
        invitedParticipants.remove(invited);
        for (InstantMessageConversationObserver o : observers()) {
            o.OnInvitedParticipantsChanged(new InstantMessageParticipantVector(),
                    new InstantMessageParticipantVector(Collections.singletonList(invited)));
        }
        addMessage(new InformationMessage(invited, now(), InformationMessageType.GroupChatInviteDeclined, title), true);
    }

    /**
     * Invites more people. A one-to-one chat cannot grow: it is escalated to a new group chat with
     * the current partner and the new people.
     */
    public void AddParticipantsByContact(ContactVector contacts, String invitationMessage, String reason) {
        List<Contact> people = ImContacts.toList(contacts);
        if (people.isEmpty()) {
            service.noInvitees();
            return;
        }
        if (conversationType == IMConversationType.P2P_CHAT) {
            ContactVector all = new ContactVector();
            for (InstantMessageParticipant p : remoteParticipants) {
                if (p.getContact() != null) {
                    all.add(p.getContact());
                }
            }
            for (Contact c : people) {
                all.add(c);
            }
            service.StartGroupChat(all, title, invitationMessage);
            return;
        }
        if (!capabilities.getAddParticipants()) {
            return;
        }
        List<InstantMessageParticipant> invitees = new ArrayList<>();
        for (Contact c : people) {
            invitees.add(ImContacts.participantFor(c, null));
        }
        if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
            for (InstantMessageParticipant p : invitees) {
                addRemoteParticipant(p, true);
            }
        } else {
            invite(invitees);
        }
        service.invitationsSent(uri, invitees, invitationMessage);
    }

    /** Removes the given members from the room; only a moderator may. */
    public void KickParticipants(ContactVector contacts) {
        if (!capabilities.getKickParticipants()) {
            return;
        }
        for (Contact c : ImContacts.toList(contacts)) {
            removeRemoteParticipant(c.getUri(), localParticipant);
        }
    }

    /** Adds members to and removes them from the room (by contact). */
    public void UpdatePersistentChatRoomAffiliation(ContactVector toAdd, ContactVector toRemove) {
        if (conversationType != IMConversationType.PERSISTENT_GROUP_CHAT || !capabilities.getAddParticipants()) {
            return;
        }
        for (Contact c : ImContacts.toList(toAdd)) {
            addRemoteParticipant(ImContacts.participantFor(c, PersistentChatRoomAffiliation.AffiliationMember), true);
        }
        for (Contact c : ImContacts.toList(toRemove)) {
            removeRemoteParticipant(c.getUri(), localParticipant);
        }
        List<String> added = new ArrayList<>();
        for (Contact c : ImContacts.toList(toAdd)) {
            added.add(c.getUri());
        }
        List<String> removed = new ArrayList<>();
        for (Contact c : ImContacts.toList(toRemove)) {
            removed.add(c.getUri());
        }
        PersistentChatRooms.get().updateMembers(uri, added, removed);
    }

    public void AssignModerator(String participantId) {
        changeAffiliation(participantId, PersistentChatRoomAffiliation.AffiliationAdmin);
    }

    public void RemoveModerator(String participantId) {
        changeAffiliation(participantId, PersistentChatRoomAffiliation.AffiliationMember);
    }

    private void changeAffiliation(String participantId, PersistentChatRoomAffiliation affiliation) {
        if (!capabilities.getAssignModerator()) {
            return;
        }
        InstantMessageParticipant participant = ImContacts.participantByIdOrUri(remoteParticipants, participantId);
        if (participant != null) {
            participant.setChatRoomAffiliation(affiliation);
            for (InstantMessageConversationObserver o : observers()) {
                o.OnInfoChanged();
            }
        }
    }

    /** Recomputes what the user may do here; tells the observers when something changed. */
    void refreshCapabilities() {
        PersistentChatRoomAffiliation own = localParticipant.getChatRoomAffiliation();
        boolean moderator = own == PersistentChatRoomAffiliation.AffiliationOwner || own == PersistentChatRoomAffiliation.AffiliationAdmin;
        boolean fileTransfer = service.getFileControlPolicy() != FileControlPolicy.UploadAndDownloadBlocked;
        if (capabilities.update(conversationType, moderator, fileTransfer)) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnCapabilitiesChanged();
            }
        }
    }

    // ---- messages ----

    public ConversationMessageVector getConversationMessages() {
        return new ConversationMessageVector(messages);
    }

    List<ConversationMessage> messages() {
        return messages;
    }

    public AdvancedFileMessageVector getAllFileMessages() {
        AdvancedFileMessageVector files = new AdvancedFileMessageVector();
        for (ConversationMessage m : messages) {
            if (m instanceof AdvancedFileMessage) {
                files.add((AdvancedFileMessage) m);
            }
        }
        return files;
    }

    public long getNumberOfFiles() {
        long count = 0;
        for (ConversationMessage m : messages) {
            if (m instanceof AdvancedFileMessage) {
                count += ((AdvancedFileMessage) m).getFileList().size();
            }
        }
        return count;
    }

    public ConversationMessage FindConversationMessage(String messageId) {
        if (messageId == null) {
            return null;
        }
        for (ConversationMessage m : messages) {
            if (messageId.equals(m.getId())) {
                return m;
            }
        }
        return null;
    }

    /** The user may delete what they sent themselves and what went out. */
    public boolean IsDeletableMessage(String messageId) {
        ConversationMessage m = FindConversationMessage(messageId);
        return m != null && m.getParticipant() == localParticipant && !m.getIsFailed()
                && (m instanceof InstantMessage || m instanceof AdvancedFileMessage);
    }

    public boolean InSameInterval(String messageId1, String messageId2) {
        ConversationMessage m1 = FindConversationMessage(messageId1);
        ConversationMessage m2 = FindConversationMessage(messageId2);
        return m1 != null && m2 != null && Math.abs(m1.getUtcTimeStamp() - m2.getUtcTimeStamp()) < SAME_INTERVAL_MILLIS;
    }

    public MentionInfo CreateMentionInfo() {
        return new MentionInfo();
    }

    public QuoteInfo CreateMessageQuoteInfo(String messageId) {
        ConversationMessage m = FindConversationMessage(messageId);
        if (m == null) {
            return null;
        }
        String text = m instanceof InstantMessage ? ((InstantMessage) m).getPlainTextContent()
                : m instanceof AdvancedFileMessage ? ((AdvancedFileMessage) m).getPlainText() : "";
        InstantMessageParticipant sender = m.getParticipant();
        return new QuoteInfo(sender == null ? "" : sender.getDisplayName(), text);
    }

    /** Microseconds since the epoch: the unit of every time the framework gives. */
    private static long now() {
        return System.currentTimeMillis() * 1000L;
    }

    /**
     * Stores a message and tells the observers; an incoming one counts as unread until MarkAsRead.
     */
    void addMessage(ConversationMessage message, boolean incoming) {
        messages.add(message);
        utcTimeStamp = Math.max(utcTimeStamp, message.getUtcTimeStamp());
        // an incoming message is unread before anyone is told of it
        boolean unread = incoming && (message instanceof InstantMessage || message instanceof AdvancedFileMessage);
        if (unread) {
            numberOfUnreadMessages++;
        }
        for (InstantMessageConversationObserver o : observers()) {
            o.OnConversationMessagesChanged(new ConversationMessageVector(Collections.singletonList(message)),
                    new ConversationMessageVector(), new ConversationMessageVector());
            o.OnUtcTimeStampChanged();
        }
        if (message instanceof AdvancedFileMessage) {
            AdvancedFileMessageVector added = new AdvancedFileMessageVector();
            added.add((AdvancedFileMessage) message);
            for (InstantMessageConversationObserver o : observers()) {
                o.OnAllFileMessagesChanged(added, new AdvancedFileMessageVector(), new AdvancedFileMessageVector());
            }
        }
        if (unread) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnNumberOfUnreadMessagesChanged();
            }
            service.unreadCountsChanged();
        }
        service.conversationActivity(this, message);
    }

    void messageUpdated(ConversationMessage message) {
        if (!messages.contains(message)) {
            return;
        }
        for (InstantMessageConversationObserver o : observers()) {
            o.OnConversationMessagesChanged(new ConversationMessageVector(), new ConversationMessageVector(),
                    new ConversationMessageVector(Collections.singletonList(message)));
        }
    }

    void removeMessage(ConversationMessage message) {
        if (!messages.remove(message)) {
            return;
        }
        for (InstantMessageConversationObserver o : observers()) {
            o.OnConversationMessagesChanged(new ConversationMessageVector(),
                    new ConversationMessageVector(Collections.singletonList(message)), new ConversationMessageVector());
        }
        if (message instanceof AdvancedFileMessage) {
            AdvancedFileMessageVector removed = new AdvancedFileMessageVector();
            removed.add((AdvancedFileMessage) message);
            for (InstantMessageConversationObserver o : observers()) {
                o.OnAllFileMessagesChanged(new AdvancedFileMessageVector(), new AdvancedFileMessageVector(), removed);
            }
        }
        service.messageRemoved(this, message);
    }

    /** Sends a text message: it is stored with its id, time and state, then the observers are told. */
    public void SendInstantMessage(String plainText, String richText, StringVector emoticons, StringVector mentionedUris) {
        MentionInfoVector mentions = new MentionInfoVector();
        if (mentionedUris != null) {
            for (int i = 0; i < mentionedUris.size(); i++) {
                MentionInfo mention = new MentionInfo();
                mention.setContactId(mentionedUris.get(i));
                mentions.add(mention);
            }
        }
        send(new InstantMessage(localParticipant, now(), plainText == null ? "" : plainText,
                richText == null ? "" : richText, mentions, null));
    }

    /**
     * Sends a formatted message with mentions, quotes, files and cloud-drive links. With files it
     * becomes a file message whose text is the message.
     */
    public void SendInstantMessage(String html, MentionInfoVector mentions, QuoteInfoVector quotes, AdvancedFileInfoVector files,
                                   EcmFileInfoVector ecmFiles) {
        String rich = html == null ? "" : html;
        String plain = ImText.plainTextOf(rich);
        boolean hasFiles = (files != null && !files.isEmpty()) || (ecmFiles != null && !ecmFiles.isEmpty());
        if (!hasFiles) {
            if (plain.trim().isEmpty()) {
                return;
            }
            send(new InstantMessage(localParticipant, now(), plain, rich, mentions, quotes));
            return;
        }
        AdvancedFileInfoVector all = new AdvancedFileInfoVector();
        if (files != null) {
            for (AdvancedFileInfo f : files.asList()) {
                all.add(f);
            }
        }
        if (ecmFiles != null) {
            for (EcmFileInfo e : ecmFiles.asList()) {
                AdvancedFileInfo f = new AdvancedFileInfo();
                f.setDisplayName(e.getName());
                f.setType(e.getType());
                f.setRemotePath(e.getWebUrl());
                all.add(f);
            }
        }
        sendFiles(plain, all);
    }

    private void send(InstantMessage message) {
        message.setInSending(true);
        addMessage(message, false);
        boolean delivered = ImServerSide.deliver(this, message);
        message.setInSending(false);
        message.setFailed(!delivered);
        messageUpdated(message);
        if (!delivered) {
            // A one-to-one notice names the person the message was for; a group chat's names the chat.
            if (conversationType == IMConversationType.P2P_CHAT && !remoteParticipants.isEmpty()) {
                addMessage(new InformationMessage(remoteParticipants.get(0), now(), InformationMessageType.SendingFailure, ""), false);
            } else {
                addMessage(new InformationMessage(localParticipant, now(), InformationMessageType.SendingGroupChatFailure, title), false);
            }
        }
    }

    /** Deletes one of the user's own sent messages, here and on the server. */
    public void DeleteMessage(String messageId) {
        ConversationMessage m = FindConversationMessage(messageId);
        if (m != null && IsDeletableMessage(messageId) && ImServerSide.isReachable()) {
            removeMessage(m);
        }
    }

    /** Sends a message that failed to go out once more. */
    public void RetrySendMessage(String messageId) {
        ConversationMessage m = FindConversationMessage(messageId);
        if (m == null || !m.getIsFailed() || m.getParticipant() != localParticipant) {
            return;
        }
        m.setInSending(true);
        boolean delivered = ImServerSide.deliver(this, m);
        m.setInSending(false);
        m.setFailed(!delivered);
        messageUpdated(m);
    }

    /** The largest file the server takes in this conversation, in bytes; 0 when it sets no limit. */
    public long GetMaxFileSize() {
        return ImServerSide.maxFileSize();
    }

    /** Reads a shared cloud-drive file's link again; the message is reported as updated. */
    public void RefreshEcmFile(String messageId, String fileId, boolean sharedChatRoom) {
        ConversationMessage m = FindConversationMessage(messageId);
        if (m instanceof AdvancedFileMessage && findFile(fileId) != null) {
            messageUpdated(m);
        }
    }

    /** Sends one file from this device. */
    public void SendFile(String path) {
        AdvancedFileInfo file = new AdvancedFileInfo();
        file.setLocalPath(path);
        AdvancedFileInfoVector files = new AdvancedFileInfoVector();
        files.add(file);
        sendFiles("", files);
    }

    private void sendFiles(String text, AdvancedFileInfoVector files) {
        AdvancedFileMessage message = new AdvancedFileMessage(localParticipant, now(), text, files);
        message.setInSending(true);
        for (AdvancedFileInfo f : files.asList()) {
            f.setState(AdvancedFileState.WaitToUpload);
        }
        addMessage(message, false);
        boolean allSent = true;
        for (AdvancedFileInfo f : files.asList()) {
            allSent &= upload(f);
        }
        message.setInSending(false);
        message.setFailed(!allSent);
        messageUpdated(message);
        if (allSent) {
            ImServerSide.deliver(this, message);
        }
    }

    /** Puts the file's bytes on the server; a cloud-drive link is already there. */
    private boolean upload(AdvancedFileInfo file) {
        if (isCloudLink(file.getType())) {
            file.setTransferPercent(100);
            file.setState(AdvancedFileState.UploadCompleted);
            return true;
        }
        if (service.getFileControlPolicy() == FileControlPolicy.UploadAndDownloadBlocked) {
            file.setFileTransferError(FileTransferErrorType.TransferFileTypeDisallowed);
            file.setState(AdvancedFileState.UploadFailed);
            return false;
        }
        File local = new File(file.getLocalPath());
        if (!local.isFile()) {
            file.setFileTransferError(FileTransferErrorType.FileDeclined);
            file.setState(AdvancedFileState.UploadFailed);
            return false;
        }
        long limit = ImServerSide.maxFileSize();
        if (limit > 0 && local.length() > limit) {
            file.setFileTransferError(FileTransferErrorType.FileSizeExceedLimit);
            file.setState(AdvancedFileState.UploadFailed);
            return false;
        }
        try {
            byte[] content = Files.readAllBytes(local.toPath());
            file.setState(AdvancedFileState.UploadProgress);
            String remotePath = ImServerSide.storeFile(file.getDisplayName(), content);
            file.setRemotePath(remotePath);
            file.setTotalBytes(content.length);
            file.setTransferPercent(100);
            file.setState(AdvancedFileState.UploadCompleted);
            return true;
        } catch (IOException e) {
            file.setFileTransferError(FileTransferErrorType.FileDeclined);
            file.setState(AdvancedFileState.UploadFailed);
            return false;
        }
    }

    private static boolean isCloudLink(SharedContentType type) {
        return type == SharedContentType.EcmOneDrivePersonal || type == SharedContentType.EcmOneDriveForBusiness
                || type == SharedContentType.EcmSharePoint || type == SharedContentType.EcmUnknown;
    }

    private AdvancedFileInfo findFile(String fileId) {
        for (ConversationMessage m : messages) {
            if (m instanceof AdvancedFileMessage) {
                for (AdvancedFileInfo f : ((AdvancedFileMessage) m).getFileList().asList()) {
                    if (f.getId().equals(fileId)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    private AdvancedFileMessage messageOf(AdvancedFileInfo file) {
        for (ConversationMessage m : messages) {
            if (m instanceof AdvancedFileMessage && ((AdvancedFileMessage) m).getFileList().asList().contains(file)) {
                return (AdvancedFileMessage) m;
            }
        }
        return null;
    }

    /** Fetches a received file from the server into localPath. */
    public void DownloadFile(String messageId, String fileId, String localPath) {
        AdvancedFileInfo file = findFile(fileId);
        if (file == null) {
            return;
        }
        download(file, localPath);
    }

    /**
     * Accepts a file offered directly by the other side, or one shared through the server that
     * waits to be downloaded, and saves it at localPath.
     */
    public void AcceptFile(String fileId, String localPath) {
        AdvancedFileInfo file = findFile(fileId);
        if (file == null || file.getState() != AdvancedFileState.WaitForAcceptance
                && file.getState() != AdvancedFileState.WaitToDownload) {
            return;
        }
        file.setState(AdvancedFileState.TransferAccepted);
        download(file, localPath);
    }

    /** Declines every file still waiting to be accepted. */
    public void DeclineFile() {
        for (ConversationMessage m : new ArrayList<>(messages)) {
            if (m instanceof AdvancedFileMessage) {
                for (AdvancedFileInfo f : ((AdvancedFileMessage) m).getFileList().asList()) {
                    if (f.getState() == AdvancedFileState.WaitForAcceptance) {
                        f.setFileTransferError(FileTransferErrorType.UserDeclined);
                        f.setState(AdvancedFileState.DownloadFailed);
                        messageUpdated(m);
                    }
                }
            }
        }
    }

    /** Cancels a transfer that has not finished. */
    public void StopFile(String fileId) {
        AdvancedFileInfo file = findFile(fileId);
        if (file == null) {
            return;
        }
        switch (file.getState()) {
            case NewCommingFile:
            case WaitToUpload:
            case UploadProgress:
                file.setFileTransferError(FileTransferErrorType.UserCancel);
                file.setState(AdvancedFileState.UploadFailed);
                break;
            case WaitForAcceptance:
            case TransferAccepted:
            case WaitToDownload:
            case DownloadProgress:
                file.setFileTransferError(FileTransferErrorType.UserCancel);
                file.setState(AdvancedFileState.DownloadFailed);
                break;
            default:
                return;
        }
        AdvancedFileMessage message = messageOf(file);
        if (message != null) {
            messageUpdated(message);
        }
    }

    private void download(AdvancedFileInfo file, String localPath) {
        byte[] content = ImServerSide.fetchFile(file.getRemotePath());
        if (content == null || localPath == null || localPath.isEmpty()
                || service.getFileControlPolicy() == FileControlPolicy.UploadAndDownloadBlocked) {
            file.setState(AdvancedFileState.DownloadFailed);
        } else {
            file.setState(AdvancedFileState.DownloadProgress);
            File target = new File(localPath);
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(content);
                file.setTotalBytes(content.length);
                file.setTransferPercent(100);
                file.setLocalPath(target.getAbsolutePath());
                file.setState(AdvancedFileState.DownloadCompleted);
            } catch (IOException e) {
                file.setState(AdvancedFileState.DownloadFailed);
            }
        }
        AdvancedFileMessage message = messageOf(file);
        if (message != null) {
            messageUpdated(message);
        }
    }

    /** Page previews of a sent file; null when there is no such file. */
    public FilePreviewer CreateFilePreviewer(String messageId, String fileId) {
        AdvancedFileInfo file = findFile(fileId);
        return file == null ? null : new FilePreviewer(file);
    }

    // ---- reading ----

    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    public long getLastReadMessageTime() {
        return lastReadMessageTime;
    }

    /** Everything received so far counts as read; mentions here are read too. */
    public void MarkAsRead() {
        long latest = lastReadMessageTime;
        for (ConversationMessage m : messages) {
            latest = Math.max(latest, m.getUtcTimeStamp());
        }
        boolean timeChanged = latest != lastReadMessageTime;
        lastReadMessageTime = latest;
        if (numberOfUnreadMessages != 0) {
            numberOfUnreadMessages = 0;
            for (InstantMessageConversationObserver o : observers()) {
                o.OnNumberOfUnreadMessagesChanged();
                o.OnReadChanged();
            }
            service.unreadCountsChanged();
        } else if (timeChanged) {
            for (InstantMessageConversationObserver o : observers()) {
                o.OnReadChanged();
            }
        }
        service.mentionsRead(this);
        PersistentChatBookmark bookmark = getBookmark();
        if (bookmark != null) {
            bookmark.MarkAsRead();
        }
        ImServerSide.recordRead(uri, lastReadMessageTime);
    }

    /** The other side has read up to the given time. */
    void remoteRead(InstantMessageParticipant participant, long time) {
        participant.setLastReadActivityTime(time);
        InstantMessageParticipantVector added = new InstantMessageParticipantVector();
        InstantMessageParticipantVector updated = new InstantMessageParticipantVector();
        if (readers.contains(participant)) {
            updated.add(participant);
        } else {
            readers.add(participant);
            added.add(participant);
        }
        for (InstantMessageConversationObserver o : observers()) {
            o.OnReadersChanged(added, new InstantMessageParticipantVector(), updated);
        }
    }

    // ---- flags ----

    /** Flags a message or removes its flag; the service's flagged list follows. */
    public void ToggleMessageFlag(String messageId) {
        ConversationMessage m = FindConversationMessage(messageId);
        if (m == null) {
            return;
        }
        m.setFlagged(!m.getIsFlagged());
        messageUpdated(m);
        service.flagChanged(this, m);
    }
}
