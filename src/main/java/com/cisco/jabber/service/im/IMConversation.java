/*
 * Wraps one native InstantMessageConversation and exposes its state, message sending, file
 * transfer, mute, moderation and paging to the app. The constructor builds a ChatMessageStore and
 * then registers observers on the conversation, its capabilities, the room presence wrapper and
 * the IM manager's group-invite listeners; releaseListeners undoes that registration. Native
 * callbacks either fan out to the listener lists kept here or are posted as EventBus events.
 * Message vectors go into the store, which reports back through onMessageChanged and onChanged,
 * and those pass events on to listeners and to the wearable service. Paging helpers pick message
 * ids around a list position and hand off to the single LoadPageListener.
 */
package com.cisco.jabber.service.im;

import static com.cisco.jabber.utils.Logger.LoggerModule.IM;
import org.greenrobot.eventbus.EventBus;
import static com.cisco.jabber.utils.Logger.LoggerModule.PERSISTENT_CHAT;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.chatroom.ConversationCapabilityEvent;
import app.conversation.ConversationInfo;
import app.chatroom.ChatRoomStateEvent;
import app.chatroom.ChatRoomViewModel;
import com.cisco.im.intune.R;
import com.cisco.jabber.im.teams.mode.InstantMessageParticipantInfo;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.SparkContactType;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfoVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.EcmFileInfoVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.EncryptionType;
import com.cisco.jabber.jcf.impresenceservicesmodule.FileTransferCapStateType;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationCapabilities;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionInfoVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.MentionType;
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationError;
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationFailedCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformation;
import com.cisco.jabber.jcf.impresenceservicesmodule.QuoteInfo;
import com.cisco.jabber.jcf.impresenceservicesmodule.QuoteInfoVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.ThumbnailInfo;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.ecm.EcmParcelable;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.service.im.data.ChatMessageStore;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.service.im.data.InformationMsg;
import com.cisco.jabber.service.im.data.MessageFactory;
import com.cisco.jabber.service.im.data.NewMessageMarker;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.FileIconResolver;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MentionSpanUtils;
import com.cisco.jabber.utils.Uri2Path;
import com.cisco.jabber.utils.mention.GroupMentionSpan;
import app.compat.XmlUtils;
import app.conference.ConversationWrapper;
import events.FilesChangedEvent;
import conversation.ConversationIdHolder;
import conversation.ConversationParticipants;
import conversation.ConversationUriHolder;
import conversation.ConversationUrlHolder;
import com.cisco.jabber.service.im.GroupChatInviteListener;
import com.cisco.jabber.utils.mention.MentionSpan;
import app.im.observer.ConversationCapabilitiesAdapter;
import app.im.observer.ConversationAdapter;
import app.chat.ui.ContactSpanInfo;
import app.init.WearableServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A container class manages the specified unique conversation. This class keep an instance of
 * {@link InstantMessageConversation}.
 */
public class IMConversation implements ConversationInfo, ConversationWrapper.ConversationNotifier.ConversationListener,
        GroupChatInviteListener, ChatMessageStore.MessageListener, ChatMessageStore.InviteListener {

    /**
     * Each registered listener is called when the conversation reports that its
     * external-participant state changed.
     */
    public interface TypingListener {
        void onExternalParticipantChanged();
    }

    /**
     * Only one listener can be held at a time, through setParticipantsListener. It receives the
     * added and removed vectors from OnAllParticipantsChanged as they arrive.
     */
    public interface ParticipantsListener {
        void onParticipantsChanged(final InstantMessageParticipantVector participants, final InstantMessageParticipantVector removedParticipants);
    }

    /**
     * onChanged passes every store event to each listener registered through
     * addMessageChangedListener.
     */
    public interface MessageChangedListener {
        void onChanged(@NonNull ChatMsgChangedEvent chatMsgChangedEvent);
    }


    /**
     * Extends the room-presence listener, so a single registered object receives both the
     * conference events relayed here (escalation, WebEx, bridge, local media, capabilities) and
     * the conversation events declared below.
     */
    public interface ConversationListener extends ConversationWrapper.ConversationNotifier.ConversationListener {
        void onMessageChanged(ChatMsgChangedEvent chatMsgChangedEvent);

        void onRemoteTypingChanged();

        void onXmppFederationChanged();

        void onInfoChanged();

        void onReadersChanged();
    }

    /**
     * Both methods are driven by conversationObserver, once per registered listener for each
     * native title or subject change.
     */
    public interface SubjectTitleListener {
        void onSubjectChanged();
        void onTitleChanged();
    }

    /**
     * onMutedChanged comes from the conversation observer; the two failure methods come from
     * muteFailedCallback, which is registered only when capabilities allow muting.
     */
    public interface MuteListener {
        void onMutedChanged();
        void onMuteFailed(MuteConversationError error);
        void onUnMuteFailed(MuteConversationError error);
    }

    /**
     * Held in a single slot; loadPage calls it for every page request.
     */
    public interface LoadPageListener {
        void onLoadPage();
    }

    /**
     * The IM manager, the config delegate and the ConversationWrapper for this conversation id all
     * come from the JcfServiceManager singleton. The wrapper must be non-null, because
     * registerObservers calls addListener on it.
     */
    protected IMConversation(final Context context, final InstantMessageConversation conversationInstance) {
        this.conversation = conversationInstance;
        this.context = context;
        this.imService = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        this.configDelegate = JcfServiceManager.getInstance().getConfigManager().getImDelegate();
        this.roomPresence = JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(conversationInstance.getConversationId());

        conversationUri = conversation.getUri();
        // The store is created and given its listener before registerObservers, so message
        // callbacks that arrive after registration find a ready store.
        messageStore = new ChatMessageStore(conversationInstance);
        messageStore.setMessageListener(this);

        // After this call the object receives native events until releaseListeners runs.
        registerObservers();
    }

    /**
     * Turns native conversation callbacks into listener calls or EventBus posts. It is added in
     * registerObservers and removed in unregisterObservers.
     */
    private ConversationAdapter conversationObserver = new ConversationAdapter() {

        @Override
        public void OnTitleChanged() {
            for (final SubjectTitleListener listener : subjectTitleListeners) {
                listener.onTitleChanged();
            }
        }

        @Override
        public void OnIsXMPPFederationChanged() {
            Logger.debug(IM, this, "OnIsXMPPFederationChanged", null);

            refreshFederationState();
        }

        @Override
        public void OnConversationMessagesChanged(ConversationMessageVector added, ConversationMessageVector removed, ConversationMessageVector updated) {
            // Only the sizes of the added and removed vectors are logged, and only when they are
            // non-null.
            if (added != null) {
                Logger.debug(IM, this, "OnConversationMessagesChanged", "added:%d", added.size());
            }
            if (removed != null) {
                Logger.debug(IM, this, "OnConversationMessagesChanged", "removed:%d", removed.size());
            }
            // Through the private helpers, added messages go to messageStore.addNewMessages,
            // updated ones to messageStore.updateMessages and removed ones to
            // messageStore.removeMessages, in that order. Null vectors are passed on as they are.
            updateMessages(added);
            addMessages(updated);
            removeMessages(removed);
        }

        @Override
        public void OnUriChanged() {
            // Replaces the cached conversationUri, so getUri and the wearable updates use the new
            // URI from here on.
            setConversationUri(IMConversation.this.conversation.getUri());
        }

        @Override
        public void OnMutedChanged() {
            for (MuteListener listener : muteListeners) {
                listener.onMutedChanged();
            }
        }

        @Override
        public void OnSubjectChanged() {
            for (final SubjectTitleListener listener : subjectTitleListeners) {
                listener.onSubjectChanged();
            }
        }

        // The vectors are not passed on; ConversationListener.onReadersChanged carries no data,
        // and listeners re-read getReaders or getReaderInfos.
        @Override
        public void OnReadersChanged(InstantMessageParticipantVector participants,
            InstantMessageParticipantVector addedParticipants, InstantMessageParticipantVector removedParticipants) {
            Logger.debug(IM, this, "OnReadersChanged", null);
            notifyReadersUpdated();
        }

        @Override
        public void OnRemoteParticipantsChanged(final InstantMessageParticipantVector participants,
            InstantMessageParticipantVector removedParticipants) {
            // Posts the full participant list under the URI read live from the native
            // conversation, not the cached one. The removed vector is dropped.
            EventBus.getDefault().post(new ConversationParticipants(IMConversation.this.conversation.getUri(), participants));

        }

        @Override
        public void OnRemoteIsTypingChanged() {
            notifyTypingChanged();
        }

        // The event carries the cached URI from getUri, so subscribers look up the favorite state
        // themselves.
        @Override
        public void OnIsFavoriteChanged() {
            EventBus.getDefault().post(new ConversationUriHolder(getUri()));
        }

        // Posts a ChatRoomStateEvent with no payload; OnScrollToMessageChanged below posts the
        // same event.
        @Override
        public void OnInfoChanged() {
            EventBus.getDefault().post(new ChatRoomStateEvent());
        }

        // Only the single participantsListener receives the delta, and nothing happens once it has
        // been cleared.
        @Override
        public void OnAllParticipantsChanged(final InstantMessageParticipantVector addedParticipants, final InstantMessageParticipantVector removedParticipants) {
            if (null != participantsListener) {
                participantsListener.onParticipantsChanged(addedParticipants, removedParticipants);
            }
        }

        @Override
        public void OnIsAnnouncementModeChanged() {
            Logger.info(IM, this, "OnIsAnnouncementModeChanged", "Conversation Uri: " + getUri());
            // Announcement-mode changes post a ConversationIdHolder, while moderation changes post
            // a ConversationUrlHolder. Both carry the URI string, so subscribers tell them apart
            // by event class.
            EventBus.getDefault().post(new ConversationIdHolder(getUri()));
        }

        @Override
        public void OnScrollToMessageChanged() {
            EventBus.getDefault().post(new ChatRoomStateEvent());
        }

        @Override
        public void OnIsModeratedChanged() {
            EventBus.getDefault().post(new ConversationUrlHolder(getUri()));
        }

        @Override
        public void OnHasExternalParticipantChanged() {
            // The external-participant change is sent to the typingListeners list, not to the
            // ConversationListener typing callback.
            for (TypingListener listener : typingListeners) {
                listener.onExternalParticipantChanged();
            }
        }

        @Override
        public void OnEncryptionTypeChanged() {

        }

        // The three vectors are ignored. A single FilesChangedEvent is posted, and subscribers
        // re-query the files.
        @Override
        public void OnAllFileMessagesChanged(final AdvancedFileMessageVector addedFileMessages,
            final AdvancedFileMessageVector addedOfflineFileMessages,
            final AdvancedFileMessageVector removedFileMessages) {
            EventBus.getDefault().post(new FilesChangedEvent());
        }

        @Override
        public void OnCapabilitiesChanged() {
            EventBus.getDefault().post(new ConversationCapabilityEvent());
        }

    };

    /**
     * Capability info changes reach ConversationListener.onInfoChanged. A native OnInfoChanged on
     * the conversation itself only posts a ChatRoomStateEvent, so these are two separate routes.
     */
    private ConversationCapabilitiesAdapter capabilitiesObserver = new ConversationCapabilitiesAdapter() {
        @Override
        public void OnInfoChanged() {
            notifyInfoChanged();
        }
    };

    /**
     * Passes mute and unmute failures to every MuteListener. It is registered with the
     * conversation only when getMuteConversation was true at construction.
     */
    private MuteConversationFailedCallback muteFailedCallback = new MuteConversationFailedCallback() {
        @Override
        public void OnMuteFailed(MuteConversationError error) {
            for (MuteListener listener : muteListeners) {
                listener.onMuteFailed(error);
            }
        }

        @Override
        public void OnUnMuteFailed(MuteConversationError error) {
            for (MuteListener listener : muteListeners) {
                listener.onUnMuteFailed(error);
            }
        }
    };

    /**
     * The native object behind this wrapper. Every getter reads it live, except the URI, which is
     * cached in conversationUri.
     */
    private final InstantMessageConversation conversation;
    private final InstantMessageManager imService;
    private final IMConfigDelegate configDelegate;
    private final Context context;
    /**
     * Set from the native URI at construction and replaced on OnUriChanged. getUri, the favorite
     * event and the wearable updates read this copy.
     */
    private String conversationUri;
    /**
     * Owns the list of displayed messages that the last-message getters and the paging code read.
     * It is never null after construction.
     */
    private final ChatMessageStore messageStore;
    /**
     * Room presence wrapper for this conversation id. It relays escalation, conferencing and media
     * events to this object.
     */
    private ConversationWrapper roomPresence;
    /**
     * Built lazily by getRoomInfo and dropped by releaseRoomInfo.
     */
    private ChatRoomViewModel chatRoomInfo;
    private ParticipantsListener participantsListener;
    /**
     * Lets loadInitialPage issue its request only once per instance.
     */
    private boolean firstLoad = true;
    /**
     * Caches the id found by findFirstMessageText. A null result is not cached, so the search runs
     * again on the next call.
     */
    private String cachedFirstMessage;
    /**
     * All listener lists skip duplicates on add (by equals), so each listener gets a given event
     * once.
     */
    private List<ConversationListener> conversationListeners = new ArrayList<>();
    private List<SubjectTitleListener> subjectTitleListeners = new ArrayList<>();
    private List<MuteListener> muteListeners = new ArrayList<>();
    private List<MessageChangedListener> messageChangedListeners = new ArrayList<>();
    private List<TypingListener> typingListeners = new ArrayList<>();
    private LoadPageListener loadPageListener;
    /**
     * Set to true by setUnsupported and never reset.
     */
    private boolean unsupportedFlag = false;
    /**
     * True only after refreshUnreadState has inserted a new-message marker for an unread bookmark
     * in Teams mode.
     */
    private boolean hasUnreadBookmark = false;
    /**
     * Used both as the count passed to loadPage and as the distance in positions that
     * getPageAround looks back and ahead.
     */
    private int pageSize = 40;
    /**
     * This list and ecmFileInfos below are handed out by their getters for callers to fill. This
     * class does not write to either one.
     */
    private List<EcmParcelable> pendingEcmFiles = new ArrayList<>();
    private List<EcmFileInfo> ecmFileInfos = new ArrayList<>();
    /**
     * Backs dismissAddContactTip and isAddContactTipDismissed. Once set to true it stays true.
     */
    private boolean secondaryFlag = false;

    /**
     * Outside Teams mode this always returns false. In Teams mode it is the negation of
     * isXmppFederation.
     */
    public boolean isNotFederated(String imDomain) {
        if (ChatUtils.isTeamsMode()) {
            boolean isFederated = isXmppFederation();
            return !isFederated;
        } else {
            return false;
        }
    }

    public List<EcmFileInfo> getEcmFileInfos() {
        return ecmFileInfos;
    }

    public List<EcmParcelable> getPendingEcmFiles() {
        return pendingEcmFiles;
    }

    /**
     * Get conversation's guid
     */
    @Override
    public String getGuid() {
        return conversation.getGuid();
    }

    /**
     * Get Conversation's id
     */
    public long getConversationId() {
        return conversation.getConversationId();
    }

    /**
     * The instance of {@link InstantMessageConversation}. It should be avoided to use this method to
     * get the instance, and use other methods provided by this class first.
     */
    public InstantMessageConversation getConversationInstance() {
        return conversation;
    }

    /**
     * Send file by specified file path.
     *
     * @param fileName path of the file to send
     */
    public void sendFile(final String fileName) {
        Logger.debug(IM, this, "sendFile", "path %s", fileName);
        conversation.SendFile(fileName);
    }

    /**
     * Accept the file transfer by specified file id and file name.
     *
     * @param fileId   The id of file that waiting for receiving.
     * @param fileName The name of receiving file.
     */
    public void acceptFileTransfer(final String fileId, final String fileName) {
        Logger.debug(IM, this, "acceptFileTransfer", "fileId %s, fileName %s", fileId, fileName);
        // The name is resolved against the received-files directory. receivedDir refers to that
        // directory itself and is used as the base for the containment test.
        final File file = new File(JabberFilesManager.getInstance().getReceivedFilesDirFile(), fileName);
        final File receivedDir = new File(JabberFilesManager.getInstance().getReceivedFilesDirFile(), "");
        // A name such as "../x" or an absolute path resolves outside the directory, so the method
        // returns early without accepting or declining the transfer.
        if (!isInsideDirectory(receivedDir, file)) {
            Logger.info(IM, this, "acceptFileTransfer", "file name resolves outside received files directory");
            return;
        }
        conversation.AcceptFile(fileId, file.getAbsolutePath());
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links before the prefix
     * test. Passing the directory itself returns false, because its path lacks the trailing
     * separator.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling shares no prefix by accident. With base
            // "/data/recv", the path "/data/recvX/a" fails against the prefix "/data/recv/", while
            // "/data/recv/a" passes.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be made canonical, the file counts as outside and is not
            // accepted.
            return false;
        }
    }

    /**
     * Cancel the specified file id.
     *
     * @param fileId id of the file transfer
     */
    public void cancelFile(final String fileId) {
        Logger.debug(IM, this, "cancelFileTransfer", "fileId %s", fileId);
        conversation.StopFile(fileId);
    }

    /**
     * Decline the file transfer.
     */
    public void declineFile() {
        Logger.debug(IM, this, "declineFileTransfer", null);
        conversation.DeclineFile();
    }

    public void downloadFile(String fileId, String fileName, String localPath) {
        conversation.DownloadFile(fileId, fileName, localPath);
    }

    /**
     * Get the type of this conversation.
     */
    @Override
    public IMConversationType getType() {
        return conversation.getConversationType();
    }

    /**
     * Is this a one-to-one conversation.
     */
    public boolean isSharedChatRoom() {
        return ImConversationUtils.isP2PChat(conversation);
    }

    /**
     * Is this a group chat.
     */
    public boolean isNonRoomConversation() {
        return ImConversationUtils.isGroupChat(conversation);
    }

    /**
     * Is room conversation.
     */
    public boolean isRoomConversation() {
        return ImConversationUtils.isPersistentGroupChat(conversation);
    }

    /** File transfer is blocked unless the conversation's capability enables it. */
    public boolean isFileTransferBlocked() {
        // When capabilities are missing, getFileTransferCapState returns null, and this returns
        // true.
        return getFileTransferCapState() != FileTransferCapStateType.Enabled;
    }

    public boolean isUnsupported() {
        return unsupportedFlag;
    }

    public void setUnsupported() {
        unsupportedFlag = true;
    }

    /** Once dismissed, the add-contact tip is not shown again for this conversation. */
    public void dismissAddContactTip() {
        secondaryFlag = true;
    }

    public boolean isAddContactTipDismissed() {
        return secondaryFlag;
    }

    /**
     * Send text message to the specified conversation.
     *
     * @param message the text message
     */
    public void sendMessage(final CharSequence message) {
        // A null quote and empty attachment lists are passed. In Teams mode the message still goes
        // through sendSpannableMessage, with empty vectors.
        sendMessageWithAttachments(message, null, new ArrayList<EcmParcelable>(0), new ArrayList<EcmFileInfo>(0));
    }

    /**
     * Send a message with specified quote info and files
     *
     * @param message         the text message
     * @param quoteInfo       quotMsgInfo
     * @param ppEcmParcelable files to attach
     * @param ecmFileInfos    ECM files to attach
     */
    public void sendMessageWithAttachments(final CharSequence message, final QuoteInfo quoteInfo, @NonNull List<EcmParcelable> ppEcmParcelable, final List<EcmFileInfo> ecmFileInfos) {
        // The Teams path and a quoted reply send quote and attachments. The other path sends the
        // plain text and the escaped formatted text with mentioned URIs, and sends nothing when the
        // trimmed text is empty.
        if (ChatUtils.isTeamsMode() || quoteInfo != null) {
            sendSpannableMessage(message, quoteInfo, ppEcmParcelable, ecmFileInfos);
        } else {
            // Mentioned URIs are collected from the spans of the untrimmed message, before
            // trimWhitespace builds the copy that is sent.
            List<String> uris = MentionSpanUtils.getMentionedUris(message);
            SpannableStringBuilder trimmedMsssage = MentionSpanUtils.trimWhitespace(message);
            if (message != null && trimmedMsssage.length() > 0) {
                // Plain text comes from unescapeHtml of the trimmed text, and the formatted text
                // from spannedToHtml. Both are sent with the mention URIs converted to a string
                // vector.
                String plainText = JabberUtils.unescapeHtml(trimmedMsssage);
                String htmlText = MentionSpanUtils.spannedToHtml(trimmedMsssage);
                conversation.SendInstantMessage(plainText, htmlText, null, ChatUtils.toStringVector(uris));
            }
        }
    }

    private void sendSpannableMessage(final CharSequence message, final QuoteInfo quoteInfo, @NonNull List<EcmParcelable> ppEcmParcelable, @NonNull List<EcmFileInfo> ecmFileInfos) {
        // A plain CharSequence is wrapped in a SpannableString so buildMentions can query spans
        // the same way for both. A plain String has no spans, so the mentions come back as null.
        Spannable spannable = message instanceof Spannable ? (Spannable) message : new SpannableString(message);
        // Arguments in order: the HTML-escaped text, the mentions (null when there are none), the
        // quote vector (empty when there is no quote), then the local-file vector and the ECM-file
        // vector.
        conversation.SendInstantMessage(JabberUtils.escapeHtml(spannable), buildMentions(spannable), buildQuoteInfoVector(quoteInfo), buildFileInfoVector(ppEcmParcelable), buildEcmFileVector(ecmFileInfos));
    }

    /**
     * Converts only Uri2Path.SelectedFile entries into AdvancedFileInfo and skips other
     * EcmParcelable kinds. An empty list yields an empty vector.
     */
    private AdvancedFileInfoVector buildFileInfoVector(@NonNull List<EcmParcelable> ppEcmParcelable) {
        AdvancedFileInfoVector files = new AdvancedFileInfoVector();
        InstantMessageManager imServiceManager = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        for (int i = 0; i < ppEcmParcelable.size(); i++) {
            if (ppEcmParcelable.get(i) instanceof Uri2Path.SelectedFile) {
                Uri2Path.SelectedFile plautFile = (Uri2Path.SelectedFile) ppEcmParcelable.get(i);
                AdvancedFileInfo fileInfo = imServiceManager.createAdvancedFileInfo();
                fileInfo.setLocalPath(plautFile.path);
                // The thumbnail size and path are written into the object from getThumbnail only
                // when hasValidThumbnail passes. Otherwise the flag is set to false and the
                // thumbnail is left alone.
                if (hasValidThumbnail(plautFile)) {
                    fileInfo.setHasThumbnail(true);
                    ThumbnailInfo thumbnailInfo = fileInfo.getThumbnail();
                    thumbnailInfo.setWidth(plautFile.width);
                    thumbnailInfo.setHeight(plautFile.height);
                    thumbnailInfo.setThumbnailPath(plautFile.thumbnailPath);
                } else {
                    fileInfo.setHasThumbnail(false);
                }
                files.add(fileInfo);
            }
        }
        return files;
    }

    /**
     * Copies the entries in list order. A null list throws NullPointerException in the loop, so
     * callers pass an empty list when there are no ECM files.
     */
    private EcmFileInfoVector buildEcmFileVector(List<EcmFileInfo> ecmFileInfos) {
        EcmFileInfoVector result = new EcmFileInfoVector();
        for (EcmFileInfo info : ecmFileInfos) {
            result.add(info);
        }
        return result;
    }

    private QuoteInfoVector buildQuoteInfoVector(QuoteInfo quoteInfo) {
        // A null quote gives an empty vector, never null.
        QuoteInfoVector quotes = new QuoteInfoVector();
        if (quoteInfo != null) {
            quotes.add(quoteInfo);
        }
        return quotes;
    }

    /**
     * Returns null when the text has no ContactSpanInfo spans. The result can still be an empty
     * vector, when CreateMentionInfo returns null or the spans are neither GroupMentionSpan nor
     * MentionSpan.
     */
    private MentionInfoVector buildMentions(Spannable message) {
        ContactSpanInfo[] mentionSpans = message.getSpans(0, message.length(), ContactSpanInfo.class);
        if (mentionSpans.length == 0) {
            return null;
        }

        String plaintext = message.toString();
        MentionInfoVector mentions = new MentionInfoVector();
        for (ContactSpanInfo span : mentionSpans) {
            MentionInfo mentionInfo = conversation.CreateMentionInfo();
            if (mentionInfo != null) {
                // GroupMentionSpan becomes an All mention without a contact id. MentionSpan
                // becomes a Contact mention carrying the span's URI.
                if (span instanceof GroupMentionSpan || span instanceof MentionSpan) {
                    if (span instanceof GroupMentionSpan) {
                        mentionInfo.setMentionType(MentionType.All);
                        mentions.add(mentionInfo);
                    } else {
                        mentionInfo.setMentionType(MentionType.Contact);
                        mentionInfo.setContactId(span.getUri());
                        mentions.add(mentionInfo);
                    }
                    int start = message.getSpanStart(span);
                    // The start is XmlUtils.byteLength of the text before the span, not the span's
                    // char index. For "Hi @Ann" with the span at char 3, the start is byteLength
                    // of "Hi ".
                    mentionInfo.setStartPosition(XmlUtils.instance.byteLength(plaintext.substring(0, start)));
                    // The length is measured on the span's display name, not on the characters the
                    // span covers.
                    mentionInfo.setLength(XmlUtils.instance.byteLength(span.getDisplayName()));
                }
            }
        }
        return mentions;
    }

    /**
     * A thumbnail is sent only for an image file with a non-null thumbnail path and width and
     * height both above zero.
     */
    private boolean hasValidThumbnail(Uri2Path.SelectedFile plautFile) {
        return FileIconResolver.isImageFile(plautFile.path)
                && plautFile.thumbnailPath != null && plautFile.width > 0 && plautFile.height > 0;
    }

    @Override
    public String getUri() {
        return conversationUri;
    }

    @Override
    public String getTitle() {
        // A null or empty native title falls back to the native URI, not to the cached
        // conversationUri.
        String title = conversation.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = conversation.getUri();
        }

        return title;
    }

    @Override
    public Contact getContact() {
        // Only conversations for which isSharedChatRoom is true yield a contact. All others return
        // null, which also makes canCall return false.
        if (!isSharedChatRoom()) {
            return null;
        }
        return ChatUtils.getConversationContact(conversation);
    }

    public boolean getLocalTyping() {
        return conversation.getLocalIsTyping();
    }

    /**
     * Get the typing participant.
     */
    public InstantMessageParticipant getTypingParticipant() {
        return conversation.getTypingParticipant();
    }

    /**
     * Is remote typing.
     */
    public boolean getRemoteTyping() {
        return conversation.getRemoteIsTyping();
    }

    public long getLastReadTime() {
        return conversation.getLastReadMessageTime();
    }

    /**
     * The timestamp comes from the last element of the store's list, or -1 when the list is empty.
     */
    public long getLastMessageTime() {
        List<IChatMsg> messages = messageStore.getMessages();
        if (messages.size() == 0) {
            return -1;
        }
        return messages.get(messages.size() - 1).getTimestamp();
    }

    /**
     * Returns an empty string, not null, when the store holds no messages.
     */
    public CharSequence getLastMessageText() {
        List<IChatMsg> messages = messageStore.getMessages();
        if (messages.size() == 0) {
            return "";
        }
        IChatMsg chatMsg = messages.get(messages.size() - 1);
        // The last message is rebuilt from the native lookup by its id, so its display text
        // reflects the current native state. The stored object is used when that lookup gives
        // null.
        IChatMsg lastMessage = getChatMessage(chatMsg.getId());
        if (lastMessage == null) {
            lastMessage = chatMsg;
        }
        return lastMessage.getDisplayText(context);
    }

    /**
     * Returns null on an empty list, unlike getLastMessageText, which returns an empty string.
     */
    public IChatMsg getLastMessage() {
        List<IChatMsg> messages = messageStore.getMessages();
        if (messages.size() == 0) {
            return null;
        }
        return messages.get(messages.size() - 1);
    }

    public InstantMessageParticipant getParticipantByUri(final String contractId) {
        return conversation.GetParticipantByUri(contractId);
    }

    public int getUnreadCount() {
        return conversation.getNumberOfUnreadMessages();
    }

    public EncryptionType getEncryptionType() {
        return conversation.getEncryptionType();
    }

    /**
     * Returns null when the conversation has no capabilities object. isFileTransferBlocked treats
     * that as blocked.
     */
    public FileTransferCapStateType getFileTransferCapState() {
        InstantMessageConversationCapabilities capabilities = conversation.getCapabilities();
        if (capabilities == null) {
            return null;
        }
        return capabilities.getFileTransfer();
    }

    /**
     * Get the read received list of specified conversation.
     */
    public InstantMessageParticipantVector getReaders() {
        return conversation.getReaders();
    }

    /**
     * Never returns null. A missing instance or readers vector gives an empty list, and null
     * entries are skipped.
     */
    public List<InstantMessageParticipantInfo> getReaderInfos() {
        List<InstantMessageParticipantInfo> readerInfos = new ArrayList<>();
        InstantMessageConversation instance = getConversationInstance();
        if (instance != null) {
            InstantMessageParticipantVector readers = instance.getReaders();
            if (readers != null) {
                for (int i = 0; i < readers.size(); i++) {
                    InstantMessageParticipant participant = readers.get(i);
                    if (participant != null) {
                        readerInfos.add(new InstantMessageParticipantInfo(participant));
                    }
                }
            }
        }
        return readerInfos;
    }

    public InstantMessageParticipantVector getRemoteParticipants() {
        return conversation.getRemoteParticipants();
    }

    public String getUnsentMessage() {
        return conversation.getunsentInstantMessageStore();
    }

    /**
     * In Teams mode, XMPP-federated conversations never allow deletion, whatever the native check
     * says.
     */
    public boolean isDeletable(String messageId) {
        if (isFederated()) {
            return false;
        }
        return conversation.IsDeletableMessage(messageId);
    }

    /**
     * Teams mode: the conversation must not be XMPP federated, and it must either satisfy
     * isSharedChatRoom or have the add-participants capability. Otherwise group chat must be
     * enabled and supported, and it must either be a group chat with that capability or have a
     * contact that can be escalated.
     */
    public boolean canAddParticipants() {
        if (ChatUtils.isTeamsMode()) {
            return !isXmppFederation() && (isSharedChatRoom() || conversation.getCapabilities().getAddParticipants());
        } else {
            return ContactUtils.isGroupChatEnabled() && ContactUtils.isGroupChatSupported() && ((ImConversationUtils.isGroupChat(conversation) && conversation.getCapabilities().getAddParticipants()) || ContactUtils.canEscalateToGroupChat(ChatUtils.getConversationContact(conversation)));
        }
    }

    /**
     * Only when the typing participant has a contact is the generic "is typing" string returned,
     * without any name. Otherwise the result is an empty string.
     */
    public String getTypingText() {
        StringBuilder str = new StringBuilder();
        InstantMessageParticipant p = conversation.getTypingParticipant();
        if (p != null) {
            Contact contact = p.getContact();
            if (contact != null) {
                str.append(context.getString(R.string.imp_chat_remote_is_typing));
            }
        }
        return str.toString();
    }

    /**
     * Checks run in order: cut-and-paste config, the message exists, it is not a sent or received
     * advanced file message, and the conversation is not federated. Any failing check returns
     * false.
     */
    public boolean canCopyMessage(String messageId) {
        if (!configDelegate.isCutAndPasteEnabled()) {
            return false;
        }
        IChatMsg msg = getChatMessage(messageId);

        if (msg == null) {
            return false;
        } else if ((msg.getType() == IChatMsg.MessageTypes.RECEIVE_ADVANCED_FILE_MESSAGE
                || msg.getType() == IChatMsg.MessageTypes.SEND_ADVANCED_FILE_MESSAGE)) {
            return false;
        } else if (isFederated()) {
            return false;
        }
        return true;
    }

    /**
     * Store the unsent text of the message editor.
     *
     * @param messageEditorText the unsent text
     */
    public void setUnsentMessage(final String messageEditorText) {
        conversation.setunsentInstantMessageStore(messageEditorText);
    }

    /**
     * Set whether the local user is typing.
     */
    public void setLocalTyping(boolean isTyping) {
        conversation.setLocalIsTyping(isTyping);
    }

    public void updateConversationTitle(String title) {
        // Null or empty titles are ignored, so the native title is never cleared through this
        // method.
        if (!TextUtils.isEmpty(title)) {
            conversation.UpdateConversationTitle(title);
        }
    }

    /**
     * True when the native XMPP-federation flag is set, or when the conversation contact is an
     * XMPP_USER. A null conversation gives false. Every call is logged.
     */
    public boolean isXmppFederation() {
        boolean isXmppFederation = conversation != null && (conversation.getIsXMPPFederation() || isContactInConversation());
        Logger.debug(IM, this, "isXmppFederation", "isXmppFederation: " + isXmppFederation);
        return isXmppFederation;
    }

    /**
     * Same as isXmppFederation, but only in Teams mode; outside it this is always false.
     */
    public boolean isFederated() {
        return ChatUtils.isTeamsMode() && isXmppFederation();
    }

    public void markAsRead() {
        conversation.MarkAsRead();
    }

    public void markAsVisible(boolean isVisible) {
        conversation.MarkAsVisible(isVisible);
    }

    public void toggleMessageFlag(final String messageId) {
        conversation.ToggleMessageFlag(messageId);
    }

    /**
     * Checks run in order: not federated, a contact exists, and the contact is not a bot. Then a
     * direct P2P call to the contact is enough; failing that, the contact must be callable and the
     * device needs telephony, voicemail or video capability.
     */
    public boolean canCall() {
        if (isFederated()) {
            return false;
        }
        Contact contact = getContact();
        if (contact == null) {
            return false;
        }
        if (contact.getIsBot()) {
            return false;
        }
        TelephonyController telephonyController = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        return telephonyController.canStartP2PConversationWithContact(contact)
                || (isContactAllowed(contact) && (JabberUtils.hasTelephony(context) || telephonyController
                .canCallVoicemail() || telephonyController.canStartVideoConversation()));
    }

    public void setModerated(boolean moderated) {
        conversation.SetAsModerated(moderated);
    }

    public boolean isModerated() {
        return conversation.getIsModerated();
    }

    public void setAnnouncementMode(boolean announcementMode) {
        conversation.SetAsAnnouncementMode(announcementMode);
    }

    public boolean isAnnouncementMode() {
        return conversation.getIsAnnouncementMode();
    }

    public boolean canChangeAnnouncementMode() {
        return conversation.getCapabilities().getChangeAnnouncementMode();
    }

    public boolean canChangeModerateMode() {
        return conversation.getCapabilities().getChangeModerateMode();
    }

    /**
     * Success is reported back through OnMutedChanged and failure through muteFailedCallback.
     */
    public void setMuted(boolean isMuted) {
        if (isMuted) {
            conversation.Mute();
        } else {
            conversation.Unmute();
        }
    }

    public void setFavorite(final boolean isFavorite) {
        conversation.SetAsFavorite(isFavorite);
    }

    public IChatMsg getChatMessage(String messageUri) {
        ConversationMessage conversationMessage = findConversationMessage(messageUri);
        return messageStore.createChatMsg(conversationMessage);
    }

    public ConversationMessage findConversationMessage(String messageUri) {
        return conversation.FindConversationMessage(messageUri);
    }

    public List<IChatMsg> getMessages() {
        return messageStore.getMessages();
    }

    public void clearMessages() {
        messageStore.loadHistory();
    }

    public boolean hasUnreadBookmarkState() {
        return hasUnreadBookmark;
    }

    /**
     * The flag and the marker are cleared first, so a missing or read bookmark, or non-Teams mode,
     * leaves no marker behind.
     */
    public void refreshUnreadState() {
        hasUnreadBookmark = false;
        messageStore.removeNewMessageMarker();
        if (conversation.getBookmark() != null && !conversation.getBookmark().getIsRead() && ChatUtils.isTeamsMode()) {
            long lastReadTime = getLastReadTime();
            // The marker is placed at the last read time. hasUnreadBookmark becomes true only when
            // the store reports that the insertion succeeded.
            boolean extraLoaded = messageStore.insertNewMessageMarker(lastReadTime);
            if (extraLoaded) {
                hasUnreadBookmark = true;
            }
        }
    }

    /**
     * Returns the store's current NewMessageMarker, not the store itself.
     */
    public NewMessageMarker getMessageStore() {
        return messageStore.getNewMessageMarker();
    }

    /**
     * Adding a listener that is already present has no effect. Removal takes out that single
     * entry.
     */
    public void addConversationListener(ConversationListener conversationListener) {
        if (!conversationListeners.contains(conversationListener)) {
            conversationListeners.add(conversationListener);
        }
    }

    public void removeConversationListener(ConversationListener conversationListener) {
        conversationListeners.remove(conversationListener);
    }

    public void addMessageChangedListener(MessageChangedListener listener) {
        if (!messageChangedListeners.contains(listener)) {
            messageChangedListeners.add(listener);
        }
    }

    public void removeMessageChangedListener(MessageChangedListener listener) {
        messageChangedListeners.remove(listener);
    }

    public void addTypingListener(TypingListener listener) {
        if (!typingListeners.contains(listener)) {
            typingListeners.add(listener);
        }
    }

    public void removeTypingListener(TypingListener listener) {
        typingListeners.remove(listener);
    }

    public void addSubjectTitleListener(SubjectTitleListener listener) {
        if (!subjectTitleListeners.contains(listener)) {
            subjectTitleListeners.add(listener);
        }
    }

    public void removeSubjectTitleListener(SubjectTitleListener listener) {
        subjectTitleListeners.remove(listener);
    }

    public void addMuteListener(MuteListener listener) {
        if (!muteListeners.contains(listener)) {
            muteListeners.add(listener);
        }
    }

    public void removeMuteListener(MuteListener listener) {
        muteListeners.remove(listener);
    }

    /**
     * Replaces any earlier listener. clearParticipantsListener and releaseListeners set the slot
     * back to null.
     */
    public void setParticipantsListener(ParticipantsListener listener) {
        participantsListener = listener;
    }

    public void clearParticipantsListener() {
        participantsListener = null;
    }

    public void setLoadPageListener(LoadPageListener listener) {
        loadPageListener = listener;
    }

    public void clearLoadPageListener() {
        loadPageListener = null;
    }

    private void refreshFederationState() {
        for (ConversationListener listener : conversationListeners) {
            listener.onXmppFederationChanged();
        }
    }

    private void notifyTypingChanged() {
        for (ConversationListener listener : conversationListeners) {
            listener.onRemoteTypingChanged();
        }
    }

    private void notifyInfoChanged() {
        for (ConversationListener listener : conversationListeners) {
            listener.onInfoChanged();
        }
    }

    private void notifyReadersUpdated() {
        for (ConversationListener listener : conversationListeners) {
            listener.onReadersChanged();
        }
    }

    /**
     * Clears the conversation and typing listeners and the participants slot, then unregisters all
     * native observers. The subject/title, mute and message-changed lists and loadPageListener are
     * left as they are.
     */
    protected void releaseListeners() {
        conversationListeners.clear();
        participantsListener = null;
        unregisterObservers();
        typingListeners.clear();
    }

    /**
     * When the IM manager has this conversation's conference cached, the conference is refreshed
     * before listeners are told, so they read the updated state.
     */
    @Override
    public void onEscalationInviteChanged() {
        Logger.debug(IM, this, "onEscalationInviteChanged", "conversation uri:" + conversation.getUri() + " id:" + conversation.getConversationId());
        if (imService.isCachedConference(conversation.getConversationId())) {
            InstantMessageManager imServiceManager = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
            imServiceManager.refreshConference(conversation);
        }
        for (ConversationListener listener : conversationListeners) {
            listener.onEscalationInviteChanged();
        }
    }

    @Override
    public void onWebExConferencingChanged() {
        for (ConversationListener listener : conversationListeners) {
            listener.onWebExConferencingChanged();
        }
    }

    @Override
    public void onBridgeConferencingChanged() {
        for (ConversationListener listener : conversationListeners) {
            listener.onBridgeConferencingChanged();
        }
    }

    @Override
    public void onLocalMediaStateChanged() {
        for (ConversationListener listener : conversationListeners) {
            listener.onLocalMediaStateChanged();
        }
    }

    /**
     * Store events on this route go to the ConversationListener list through
     * dispatchMessageChanged, which ignores null events.
     */
    @Override
    public void onMessageChanged(ChatMsgChangedEvent messageStoreChangedEvent) {
        dispatchMessageChanged(messageStoreChangedEvent);
    }

    /**
     * This route sends events to messageChangedListeners and has no null check. Like
     * dispatchMessageChanged, it pushes the conversation to the wearable service when new messages
     * arrived.
     */
    @Override
    public void onChanged(@NonNull ChatMsgChangedEvent chatMsgChangedEvent) {
        for (MessageChangedListener listener : messageChangedListeners) {
            listener.onChanged(chatMsgChangedEvent);
        }
        if (chatMsgChangedEvent.hasNewMessages()) {
            WearableServiceManager.getInstance().sendImMessages(context, conversationUri);
        }
    }

    /**
     * Listeners are notified before the wearable update, using the cached conversation URI.
     */
    private void dispatchMessageChanged(ChatMsgChangedEvent chatMsgChangedEvent) {
        if (chatMsgChangedEvent == null) {
            return;
        }
        for (ConversationListener listener : conversationListeners) {
            listener.onMessageChanged(chatMsgChangedEvent);
        }
        if (chatMsgChangedEvent.hasNewMessages()) {
            WearableServiceManager.getInstance().sendImMessages(context, conversationUri);
        }
    }

    @Override
    public void onCapabilitiesChanged() {
        for (ConversationListener listener : conversationListeners) {
            listener.onCapabilitiesChanged();
        }
    }

    /**
     * Invite events from the IM manager arrive for every conversation. Only those whose URI
     * matches this conversation's native URI reach the store; the add handler below uses the same
     * filter.
     */
    @Override
    public void onInviteRemoved(String uri, GroupChatInvite invite) {
        if (TextUtils.equals(uri, conversation.getUri())) {
            messageStore.removeInvite(invite);
        }
    }

    @Override
    public void onInviteAdded(String uri, GroupChatInvite invite) {
        if (TextUtils.equals(uri, conversation.getUri())) {
            messageStore.addInvite(invite);
        }
    }

    ////// pagination

    /**
     * Load the first page in pagination
     */
    public void loadInitialPage() {
        // The first call requests a page from an empty message id, going forward. Later calls do
        // nothing.
        if (firstLoad) {
            fetchMoreMessages("", true);
            firstLoad = false;
        }
    }

    /**
     * Uses the id of element 0 of the store's list as the anchor. Nothing is requested when the
     * list is empty.
     */
    public void fetchMoreFromLast() {
        if (messageStore != null) {
            List<IChatMsg> messages = messageStore.getMessages();
            if (!messages.isEmpty()) {
                String firstMessageUri = messages.get(0).getId();
                fetchMoreMessages(firstMessageUri, true);
            }
        }
    }

    /**
     * Fetches forward from messageUri only when both ids are non-empty, differ and lie in
     * different native intervals.
     */
    public void fetchIfNewer(String messageUri, String firstMessage) {
        if (isNewerThanRange(messageUri, firstMessage)) {
            fetchMoreMessages(messageUri, true);
        }
    }

    /**
     * Runs the same test as fetchIfNewer but fetches backward, anchored on firstMessage rather
     * than messageUri.
     */
    public void fetchIfOlder(String messageUri, String firstMessage) {
        if (isNewerThanRange(messageUri, firstMessage)) {
            fetchMoreMessages(firstMessage, false);
        }
    }

    public void fetchMoreMessages(String messageUri, boolean isForward) {
        Logger.debug(IM, this, "fetchMoreMessage", "backward:" + isForward);
        loadPage(messageUri, isForward, pageSize);
    }

    /**
     * Compares the cached first information-message id with the given id. It is false while no
     * such id has been found.
     */
    public boolean shouldFetchAfterFirst(String messageUri) {
        return isNewerThanRange(getCachedFirstMessage(), messageUri);
    }

    /**
     * Compares the given id with the id at the end of the store's list. It is false when the store
     * is empty.
     */
    public boolean shouldFetchAfterLast(String messageUri) {
        return isNewerThanRange(messageUri, getLastMessageUri());
    }

    /**
     * Returns false when either id is null or empty, or when both are equal, and otherwise asks
     * the native conversation. For example, ("m5", "m5") and ("m5", "") both give false without a
     * native call.
     */
    public boolean isNewerThanRange(String messageUri, String firstMessageUri) {
        if (TextUtils.isEmpty(messageUri) || TextUtils.isEmpty(firstMessageUri)) {
            return false;
        }
        if (TextUtils.equals(messageUri, firstMessageUri)) {
            return false;
        }
        return !inSameInterval(messageUri, firstMessageUri);
    }

    /**
     * Returns null for an empty list or an out-of-range position.
     */
    public String getMessageUriAt(int position) {
        if (messageStore != null) {
            List<IChatMsg> messages = messageStore.getMessages();
            if (!messages.isEmpty() && position >= 0 && position < messages.size()) {
                if (position == 0) {
                    messages.get(0);
                }
                // A NewMessageMarker has no usable id, so the next element is used. With [m1,
                // marker, m2], position 1 returns m2's id; a marker in last place returns null.
                if (messages.get(position) instanceof NewMessageMarker) {
                    position++;
                }
                if (position >= messages.size()) {
                    return null;
                }
                return messages.get(position).getId();
            }
        }
        return null;
    }

    /**
     * Returns null for an empty list or an out-of-range position. The result is built as (isLast,
     * nextUri, previousUri).
     */
    public MessageCheckResult getPageAround(int position) {
        if (messageStore != null) {
            List<IChatMsg> messages = messageStore.getMessages();
            if (!messages.isEmpty() && position >= 0 && position < messages.size()) {
                // With pageSize 40 and 100 messages, position 50 gives indexes 10 and 90. Position
                // 20 gives -20 and uses the cached first message; position 70 gives 110 and uses
                // the last element.
                int previousPosition = position - pageSize;
                int nextPosition = position + pageSize;
                boolean isLast = false;
                String previousUri;
                if (previousPosition >= 0) {
                    IChatMsg msg = messages.get(previousPosition);
                    if (msg instanceof NewMessageMarker) {
                        previousPosition++;
                    }
                    previousUri = messages.get(previousPosition).getId();
                } else {
                    // When no first information message has been found, previousUri is an empty
                    // string and isLast is true.
                    String firstMsg = getCachedFirstMessage();
                    if (TextUtils.isEmpty(firstMsg)) {
                        firstMsg = "";
                        isLast = true;
                    }
                    previousUri = firstMsg;
                }
                String nextUri;
                // A marker at the next slot steps one back, and a marker at the previous slot
                // steps one forward, so both ids come from real messages.
                if (nextPosition < messages.size()) {
                    IChatMsg msg = messages.get(nextPosition);
                    if (msg instanceof NewMessageMarker) {
                        nextPosition--;
                    }
                    nextUri = messages.get(nextPosition).getId();
                } else {
                    nextUri = messages.get(messages.size() - 1).getId();
                }

                return new MessageCheckResult(isLast, nextUri, previousUri);
            }
        }
        return null;
    }

    public void startLoadingNewerMessages() {
        Logger.info(IM, this, "start loading Newer Msgs", null);
    }

    public void loadPage(String messageUri, boolean isBackward, int pageSize) {
        // Copied to a local so that the null check and the call use the same reference, even if
        // clearLoadPageListener runs in between.
        LoadPageListener listener = loadPageListener;
        if (listener != null) {
            listener.onLoadPage();
        }
    }

    /**
     * Mirrors registerObservers. The mute callback is removed only if the capability still reports
     * mute support at release time.
     */
    private void unregisterObservers() {
        imService.removeGroupInviteListener(this);
        roomPresence.removeListener(this);
        if (conversation.getCapabilities() != null) {
            conversation.getCapabilities().removeObserver(capabilitiesObserver);
            // The mute capability is read again here rather than stored from registration.
            if (conversation.getCapabilities().getMuteConversation()) {
                conversation.UnRegisterMuteConversationFailedCallback(muteFailedCallback);
            }
        }
        conversation.removeObserver(conversationObserver);
    }

    /**
     * The conversation observer is added first. Capability observers are added only when
     * capabilities exist at construction, and they are not added later.
     */
    private void registerObservers() {
        conversation.addObserver(conversationObserver);
        // Without capabilities, neither the capability observer nor the mute-failure callback is
        // registered.
        if (conversation.getCapabilities() != null) {
            conversation.getCapabilities().addObserver(capabilitiesObserver);
            if (conversation.getCapabilities().getMuteConversation()) {
                conversation.RegisterMuteConversationFailedCallback(muteFailedCallback);
            }
        }
        roomPresence.addListener(this);
        imService.addGroupInviteListener(this);
    }

    /**
     * A null contact is never allowed. Otherwise the contact delegate decides, given the app
     * context.
     */
    private boolean isContactAllowed(Contact contact) {
        if (contact == null) {
            return false;
        }
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().canCallContact(contact, context);
    }

    private String getRoomCreatedText(ConversationMessage message) {
        return getInformationMessageText(message, InformationMessageType.RoomCreated);
    }

    private String getNoMoreMessagesText(ConversationMessage message) {
        return getInformationMessageText(message, InformationMessageType.NoMoreMessages);
    }

    /**
     * Returns the message id, not text, when the message is an information message of the
     * requested type, and null otherwise. The cast relies on MessageFactory returning an
     * InformationMsg for information messages.
     */
    private String getInformationMessageText(ConversationMessage message, InformationMessageType type) {
        String info = null;
        if (message.getMessageType() == ConversationMessageType.InformationMessage) {
            InformationMsg infoMsg = (InformationMsg) MessageFactory.createChatMsg(message);
            if (infoMsg.getInfoType() == type) {
                info = infoMsg.getId();
            }
        }
        return info;
    }

    /**
     * Looks at native message 0 for a NoMoreMessages entry and, failing that, at message 1 for a
     * RoomCreated entry. The result is an id, or null when neither matches.
     */
    private String findFirstMessageText() {
        if (conversation == null) {
            return null;
        }
        ConversationMessageVector messages = conversation.getConversationMessages();
        String text = null;
        if (messages != null && !messages.isEmpty()) {
            ConversationMessage message = messages.get(0);
            text = getNoMoreMessagesText(message);
            if (TextUtils.isEmpty(text) && messages.size() > 1) {
                text = getRoomCreatedText(messages.get(1));
            }
        }
        return text;
    }

    /**
     * True only when the conversation contact exists and is of type XMPP_USER. This feeds
     * isXmppFederation.
     */
    private boolean isContactInConversation() {
        Contact contact = ChatUtils.getConversationContact(conversation);
        return contact != null && contact.getSparkContactType() == SparkContactType.XMPP_USER;
    }

    /**
     * A message can be quoted when the conversation can build a quote for it.
     */
    public boolean canQuote(String messageId) {
        return createQuoteInfoFromId(messageId) != null;
    }

    /**
     * A null or empty id gives null, so canQuote is false for it without asking the native
     * conversation.
     */
    public QuoteInfo createQuoteInfoFromId(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }
        return conversation.CreateMessageQuoteInfo(messageId);
    }

    public QuoteInfo createQuoteInfoFromReply(MessageQuote messageReply) {
        if (messageReply == null || TextUtils.isEmpty(messageReply.getMessageId())) {
            return null;
        }
        return conversation.CreateMessageQuoteInfo(messageReply.getMessageId());

    }

    /**
     * Once a non-null id is found it is kept for the life of this object, even if the native
     * message list changes later.
     */
    private String getCachedFirstMessage() {
        if (cachedFirstMessage == null) {
            cachedFirstMessage = findFirstMessageText();
        }
        return cachedFirstMessage;
    }

    /**
     * Returns null when the store is empty. Used as the lower bound in shouldFetchAfterLast.
     */
    private String getLastMessageUri() {
        if (messageStore != null) {
            List<IChatMsg> messages = messageStore.getMessages();
            if (!messages.isEmpty()) {
                return messages.get(messages.size() - 1).getId();
            }
        }
        return null;
    }

    private void addMessages(ConversationMessageVector updatedMessages) {
        messageStore.updateMessages(updatedMessages);
    }

    private void updateMessages(ConversationMessageVector addedMessages) {
        messageStore.addNewMessages(addedMessages);
    }

    private void removeMessages(ConversationMessageVector removedMessages) {
        messageStore.removeMessages(removedMessages);
    }

    private boolean inSameInterval(String messageUri1, String messageUri2) {
        return conversation.InSameInterval(messageUri1, messageUri2);
    }

    private void setConversationUri(final String uri) {
        this.conversationUri = uri;
    }

    /**
     * Unregisters the view model's observer and drops it, so the next getRoomInfo builds a fresh
     * one from current native room info.
     */
    public void releaseRoomInfo() {
        if (chatRoomInfo != null) {
            chatRoomInfo.unregisterObserver();
            chatRoomInfo = null;
        }
    }

    /**
     * Built once from the native room information and reused until releaseRoomInfo is called.
     */
    public ChatRoomViewModel getRoomInfo() {
        if (chatRoomInfo == null) {
            PersistentChatRoomInformation pchatRoomInfo = conversation.getPersistentChatRoomInfo();
            chatRoomInfo = new ChatRoomViewModel(pchatRoomInfo);
        }
        return chatRoomInfo;
    }

    public ChatRoomAccessType getRoomAccessType() {
        PersistentChatRoomInformation persistentChatRoomInformation = conversation.getPersistentChatRoomInfo();
        if (persistentChatRoomInformation != null) {
            return persistentChatRoomInformation.getAccessType();
        } else {
            return null;
        }
    }

    /**
     * Returns an empty string when there is no room information or when the access type is neither
     * members-only nor open.
     */
    public String getRoomAccessTypeText() {
        String roomAccessType = "";
        ChatRoomAccessType accessType = getRoomAccessType();
        if (accessType == ChatRoomAccessType.MembersOnlyRoom) {
            roomAccessType = context.getString(R.string.pchat_room_access_type_private);
        } else if (accessType == ChatRoomAccessType.OpenRoom) {
            roomAccessType = context.getString(R.string.pchat_room_access_type_public);
        }
        return roomAccessType;
    }

    public void requestRoomInfo() {
        Logger.debug(PERSISTENT_CHAT, this, "requestPersistentChatRoomInfo", "request persistent chat room info:" + conversation.getUri());
        conversation.RequestPersistentChatRoomInfo();
    }
}
