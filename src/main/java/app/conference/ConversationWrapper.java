/*
 * Wraps one native Conversation and relays its change callbacks to app listeners through
 * ConversationNotifier. ConversationManager calls register to attach two observers, one on the
 * conversation and one on its capabilities, and release to detach them and drop all listeners. Of
 * the conversation callbacks, only capability, escalation-invite and local-media changes are
 * forwarded; the rest are only logged. Getters read bridge and web conferencing state live from
 * the conversation's capabilities each time.
 */
package app.conference;

import android.database.Observable;

import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.conversationservicemodule.BridgeConferencingState;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationInvite;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.jcf.conversationservicemodule.Conversation;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationCapabilitiesObserver;
import com.cisco.jabber.jcf.conversationservicemodule.ConversationObserver;
import com.cisco.jabber.jcf.conversationservicemodule.WebExConferencingState;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around the JCF Conversation object that provisions notifications of changes to
 * the Conversation and its capabilities
 * @see Conversation
 */
public class ConversationWrapper {
    /**
     * Id, name, multi-party, participant and sub-conversation callbacks only log; listeners hear
     * of capability, escalation-invite and local-media changes only.
     */
    private final ConversationObserver conversationObserver = new ConversationObserver() {
        @Override
        public void OnCapabilitiesChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnCapabilitiesChanged", null);
            notifier.notifyCapabilitiesChanged();
        }

        @Override
        public void OnConversationIdChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnConversationIdChanged", null);
        }

        @Override
        public void OnConversationNameChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnConversationNameChanged", null);
        }

        @Override
        public void OnEscalationInviteChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnEscalationInviteChanged", null);
            notifier.notifyEscalationInviteChanged();
        }

        @Override
        public void OnLocalMediaStateChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnLocalMediaStateChanged", null);
            notifier.notifyLocalMediaStateChanged();
        }

        @Override
        public void OnMultiPartyChanged() {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnMultiPartyChanged", null);
        }

        @Override
        public void OnParticipantsChanged(ContactVector addedParticipants, ContactVector removedParticipants) {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnParticipantsChanged", null);
        }

        @Override
        public void OnSubConversationsChanged(StringVector addedSubConversations, StringVector removedSubConversations) {
            Logger.debug(LoggerModule.CONVERSATION, this, "OnSubConversationsChanged", null);
        }
    };
    /**
     * Created in the field initialiser, so it exists before either observer can fire.
     */
    private final ConversationNotifier notifier = new ConversationNotifier();
    /**
     * Separate observer on the capabilities object; it turns bridge and web conferencing state
     * changes into listener callbacks.
     */
    private final ConversationCapabilitiesObserver capabilitiesObserver = new ConversationCapabilitiesObserver() {
        @Override
        public void OnBridgeConferencingChanged() {
            notifier.notifyBridgeConferencingChanged();
        }

        @Override
        public void OnWebExConferencingChanged() {
            notifier.notifyWebExConferencingChanged();
        }
    };
    private final Conversation conversation;

    /**
     * Package-private and passive; observers are attached only when ConversationManager calls
     * register.
     */
    ConversationWrapper(final Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Drops listeners first, so nothing reaches them while the native observers are detached. The
     * capabilities are fetched again here, so release removes from whatever object getCapabilities
     * returns at that moment.
     */
    void release() {
        notifier.unregisterAll();
        conversation.removeObserver(conversationObserver);
        conversation.getCapabilities().removeObserver(capabilitiesObserver);
    }

    /**
     * Attempts to escalate this conversation to a conference
     *
     * @param type the escalation type
     */
    public void escalateToConference(ConferenceEscalationType type) {
        // Fire-and-forget; the outcome shows up later through the escalation-invite or capability
        // callbacks.
        conversation.EscalateToConference(type);
    }

    /**
     * Whether the user can start a bridge conference
     *
     * @return bridge conference state
     * @see Conversation#getCapabilities()
     */
    public BridgeConferencingState getBridgeConferencing2() {
        return conversation.getCapabilities().getBridgeConferencing();
    }

    /**
     * Gets the most recent escalation invitation
     *
     * @return escalation invitation
     * @see Conversation#getEscalationInvite()
     */
    public ConferenceEscalationInvite getEscalationInvite() {
        return conversation.getEscalationInvite();
    }

    /**
     * Whether the user can schedule and create a conference
     *
     * @return web conference state
     * @see Conversation#getCapabilities()
     */
    public WebExConferencingState getWebExConferencing2() {
        return conversation.getCapabilities().getWebExConferencing();
    }

    /**
     * Must be paired with release, or the native objects keep references to these observers.
     */
    void register() {
        conversation.addObserver(conversationObserver);
        conversation.getCapabilities().addObserver(capabilitiesObserver);
    }

    /**
     * True only when the web conferencing state is exactly CreateConference; the state is read
     * twice, once for the log line and once for the result.
     */
    public boolean isMeetNowEnabled() {
        Logger.info(LoggerModule.CONVERSATION, this, "isMeetNowEnabled",
                "meet now status: %s", getWebExConferencing2().toString());
        return getWebExConferencing2() == WebExConferencingState.CreateConference;
    }

    /**
     * Same pattern for bridge state: true only for CreateConference.
     */
    public boolean isStartConferenceEnabled() {
        Logger.info(LoggerModule.CONVERSATION, this, "isStartConferenceEnabled",
                "start bridge conference status: %s",
                getBridgeConferencing2().toString() );
        return getBridgeConferencing2() == BridgeConferencingState.CreateConference;
    }

    /**
     * The guard makes a duplicate add a no-op, since Observable.registerObserver throws
     * IllegalStateException for an observer already registered.
     */
    public void addListener(ConversationNotifier.ConversationListener listener) {
        if (!notifier.hasListener(listener)) {
            notifier.registerObserver(listener);
        }
    }

    /**
     * The guard makes removing an unknown listener a no-op, since unregisterObserver throws for an
     * observer that is not registered.
     */
    public void removeListener(ConversationNotifier.ConversationListener listener) {
        if (notifier.hasListener(listener)) {
            notifier.unregisterObserver(listener);
        }
    }

    public static class ConversationNotifier extends Observable<ConversationNotifier.ConversationListener> {
        public interface ConversationListener {
            void onEscalationInviteChanged();

            void onWebExConferencingChanged();

            void onCapabilitiesChanged();

            void onBridgeConferencingChanged();

            void onLocalMediaStateChanged();
        }

        /**
         * Membership uses List.contains, so it compares with the listener's equals.
         */
        private boolean hasListener(ConversationListener listener) {
            return mObservers.contains(listener);
        }

        /**
         * Copying under the base class lock lets listeners remove themselves mid-broadcast and
         * keeps callbacks outside the lock.
         */
        private List<ConversationListener> snapshotObservers() {
            synchronized (mObservers) {
                return new ArrayList<>(mObservers);
            }
        }

        private void notifyBridgeConferencingChanged() {
            for (ConversationListener observer : snapshotObservers()) {
                observer.onBridgeConferencingChanged();
            }
        }

        private void notifyCapabilitiesChanged() {
            for (ConversationListener observer : snapshotObservers()) {
                observer.onCapabilitiesChanged();
            }
        }

        private void notifyEscalationInviteChanged() {
            for (ConversationListener observer : snapshotObservers()) {
                observer.onEscalationInviteChanged();
            }
        }

        private void notifyLocalMediaStateChanged() {
            for (ConversationListener observer : snapshotObservers()) {
                observer.onLocalMediaStateChanged();
            }
        }

        private void notifyWebExConferencingChanged() {
            for (ConversationListener observer : snapshotObservers()) {
                observer.onWebExConferencingChanged();
            }
        }
    }
}
