// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The IM server and the other users, as a run or a test plays them: what they send, push and
 * offer arrives only through these methods, with the caller's own data. It also keeps what the
 * server holds (uploaded files, room avatars, the cloud-drive account) and what the app sent out.
 */
public final class ImServerSide {
    private static boolean reachable = true;
    private static boolean pushOffered = true;
    private static FileControlPolicy fileControlPolicy = FileControlPolicy.UploadAndDownLoadEnabled;
    private static long maxFileSize;
    private static int maxConversations;
    private static int maxGroupChatParticipants;
    private static String groupChatDomain = "";
    private static final Set<String> externalUris = new HashSet<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, List<Image>> previewPages = new HashMap<>();
    private static final Map<String, ThumbnailInfo> roomAvatars = new HashMap<>();
    private static final Map<String, String[]> pushedPayloads = new HashMap<>();
    private static final Map<String, List<String>> sentMessages = new HashMap<>();
    private static final Map<String, List<QuoteInfo>> sentQuotes = new HashMap<>();
    private static final Map<String, List<String>> invitations = new HashMap<>();
    private static final Map<String, List<InstantMessageCommandCode>> sentCommands = new HashMap<>();
    private static final Map<String, Long> readTimes = new HashMap<>();
    private static EcmAccount ecmAccount;
    private static EcmSharingOptions ecmSharingOptions;
    private static boolean ecmSignInRefused;
    private static final Map<String, Image> ecmImages = new HashMap<>();

    private ImServerSide() {
    }

    /** Forgets everything, the app's conversations included; for tests. */
    public static synchronized void reset() {
        InstantMessageConversationService service = InstantMessageConversationService.current();
        if (service != null) {
            service.reset();
        }
        EcmService ecm = EcmService.current();
        if (ecm != null) {
            ecm.EcmLogout();
        }
        reachable = true;
        pushOffered = true;
        fileControlPolicy = FileControlPolicy.UploadAndDownLoadEnabled;
        maxFileSize = 0;
        maxConversations = 0;
        maxGroupChatParticipants = 0;
        groupChatDomain = "";
        externalUris.clear();
        files.clear();
        previewPages.clear();
        roomAvatars.clear();
        pushedPayloads.clear();
        sentMessages.clear();
        sentQuotes.clear();
        invitations.clear();
        sentCommands.clear();
        readTimes.clear();
        ecmAccount = null;
        ecmSharingOptions = null;
        ecmSignInRefused = false;
        ecmImages.clear();
    }

    private static InstantMessageConversationService service() {
        InstantMessageConversationService service = InstantMessageConversationService.current();
        if (service == null) {
            throw new IllegalStateException("no IM conversation service has been created");
        }
        return service;
    }

    private static InstantMessageConversation conversation(String conversationUri) {
        InstantMessageConversation c = service().getConversationByUri(conversationUri);
        if (c == null) {
            throw new IllegalArgumentException("no conversation " + conversationUri);
        }
        return c;
    }

    /** Microseconds since the epoch: the unit of every time the framework gives. */
    private static long now() {
        return System.currentTimeMillis() * 1000L;
    }

    // ---- the server's settings ----

    public static void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    static boolean isReachable() {
        return reachable;
    }

    /** Whether the server pushes to devices that registered for push. */
    public static void setPushOffered(boolean offered) {
        pushOffered = offered;
    }

    static boolean isPushOffered() {
        return pushOffered;
    }

    public static void setFileControlPolicy(FileControlPolicy policy) {
        fileControlPolicy = policy;
        InstantMessageConversationService service = InstantMessageConversationService.current();
        if (service != null) {
            service.fileControlPolicyChanged();
        }
    }

    static FileControlPolicy fileControlPolicy() {
        return fileControlPolicy;
    }

    /** Largest file the server takes, in bytes; 0 for no limit. */
    public static void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    static long maxFileSize() {
        return maxFileSize;
    }

    /** Most conversations open at once; 0 for no limit. */
    public static void setMaxConversations(int max) {
        maxConversations = max;
    }

    static int maxConversations() {
        return maxConversations;
    }

    /** Most people invited to a new group chat; 0 for no limit. */
    public static void setMaxGroupChatParticipants(int max) {
        maxGroupChatParticipants = max;
    }

    static int maxGroupChatParticipants() {
        return maxGroupChatParticipants;
    }

    /** The suffix of new group chats' uris, e.g. "@conference.example.com". */
    public static void setGroupChatDomain(String domain) {
        groupChatDomain = domain == null ? "" : domain;
    }

    static String groupChatDomain() {
        return groupChatDomain;
    }

    public static void setServiceCapabilities(boolean persistentChat, boolean pChatGlobalMute) {
        service().getCapabilities().set(persistentChat, pChatGlobalMute);
    }

    public static void setSyncing(boolean syncing) {
        service().setSyncing(syncing);
    }

    /** Marks a user as being from outside the user's organisation. */
    public static void setExternal(String uri, boolean external) {
        if (external) {
            externalUris.add(uri.toLowerCase());
        } else {
            externalUris.remove(uri.toLowerCase());
        }
    }

    static boolean isExternal(String uri) {
        return uri != null && externalUris.contains(uri.toLowerCase());
    }

    public static void setEncryption(String conversationUri, EncryptionType type) {
        conversation(conversationUri).setEncryptionType(type);
    }

    public static void setXmppFederation(String conversationUri, boolean federated) {
        conversation(conversationUri).setXmppFederation(federated);
    }

    public static void setSpacePolicy(String conversationUri, String policy) {
        conversation(conversationUri).setSpacePolicy(policy);
    }

    public static void setSubject(String conversationUri, String subject) {
        conversation(conversationUri).setSubject(subject);
    }

    public static void whitespacePing() {
        service().whitespacePing();
    }

    // ---- other users ----

    /** The one-to-one chat with fromUri, made when it does not exist yet. */
    private static InstantMessageConversation chatWith(String conversationUri, String fromUri) {
        String uri = conversationUri == null || conversationUri.isEmpty() ? fromUri : conversationUri;
        InstantMessageConversationService service = service();
        InstantMessageConversation c = service.getConversationByUri(uri);
        if (c == null && uri.equalsIgnoreCase(fromUri)) {
            c = service.createP2P(ImContacts.participantForUri(fromUri, null));
        }
        if (c == null) {
            throw new IllegalArgumentException("no conversation " + uri);
        }
        return c;
    }

    private static InstantMessageParticipant sender(InstantMessageConversation c, String fromUri) {
        InstantMessageParticipant p = c.GetParticipantByUri(fromUri);
        if (p == null) {
            p = ImContacts.participantForUri(fromUri, null);
            c.addRemoteParticipant(p, c.getConversationType() != IMConversationType.P2P_CHAT);
        }
        return p;
    }

    /**
     * A user sends a text message: to the one-to-one chat with them (conversationUri null or
     * their uri; the chat is made if needed) or into a group chat or room. Returns the message id.
     */
    public static String receiveMessage(String conversationUri, String fromUri, String text) {
        return receive(conversationUri, fromUri, text, escape(text), null);
    }

    /** Like receiveMessage, with the user mentioned at the first place mentionText occurs in text. */
    public static String receiveMention(String conversationUri, String fromUri, String text, String mentionText) {
        return receive(conversationUri, fromUri, text, escape(text), mentionText);
    }

    /**
     * Like receiveMention, with richText the message's body as it arrives in XHTML (the mention's
     * markup in it) and plainText its text.
     */
    public static String receiveFormattedMention(String conversationUri, String fromUri, String plainText, String richText,
                                                 String mentionText) {
        return receive(conversationUri, fromUri, plainText, richText, mentionText);
    }

    private static String receive(String conversationUri, String fromUri, String text, String richText, String mentionText) {
        InstantMessageConversation c = chatWith(conversationUri, fromUri);
        InstantMessageParticipant from = sender(c, fromUri);
        MentionInfoVector mentions = new MentionInfoVector();
        int at = mentionText == null ? -1 : text.indexOf(mentionText);
        if (at >= 0) {
            MentionInfo mention = new MentionInfo();
            mention.setMentionType(MentionType.Contact);
            mention.setContactId(c.getLocalParticipant().getUri());
            mention.setStartPosition(text.substring(0, at).getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
            mention.setLength(mentionText.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
            mentions.add(mention);
        }
        InstantMessage message = new InstantMessage(from, now(), text, richText, mentions, null);
        message.setRequiresNotification(requiresNotification(c, at >= 0));
        c.setTypingParticipant(null);
        c.addMessage(message, true);
        roomMessage(c, from, message, MessageHintType.Text, text, 0, at >= 0);
        hiddenRoomMessage(c, from, message, ChatMessageType.InstantMessage);
        return message.getId();
    }

    private static boolean requiresNotification(InstantMessageConversation c, boolean mentionsMe) {
        if (c.getMuted()) {
            return false;
        }
        NotificationOption option = c.effectiveNotificationOption();
        return option == NotificationOption.AllMessages || (option == NotificationOption.Mention && mentionsMe);
    }

    /** A message in a room counts on the room's bookmark. */
    private static void roomMessage(InstantMessageConversation c, InstantMessageParticipant from, ConversationMessage message,
                                    MessageHintType type, String text, int fileCount, boolean mentionsMe) {
        if (c.getConversationType() != IMConversationType.PERSISTENT_GROUP_CHAT) {
            return;
        }
        MessageHint hint = new MessageHint(type, c.getUri(), c.getTitle(), false, message.getId(), from.getUri(), from.getDisplayName(),
                text, fileCount, mentionsMe, false);
        PersistentChatRooms.get().roomMessageReceived(c.getUri(), hint, message.getUtcTimeStamp(), mentionsMe);
    }

    /** A message in a room the app does not show is announced to the hidden-message callbacks. */
    private static void hiddenRoomMessage(InstantMessageConversation c, InstantMessageParticipant from, ConversationMessage message,
                                          ChatMessageType type) {
        if (c.getConversationType() != IMConversationType.PERSISTENT_GROUP_CHAT || c.isVisible()) {
            return;
        }
        for (HiddenPersistentChatIMReceivedCallback callback : service().hiddenPersistentChatIMCallbacks()) {
            callback.OnHiddenPChatInstantMessageReceived(c.getUri(), from.getUri(), from, message.getId(), IMLabel.None, type, true);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A user shares a file through the server: it is stored there and announced in the
     * conversation, ready to be downloaded. Returns the file's id.
     */
    public static String receiveFile(String conversationUri, String fromUri, String fileName, byte[] content) {
        return incomingFile(conversationUri, fromUri, fileName, content, AdvancedXferModeType.AFT, AdvancedFileState.WaitToDownload);
    }

    /** A user offers a file directly (one-to-one); it waits until the app accepts or declines it. */
    public static String offerFile(String fromUri, String fileName, byte[] content) {
        return incomingFile(null, fromUri, fileName, content, AdvancedXferModeType.P2P, AdvancedFileState.WaitForAcceptance);
    }

    /**
     * A user shares a link to a file on the cloud drive (type one of the Ecm kinds): announced in the
     * conversation, opened at webUrl, with nothing to download. Returns the file's id.
     */
    public static String receiveCloudFile(String conversationUri, String fromUri, String fileName, String webUrl,
                                          SharedContentType type) {
        AdvancedFileInfo file = new AdvancedFileInfo();
        file.setRemotePath(webUrl);
        file.setType(type);
        return incomingFile(conversationUri, fromUri, fileName, file, AdvancedXferModeType.ECM, AdvancedFileState.DownloadCompleted);
    }

    private static String incomingFile(String conversationUri, String fromUri, String fileName, byte[] content,
                                       AdvancedXferModeType mode, AdvancedFileState state) {
        AdvancedFileInfo file = new AdvancedFileInfo();
        file.setRemotePath(storeFile(fileName, content));
        file.setTotalBytes(content.length);
        return incomingFile(conversationUri, fromUri, fileName, file, mode, state);
    }

    private static String incomingFile(String conversationUri, String fromUri, String fileName, AdvancedFileInfo file,
                                       AdvancedXferModeType mode, AdvancedFileState state) {
        InstantMessageConversation c = chatWith(conversationUri, fromUri);
        InstantMessageParticipant from = sender(c, fromUri);
        file.setDisplayName(fileName);
        file.setFileTransferMode(mode);
        file.setState(state);
        AdvancedFileInfoVector list = new AdvancedFileInfoVector();
        list.add(file);
        AdvancedFileMessage message = new AdvancedFileMessage(from, now(), "", list);
        message.setRequiresNotification(requiresNotification(c, false));
        c.addMessage(message, true);
        roomMessage(c, from, message, MessageHintType.File, "", 1, false);
        hiddenRoomMessage(c, from, message, ChatMessageType.FileTransfer);
        return file.getId();
    }

    /** The thumbnail picture of a file has been made. */
    public static void setFileThumbnail(String conversationUri, String fileId, Image image) {
        for (AdvancedFileMessage m : conversation(conversationUri).getAllFileMessages().asList()) {
            for (AdvancedFileInfo f : m.getFileList().asList()) {
                if (f.getId().equals(fileId)) {
                    f.thumbnailLoaded(image);
                    conversation(conversationUri).messageUpdated(m);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no file " + fileId);
    }

    /** The server has rendered page previews of a stored file (see AdvancedFileInfo.getRemotePath). */
    public static void setFilePreviewPages(String remotePath, List<Image> pages) {
        previewPages.put(remotePath, new ArrayList<>(pages));
    }

    static List<Image> previewPages(String remotePath) {
        List<Image> pages = previewPages.get(remotePath);
        return pages == null ? Collections.<Image>emptyList() : pages;
    }

    /** A user sends a command (meeting invite, ...); it is kept as a message when the app asked for that. */
    public static void receiveCommand(String conversationUri, String fromUri, InstantMessageCommandCode code, String content) {
        InstantMessageConversation c = chatWith(conversationUri, fromUri);
        InstantMessageParticipant from = sender(c, fromUri);
        if (service().isCommandKeptAsMessage(code)) {
            IMCommandMessage message = new IMCommandMessage(from, now(), code, content);
            message.setRequiresNotification(requiresNotification(c, false));
            c.addMessage(message, true);
        }
    }

    /**
     * A user (or a bot) sends a formatted message: richText is the XHTML of the message's body as it
     * arrives (e.g. a bot's buttons), plainText its text. Returns the message id.
     */
    public static String receiveFormattedMessage(String conversationUri, String fromUri, String plainText, String richText) {
        InstantMessageConversation c = chatWith(conversationUri, fromUri);
        InstantMessageParticipant from = sender(c, fromUri);
        InstantMessage message = new InstantMessage(from, now(), plainText, richText, new MentionInfoVector(), null);
        message.setRequiresNotification(requiresNotification(c, false));
        c.setTypingParticipant(null);
        c.addMessage(message, true);
        roomMessage(c, from, message, MessageHintType.Text, plainText, 0, false);
        hiddenRoomMessage(c, from, message, ChatMessageType.InstantMessage);
        return message.getId();
    }

    public static void remoteTyping(String conversationUri, String fromUri, boolean typing) {
        InstantMessageConversation c = conversation(conversationUri);
        c.setTypingParticipant(typing ? sender(c, fromUri) : null);
    }

    /** A participant has read the conversation up to now. */
    public static void remoteRead(String conversationUri, String fromUri) {
        InstantMessageConversation c = conversation(conversationUri);
        c.remoteRead(sender(c, fromUri), now());
    }

    /** Someone joins a group chat or room (an invitee accepting, or a new member). */
    public static void participantJoins(String conversationUri, String uri) {
        InstantMessageConversation c = conversation(conversationUri);
        InstantMessageParticipant invited = c.GetParticipantByUri(uri);
        c.addRemoteParticipant(invited != null ? invited : ImContacts.participantForUri(uri, null), true);
    }

    public static void participantLeaves(String conversationUri, String uri) {
        conversation(conversationUri).removeRemoteParticipant(uri, null);
    }

    public static void inviteDeclined(String conversationUri, String uri) {
        conversation(conversationUri).inviteDeclined(uri);
    }

    public static void titleChanged(String conversationUri, String byUri, String title) {
        InstantMessageConversation c = conversation(conversationUri);
        c.setTitle(title, sender(c, byUri));
    }

    /**
     * A user's message in a room matched one of the user's chat filters (see
     * ContactServerSide.addPersistentChatFilter); the filter gets it as a filter-match message.
     */
    public static void filterMatch(String filterName, String roomUri, String roomName, String fromUri, String richText) {
        InstantMessageParticipant from = ImContacts.participantForUri(fromUri, null);
        FilterMatchInstantMessage message = new FilterMatchInstantMessage(from, now(), UUID.randomUUID().toString(), richText,
                roomUri, roomName);
        PersistentChatRooms.get().serverFilterMatch(filterName, message, fromUri, roomUri);
    }

    // ---- push ----

    /**
     * The server pushes this one-to-one message to the device as the payload; ProcessPushNotification
     * takes it once and hands the message to the app.
     */
    public static void pushPayload(String payload, String fromUri, String text) {
        pushedPayloads.put(payload, new String[] {fromUri, text});
    }

    /** The sender and text of a pushed payload (taken once), or null. */
    static String[] takePushedPayload(String payload) {
        return payload == null ? null : pushedPayloads.remove(payload);
    }

    /**
     * A pushed message as the framework hands it on: the chat gets the message and the app's pushed
     * message callbacks get its text.
     */
    static void deliverPushed(String[] message) {
        receiveMessage(null, message[0], message[1]);
        pushP2PMessage(message[0], message[1], false);
    }

    private static boolean pushing() {
        return service().IsPushEnabled();
    }

    public static void pushP2PMessage(String jid, String plainText, boolean overflow) {
        if (pushing()) {
            for (PushedP2PIMReceivedCallback callback : service().pushedP2PIMCallbacks()) {
                callback.OnPushedInstantMessageReceived(jid, plainText, overflow);
            }
        }
    }

    public static void pushEncryptedP2PMessage(String jid, boolean overflow) {
        if (pushing()) {
            for (PushedP2PIMReceivedCallback callback : service().pushedP2PIMCallbacks()) {
                callback.OnPushedAesInstantMessageReceived(jid, overflow);
            }
        }
    }

    public static void pushGroupChatMessage(String jid, String plainText, String room, boolean overflow) {
        if (pushing()) {
            for (PushedGroupChatIMReceivedCallback callback : service().pushedGroupChatIMCallbacks()) {
                callback.OnPushedGroupChatInstantMessageReceived(jid, plainText, room, overflow);
            }
        }
    }

    public static void pushEncryptedGroupChatMessage(String jid, String room, boolean overflow) {
        if (pushing()) {
            for (PushedGroupChatIMReceivedCallback callback : service().pushedGroupChatIMCallbacks()) {
                callback.OnPushedAesGroupChatInstantMessageReceived(jid, room, overflow);
            }
        }
    }

    public static void pushGroupChatInvitation(String jid, String room, String inviteText, boolean overflow) {
        if (pushing()) {
            for (PushedGroupChatInvitationReceivedCallback callback : service().pushedInvitationCallbacks()) {
                callback.OnPushedGroupChatInvitationReceived(jid, room, inviteText, overflow);
            }
        }
    }

    public static void pushCommand(String jid, InstantMessageCommandCode code) {
        if (pushing()) {
            for (PushedIMCmdReceivedCallback callback : service().pushedIMCmdCallbacks()) {
                callback.OnPushedIMCmdReceived(jid, code.swigValue());
            }
        }
    }

    public static void pushFileTransfer(String jid) {
        if (pushing()) {
            for (PushedAftReceivedCallback callback : service().pushedAftCallbacks()) {
                callback.OnPushedAftReceived(jid);
            }
        }
    }

    public static void pushGroupChatFileTransfer(String room, String jid) {
        if (pushing()) {
            for (PushedGroupChatAftReceivedCallback callback : service().pushedGroupChatAftCallbacks()) {
                callback.OnPushedGroupChatAftReceived(room, jid);
            }
        }
    }

    public static void pushCall(String id, String from) {
        if (pushing()) {
            for (PushedJ2JCallReceivedCallback callback : service().pushedJ2JCallCallbacks()) {
                callback.OnPushedJ2JCallReceived(id, from);
            }
        }
    }

    /** A message in a space, pushed as a hint. */
    public static void pushSpaceMessage(MessageHintType type, String roomUri, String roomTitle, boolean p2pChat, String messageId,
                                        String senderId, String senderName, String text, int fileCount, boolean selfMentioned) {
        if (pushing()) {
            MessageHint hint = new MessageHint(type, roomUri, roomTitle, p2pChat, messageId, senderId, senderName, text, fileCount,
                    selfMentioned, false);
            for (PushedTeamsMessageReceivedCallback callback : service().pushedTeamsMessageCallbacks()) {
                callback.OnPushedTeamsMessageReceived(hint);
            }
        }
    }

    public static void pushTerminating(String domain) {
        if (pushing()) {
            for (PushedTerminatingReceivedCallback callback : service().pushedTerminatingCallbacks()) {
                callback.OnPushedTerminatingReceived(domain);
            }
        }
    }

    public static void pushTerminated(String domain, String reason) {
        if (pushing()) {
            for (PushedTerminatedReceivedCallback callback : service().pushedTerminatedCallbacks()) {
                callback.OnPushedTerminatedReceived(domain, reason);
            }
        }
    }

    // ---- what the server holds ----

    static synchronized String storeFile(String name, byte[] content) {
        String remotePath = "files/" + UUID.randomUUID() + "/" + name;
        files.put(remotePath, content.clone());
        return remotePath;
    }

    static synchronized byte[] fetchFile(String remotePath) {
        byte[] content = remotePath == null ? null : files.get(remotePath);
        return content == null ? null : content.clone();
    }

    static void storeRoomAvatar(String roomUri, ThumbnailInfo avatar) {
        if (avatar == null) {
            roomAvatars.remove(roomUri);
        } else {
            roomAvatars.put(roomUri, avatar);
        }
    }

    /** The avatar last set for a room, or null. */
    public static ThumbnailInfo roomAvatar(String roomUri) {
        return roomAvatars.get(roomUri);
    }

    // ---- what the app sent ----

    /** Whether a message reached the server; it is then recorded under its conversation. */
    static boolean deliver(InstantMessageConversation c, ConversationMessage message) {
        if (!reachable) {
            return false;
        }
        String text = message instanceof InstantMessage ? ((InstantMessage) message).getPlainTextContent()
                : message instanceof AdvancedFileMessage ? ((AdvancedFileMessage) message).getPlainText() : "";
        record(sentMessages, c.getUri(), text);
        if (message instanceof InstantMessage) {
            for (QuoteInfo quote : ((InstantMessage) message).getQuotes().asList()) {
                record(sentQuotes, c.getUri(), quote);
            }
        }
        return true;
    }

    static void recordBroadcast(String to, String text) {
        if (reachable) {
            record(sentMessages, to, text);
        }
    }

    /** Whether the invitations reached the server; they are then recorded under the conversation. */
    static boolean recordInvitation(String conversationUri, List<InstantMessageParticipant> invitees, String message) {
        if (!reachable) {
            return false;
        }
        for (InstantMessageParticipant p : invitees) {
            record(invitations, conversationUri, p.getUri());
        }
        return true;
    }

    static void recordCommand(String to, InstantMessageCommandCode code, String content) {
        record(sentCommands, to, code);
    }

    static void recordRead(String conversationUri, long time) {
        readTimes.put(conversationUri, time);
    }

    private static <T> void record(Map<String, List<T>> map, String key, T value) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    /** The texts the app sent to a conversation (or to a user by broadcast), oldest first. */
    public static List<String> sentMessages(String conversationUri) {
        List<String> list = sentMessages.get(conversationUri);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    /** The quotes the app sent with its messages to a conversation, oldest first. */
    public static List<QuoteInfo> sentQuotes(String conversationUri) {
        List<QuoteInfo> list = sentQuotes.get(conversationUri);
        return list == null ? Collections.<QuoteInfo>emptyList() : new ArrayList<>(list);
    }

    /** The users the app invited to a conversation. */
    public static List<String> invitations(String conversationUri) {
        List<String> list = invitations.get(conversationUri);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    public static List<InstantMessageCommandCode> sentCommands(String to) {
        List<InstantMessageCommandCode> list = sentCommands.get(to);
        return list == null ? Collections.<InstantMessageCommandCode>emptyList() : new ArrayList<>(list);
    }

    /** Up to when the app has read a conversation (0 if never). */
    public static long readUpTo(String conversationUri) {
        Long time = readTimes.get(conversationUri);
        return time == null ? 0 : time;
    }

    // ---- cloud drive ----

    static final class EcmAccount {
        final String clientId;
        final String clientUrl;
        final String displayName;
        final String email;
        final MsEcmDriveType driveType;

        EcmAccount(String clientId, String clientUrl, String displayName, String email, MsEcmDriveType driveType) {
            this.clientId = clientId;
            this.clientUrl = clientUrl;
            this.displayName = displayName;
            this.email = email;
            this.driveType = driveType;
        }
    }

    /** The cloud-drive account the server offers the user; null turns cloud sharing off. */
    public static void setEcmAccount(String clientId, String clientUrl, String displayName, String email, MsEcmDriveType driveType) {
        ecmAccount = clientId == null ? null : new EcmAccount(clientId, clientUrl, displayName, email, driveType);
        EcmService ecm = EcmService.current();
        if (ecm != null) {
            ecm.accountChanged();
        }
    }

    static EcmAccount ecmAccount() {
        return ecmAccount;
    }

    /** The cloud drive turns the user's sign-in down (wrong credentials, consent withheld). */
    public static void setEcmSignInRefused(boolean refused) {
        ecmSignInRefused = refused;
    }

    static boolean ecmSignInRefused() {
        return ecmSignInRefused;
    }

    public static void setEcmSharingOptions(EcmSharingCap anyone, EcmSharingCap organisation, boolean canShareAbsoluteUrl) {
        ecmSharingOptions = new EcmSharingOptions(anyone, organisation, canShareAbsoluteUrl);
    }

    static EcmSharingOptions ecmSharingOptions() {
        return ecmSharingOptions;
    }

    /** The picture of a cloud-drive file. */
    public static void putEcmImage(String itemId, Image image) {
        ecmImages.put(itemId, image);
    }

    static Image ecmImage(String itemId) {
        return ecmImages.get(itemId);
    }
}
