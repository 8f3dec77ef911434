/*
 * Drives the user's own OnCall rich presence from two call sources, and passes contact presence
 * and block events on to registered listeners. Cellular call-state changes arrive through
 * onStateChanged and conversation-count changes through onConversationsChanged. Both feed a shared
 * onCall flag and onCallCount counter: OnCall is published when a call starts and cleared only
 * when the counter returns to zero. onSignIn attaches this object to both sources and onSignOut
 * detaches it. Contact listeners hear of presence changes only after registerPresenceCallback has
 * run, while startWatching, stopWatching and the background-mode methods pass through to the
 * presence service.
 */
package app.presence2;

import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactPresenceUpdatedCallback;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.RichPresenceStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.utils.Logger;

import app.startup.ToastHelper;
import app.telephony2.TelephonyServiceListener;
import app.compat.AudioRouteState;
import app.presence2.PresenceListener;

import java.util.ArrayList;
import java.util.List;

public class PresenceDelegate implements TelephonyServiceListener, CallStateListener.CallStateObserver {
    private final PresenceService presenceService;
    private ContactPresenceUpdatedCallback presenceCallback;
    /**
     * Last value recorded as "updates allowed"; the service was sent its inverse as background
     * mode, and switchPresenceUpdates compares against it to skip calls that would change nothing.
     */
    private boolean allowUpdates = true;
    /**
     * Conversation count seen at the last zero/non-zero crossing; only whether it is zero is ever
     * tested.
     */
    private int lastConversationCount = 0;
    /**
     * onCall mirrors whether OnCall was last published as true; onCallCount is shared by the
     * cellular and conversation paths, and OnCall is cleared only when it falls back to 0.
     */
    private boolean onCall = false;
    private int onCallCount = 0;

    private final List<ContactPresenceCallback> contactListeners = new ArrayList<ContactPresenceCallback>();
    private final List<PresenceListener> presenceListeners = new ArrayList<PresenceListener>();


    public PresenceDelegate(PresenceService presenceService) {
        this.presenceService = presenceService;
    }

    /**
     * Listeners run in registration order; a listener must not add or remove contact listeners
     * during this loop, or the ArrayList iterator throws, and an exception from one listener skips
     * the rest.
     */
    private void notifyOnContactPresenceChanged(final Contact contact) {
        Logger.debug(Logger.LoggerModule.IM, this, "PresenceUpdateDelegate::notifyOnContactPresenceChanged", contact.getDisplayName());

        for (final ContactPresenceCallback item : this.contactListeners) {
            item.onContactPresenceChanged(contact);
        }
    }

    /**
     * Entry point for service presence callbacks: a null contact is ignored, and any exception
     * from logging or listeners is caught here so it does not propagate back into the service.
     */
    private void onPresenceChanged(Contact contact) {
        if (null == contact)
            return;

        try {
            // For the purpose of debugging own presence. Log current ClientUser's IM state.
            if (ContactUtils.isHidden(contact)) {
                Logger.debug(Logger.LoggerModule.IM, this, "onPresenceChanged", "contact = ClientUser" + ",presence:" + contact.getPresence().getState() + ",IMState:" + contact.getPresence().getInstantMessagingState());
            }

            notifyOnContactPresenceChanged(contact);
        } catch (Exception ex) {
            // The stack is joined one frame per line so the whole trace lands in a single log
            // entry, then a short toast asks the user to report the problem.
            StringBuilder strings = new StringBuilder();
            StackTraceElement[] stacks = ex.getStackTrace();
            for (StackTraceElement item : stacks) {
                strings.append(item.toString()).append("\n");
            }

            Logger.error(Logger.LoggerModule.IM, this, "onPresenceChanged", "Exception occurred: %s ", strings.toString());
            ex.printStackTrace();

            ToastHelper.makeToastFromText(JabberApplication.getApplication(),
                    "Exception has occurred, please send PRT!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles cellular call state and does nothing while presence is disabled, leaving the counts
     * untouched. Entering a call publishes OnCall and counts it only when onCall was false, so
     * repeated OFFHOOK events do not raise onCallCount; leaving a call decrements the count and
     * clears OnCall at zero.
     */
    private void performGSMOnCall() {
        if (!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled())
            return;

        if (CallStateListener.isInCall()) {
            if (!this.onCall) {
                Logger.debug(Logger.LoggerModule.CONTACT, this, "performGSMOnCall", "onCall = true");

                this.onCall = true;
                this.presenceService.UpdateRichPresenceStatus(RichPresenceStatus.OnCall, true);
                ++this.onCallCount;
            }
        } else {
            if (this.onCallCount > 0) {
                --this.onCallCount;
            }

            if (this.onCallCount == 0) {
                Logger.debug(Logger.LoggerModule.CONTACT, this, "performGSMOnCall", "onCall = false");

                this.onCall = false;
                this.presenceService.UpdateRichPresenceStatus(RichPresenceStatus.OnCall, false);
            }
        }
    }

    /**
     * Called only from onConversationsChanged on zero/non-zero crossings. Unlike the cellular
     * path, it increments onCallCount whenever conversations exist, even if OnCall is already set.
     * Example: a cellular call sets OnCall with count 1; a conversation then starting raises it to
     * 2 without republishing; the cellular call ending drops it to 1 and OnCall stays; the
     * conversation ending drops it to 0 and OnCall is cleared.
     */
    private void performJabberOnCall() {
        if (!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled())
            return;

        int conversationCount = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationCount();
        if (conversationCount > 0) {
            if (!this.onCall) {
                Logger.debug(Logger.LoggerModule.CONTACT, this, "perfromJabberOnCall", "onCall = true");

                this.onCall = true;
                this.presenceService.UpdateRichPresenceStatus(RichPresenceStatus.OnCall, true);
            }

            ++this.onCallCount;
        } else {
            if (this.onCallCount > 0) {
                --this.onCallCount;
            }

            if (this.onCallCount == 0) {
                Logger.debug(Logger.LoggerModule.CONTACT, this, "perfromJabberOnCall", "onCall = false");

                this.onCall = false;
                this.presenceService.UpdateRichPresenceStatus(RichPresenceStatus.OnCall, false);
            }
        }
    }

    /**
     * Ignored; call counting relies only on onConversationsChanged.
     */
    @Override
    public void onConversationListChanged(TelephonyConversationVector conversationVector, TelephonyConversationVector conversationVector1) {
        // do nothing here
    }

    @Override
    public void onConversationsChanged(TelephonyConversationVector telephonyConversationVector, TelephonyConversationVector telephonyConversationVector1) {
        // The count comes from the telephony controller, not from the vectors passed in.
        int conversationCount = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationCount();
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onAllConversationChanged", "allConversationCount=%s, lastConversation=%s", conversationCount, this.lastConversationCount);

        // Only crossings between zero and non-zero act, so going from 1 to 2 conversations leaves
        // onCallCount alone; lastConversationCount is updated only on these crossings.
        if ((lastConversationCount == 0 && conversationCount > 0) || (lastConversationCount > 0 && conversationCount == 0)) {
            performJabberOnCall();
            this.lastConversationCount = conversationCount;
        }

    }

    	/**
    	 * These telephony events have no effect on OnCall presence and are ignored.
    	 */
    	@Override
        public void onAuthenticationChanged(TelephonyAuthenticationStatus telephonyAuthenticationStatus) {}
        @Override
        public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus telephonyDeviceConnectionStatus) {}
        @Override
        public void onRegistrationChanged(boolean registered, String reason) {}
        @Override
        public void onCapabilitiesChanged(boolean audio, boolean video) {}
        @Override
        public void onConnectionFailed(TelephonyDeviceConnectionFailureReason telephonyDeviceConnectionFailureReason) {}

        @Override
        public void onLineCountChanged(int lineCount) {
            // do nothing here.

        }

            @Override
        public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode telephonyConversationRequestFailureReasonCode, String s) {}
        @Override
        public void onServiceReset() {}


        /**
         * Each call creates and registers a new callback and keeps only the newest in
         * presenceCallback; onPresenceChanged runs only through this callback.
         */
        public void registerPresenceCallback() {
            this.presenceCallback = new ContactPresenceUpdatedCallback() {
                @Override
                public void OnContactPresenceUpdated(final Contact contact) {
                    onPresenceChanged(contact);
                }
            };

            this.presenceService.RegisterContactPresenceUpdatedCallback(this.presenceCallback);
        }

        /**
         * Package-private; sends block-state changes to presence listeners, which are kept apart
         * from the contact listeners that receive presence changes.
         */
        void notifyContactBlockChanged(Contact contact) {
            Logger.debug(Logger.LoggerModule.IM, this, "PresenceUpdateDelegate::notifyContactBlockChanged", "Is contact blocked:" + contact.getBlocked());

            for (final PresenceListener item : this.presenceListeners) {
                item.onContactBlockChanged(contact);
            }
        }

        public void removePresenceListener(final PresenceListener listener) {
            this.presenceListeners.remove(listener);
        }

        /**
         * Duplicates are detected with equals, so a single removePresenceListener call undoes any
         * number of adds; addContactListener follows the same rule.
         */
        public void addPresenceListener(final PresenceListener listener) {
            if (!this.presenceListeners.contains(listener))
                this.presenceListeners.add(listener);
        }

        public void addContactListener(final ContactPresenceCallback listener) {
            if (!this.contactListeners.contains(listener))
                this.contactListeners.add(listener);
        }

        public void removeContactListener(final ContactPresenceCallback listener) {
            this.contactListeners.remove(listener);
        }

        /**
         * Both watch calls go straight to the service; this class keeps no record of which
         * contacts are watched.
         */
        public void startWatching(Contact contact, boolean watchAvatar) {
            this.presenceService.StartWatching(contact, watchAvatar);
        }

        public void stopWatching(Contact contact, boolean clearAvatar) {
            this.presenceService.StopWatching(contact, clearAvatar);
        }

        /**
         * Sends the inverse of on as the service's background mode and records on in allowUpdates,
         * but does nothing while AudioRouteState.isActive() is true. Unlike switchPresenceUpdates,
         * it calls the service even when the value is unchanged.
         */
        public void setBackgroundMode(final boolean on) {
            if (!AudioRouteState.isActive()) {
                this.presenceService.SetBackgroundMode(!on);
                this.allowUpdates = on;
            }
        }

        /**
         * While the audio route is active only enabling is honoured: allow=false returns early,
         * allow=true goes ahead. The service is called only when allow differs from allowUpdates,
         * so two calls with true in a row reach it at most once.
         */
        public void switchPresenceUpdates(final boolean allow) {
            if (!allow && AudioRouteState.isActive())
                return;

            Logger.debug(Logger.LoggerModule.IM, this, "switchPresenceUpdates", "allow update:" + this.allowUpdates + " set to:" + allow);

            if (this.allowUpdates != allow) {
                this.presenceService.SetBackgroundMode(!allow);
                this.allowUpdates = allow;
            }
        }

        public void onPresenceStart() {
        }

        /**
         * Until this runs, neither call source delivers events, so OnCall is never published.
         */
        public void onSignIn() {
            Logger.debug(Logger.LoggerModule.IM, PresenceDelegate.class, "onSignIn", null);

            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addListener(this);

            CallStateListener.getInstance().addListener(this);
        }

        /**
         * onCall and onCallCount are not reset, so a later sign-in resumes from their current
         * values.
         */
        public void onSignOut() {
            Logger.debug(Logger.LoggerModule.IM, PresenceDelegate.class, "onSignOut", null);

            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().removeListener(this);

            CallStateListener.getInstance().removeListener(this);
        }

        @Override
        public void onStateChanged(int state) {
            Logger.debug(Logger.LoggerModule.CONTACT, this, "onCallStatedChanged", "state=%s", state);

            // RINGING is ignored. OFFHOOK and IDLE both go to performGSMOnCall, which reads the
            // current call state itself instead of using this value.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_IDLE) {
                performGSMOnCall();

            }
        }
    }
