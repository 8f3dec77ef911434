/*
 * Tracks the conversations of the native conversation service and relays its bridge-settings
 * changes to app listeners. After construction, registerServiceObserver must be called; from then
 * on the service observer creates a registered ConversationWrapper for each added conversation,
 * keyed by id, and releases and drops it on removal. Capability, PIN and URI callbacks are fanned
 * out through CapabilitiesNotifier. Other methods read or write bridge settings directly on the
 * service, search conversations by participant URI, and start a bridge conference when either
 * bridge conferencing or the meeting feature set allows it.
 */
package app.conference;

import android.database.Observable;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.jcf.conversationservicemodule.Conversation;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationService;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationServiceObserver;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationVector;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Service component for the {@link ConversationService}
 */
public class ConversationManager {
    /**
     * Conversation id to wrapper. Only the service observer adds or removes entries, so it stays
     * empty until registerServiceObserver has run.
     */
    private final LongSparseArray<ConversationWrapper> conversationWrappers = new LongSparseArray<>();
    /**
     * Active only after registerServiceObserver adds it to the service. It turns each service
     * callback into wrapper bookkeeping or a CapabilitiesNotifier broadcast.
     */
    private final ConversationServiceObserver serviceObserver = new ConversationServiceObserver() {

        // A null vector is ignored. Each wrapper is registered before it is stored. A repeated id
        // overwrites the stored entry without releasing the earlier wrapper.
        private void addConversations(ConversationVector conversations) {
            if (conversations != null) {
                int numConversations = (int) conversations.size();
                for (int i = 0; i < numConversations; i++) {
                    Conversation conversation = conversations.get(i);
                    ConversationWrapper conversationWrapper = new ConversationWrapper(conversation);
                    conversationWrapper.register();
                    conversationWrappers.put(conversation.getConversationId(), conversationWrapper);
                }
            }
        }

        // Each removed conversation's wrapper is released before it is dropped. Ids that were
        // never stored are skipped.
        private void removeConversations(ConversationVector conversations) {
            if (conversations != null) {
                int numConversations = (int) conversations.size();
                for (int i = 0; i < numConversations; i++) {
                    long conversationId = conversations.get(i).getConversationId();
                    ConversationWrapper conversationWrapper = conversationWrappers.get(conversationId);
                    if (conversationWrapper != null) {
                        conversationWrapper.release();
                        conversationWrappers.remove(conversationId);
                    }
                }
            }
        }

        @Override
        public void OnCapabilitiesChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnCapabilitiesChanged", null);
            // The notifier only broadcasts; listeners read the new capability values back through
            // this manager's getters.
            capabilitiesNotifier.notifyCapabilitiesChanged();
        }

        @Override
        public void OnConversationsChanged(ConversationVector addedConversations, ConversationVector removedConversations) {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnConversationsChanged", null);
            // Additions run before removals, so a conversation listed in both vectors of one
            // callback ends up released and absent from the map.
            addConversations(addedConversations);
            removeConversations(removedConversations);
        }

        @Override
        public void OnUserBridgeGuestPINChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnUserBridgeGuestPINChanged", null);
            capabilitiesNotifier.notifyGuestPinChanged();
        }

        @Override
        public void OnUserBridgeHostPINChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnUserBridgeHostPINChanged", null);
            capabilitiesNotifier.notifyHostPinChanged();
        }

        @Override
        public void OnUserBridgeUriChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnUserBridgeUriChanged", null);
            capabilitiesNotifier.notifyUriChanged();
        }
    };
    /**
     * Shared by every observer callback above and handed out to UI listeners through
     * getCapabilitiesNotifier.
     */
    private final CapabilitiesNotifier capabilitiesNotifier = new CapabilitiesNotifier();
    private final ConversationService conversationService;

    /**
     * Package-private, and it does not observe the service until registerServiceObserver is
     * called.
     */
    ConversationManager(final ConversationService conversationService) {
        this.conversationService = conversationService;
    }

    /**
     * Initiates a conference with the given participants.
     *
     * @param participantIds list of conversation participant IDs
     * @param displayName    to be used to identify the conference
     * @param type           the conference escalation type
     */
    private void initiateConference(final List<String> participantIds, final String displayName,
                                   final ConferenceEscalationType type) {
        // Copies the URIs in order into the native vector the service expects; a null list throws
        // NullPointerException in the loop.
        final StringVector ids = new StringVector();
        for (String uri : participantIds) {
            ids.add(uri);
        }
        conversationService.InitiateConference(ids, displayName, type);
    }

    public ConversationVector getConversations() {
        return conversationService.getConversations();
    }

    /**
     * Returns false when the service reports no capabilities object, instead of failing.
     */
    public boolean isBridgeConferencingEnabledByUser() {
        if (conversationService.getCapabilities() != null) {
            return conversationService.getCapabilities().getBridgeConferencingEnabledByUser();
        }
        return false;
    }

    /**
     * Linear scan over every conversation and its participants; the first URI match wins and its
     * id is narrowed to int. Example: with conversation 7 holding URIs a and b, passing "b"
     * returns 7, and "c" returns -1. An empty list also returns -1.
     */
    public int findConversationIdByParticipant(String participantId) {
        ConversationVector conversations = getConversations();
        if (null == conversations || conversations.isEmpty()) {
            return -1;
        }

        long conversationCount = conversations.size();
        for (int ci = 0; ci < conversationCount; ++ci) {
            Conversation conversation = conversations.get(ci);
            ContactVector participants = conversation.getParticipants();
            if (null == participants || participants.isEmpty()) {
                continue;
            }
            for (int pi = 0; pi < participants.size(); ++pi) {
                Contact participant = participants.get(pi);
                if (null == participant) {
                    continue;
                }
                // TextUtils.equals treats two nulls as equal, so a null participantId matches a
                // participant whose URI is null.
                if (TextUtils.equals(participant.getUri(), participantId)) {
                    return (int) conversation.getConversationId();
                }
            }

        }
        return -1;
    }

    /**
     * Null when the id has not been announced through OnConversationsChanged or has already been
     * removed.
     */
    ConversationWrapper getConversationWrapper(long conversationId) {
        return conversationWrappers.get(conversationId);
    }

    public CapabilitiesNotifier getCapabilitiesNotifier() {
        return capabilitiesNotifier;
    }

    public String getUserBridgeGuestPin() {
        return conversationService.getUserBridgeGuestPIN();
    }

    public String getUserBridgeHostPin() {
        return conversationService.getUserBridgeHostPIN();
    }

    public String getUserBridgeUri() {
        return conversationService.getUserBridgeUri();
    }

    /**
     * Called once from ConversationServiceManager.initialize right after construction; until then
     * no wrappers or notifications exist.
     */
    void registerServiceObserver() {
        conversationService.addObserver(serviceObserver);
    }

    public boolean isBridgeConferencing() {
        if (conversationService.getCapabilities() != null) {
            return conversationService.getCapabilities().getBridgeConferencing();
        }
        return false;
    }

    public boolean isConferenceServiceAvailable() {
        // Reads the meeting feature set from the global JcfServiceManager singleton, not from the
        // conversation service.
        return JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().isStarted();
    }

    /**
     * Does nothing when the service has no capabilities object.
     */
    public void setBridgeConferencingEnabledByUser2(boolean enabled) {
        if (conversationService.getCapabilities() != null) {
            conversationService.getCapabilities().setBridgeConferencingEnabledByUser(enabled);
        }
    }

    public void setUserBridgeGuestPin(String pin) {
        conversationService.setUserBridgeGuestPIN(pin);
    }

    public void setUserBridgeHostPin(String pin) {
        conversationService.setUserBridgeHostPIN(pin);
    }

    public void setUserBridgeUri(String uri) {
        conversationService.setUserBridgeUri(uri);
    }

    public void startConferenceWithContacts(final List<String> contactUris, final String conferenceName) {
        // Aborts only when both checks fail. Example: bridge conferencing false but the meeting
        // service started still proceeds.
        if (!isBridgeConferencing() && !isConferenceServiceAvailable()) {
            Logger.debug(LoggerModule.CONVERSATION, this, "startConferenceWithContacts",
                    "start conference failed. service not available");
            return;
        }

        // The escalation type is always Bridge, whichever of the two checks let the call through.
        initiateConference(contactUris, conferenceName, ConferenceEscalationType.Bridge);
    }

    /**
     * Built on android.database.Observable, so listeners attach with registerObserver, which
     * rejects nulls and duplicates with an exception.
     */
    public static class CapabilitiesNotifier extends Observable<CapabilitiesNotifier.CapabilitiesListener> {
        public interface CapabilitiesListener {
            void onCapabilitiesChanged();

            void onHostPinChanged();

            void onGuestPinChanged();

            void onUriChanged();
        }

        /**
         * Copies the list under the lock the base class uses. Callbacks then run outside the lock,
         * and a listener may unregister while being notified without breaking the iteration.
         */
        private List<CapabilitiesListener> snapshotObservers() {
            synchronized (mObservers) {
                return new ArrayList<>(mObservers);
            }
        }

        /**
         * Private, so only the outer service observer can fire these broadcasts.
         */
        private void notifyCapabilitiesChanged() {
            for (CapabilitiesListener observer : snapshotObservers()) {
                observer.onCapabilitiesChanged();
            }
        }

        private void notifyHostPinChanged() {
            for (CapabilitiesListener observer : snapshotObservers()) {
                observer.onHostPinChanged();
            }
        }

        private void notifyGuestPinChanged() {
            for (CapabilitiesListener observer : snapshotObservers()) {
                observer.onGuestPinChanged();
            }
        }

        private void notifyUriChanged() {
            for (CapabilitiesListener observer : snapshotObservers()) {
                observer.onUriChanged();
            }
        }
    }
}
