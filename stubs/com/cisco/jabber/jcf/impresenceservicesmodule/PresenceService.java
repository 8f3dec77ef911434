// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactPresenceUpdatedCallback;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The presence service: keeps the presence the user chose (option, idle, rich status) and publishes it on the
 * client user's contact; delivers the presence of other contacts that ContactServerSide hands in to the observers
 * of their Presence and, for watched contacts and those of the contact list, to the presence-updated callbacks;
 * answers subscription requests as the request action says. Everything runs synchronously on the calling thread.
 * SFHelper makes the one instance.
 */
public class PresenceService {
    private final List<PresenceServiceObserver> observers = new ArrayList<>();
    private final List<ContactPresenceUpdatedCallback> presenceCallbacks = new ArrayList<>();
    private final List<PresenceSubscriptionRequestCallback> subscriptionCallbacks = new ArrayList<>();
    private final Set<Contact> watched = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Contact> updatedInBackground = new LinkedHashSet<>();
    private final Set<Contact> pendingRequests = new LinkedHashSet<>();
    private final EnumSet<RichPresenceStatus> richStatuses = EnumSet.noneOf(RichPresenceStatus.class);
    private final List<PresenceOption> options = new ArrayList<>();
    private PresenceOption currentOption;
    private PrivacyList privacyList = new PrivacyList(new ArrayList<>());
    private PresenceRequestAction requestAction = PresenceRequestAction.PromptAll;
    private boolean backgroundMode;
    private boolean idle;
    private long autoAwayTimer;
    private boolean autoAwayTimerEnabled;

    public PresenceService() {
        for (PresenceState state : new PresenceState[]{PresenceState.Available, PresenceState.Away, PresenceState.DoNotDisturb}) {
            options.add(new PresenceOption(state, "", false));
        }
        currentOption = options.get(0);
    }

    // ---- observers and callbacks ----

    public void addObserver(PresenceServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PresenceServiceObserver observer) {
        observers.remove(observer);
    }

    private List<PresenceServiceObserver> observers() {
        return new ArrayList<>(observers);
    }

    public void RegisterContactPresenceUpdatedCallback(ContactPresenceUpdatedCallback callback) {
        if (callback != null && !presenceCallbacks.contains(callback)) {
            presenceCallbacks.add(callback);
        }
    }

    public void RegisterPresenceSubscriptionRequestCallback(PresenceSubscriptionRequestCallback callback) {
        if (callback != null && !subscriptionCallbacks.contains(callback)) {
            subscriptionCallbacks.add(callback);
        }
    }

    // ---- watching ----

    public void StartWatching(Contact contact, boolean watchAvatar) {
        if (contact != null) {
            watched.add(contact);
        }
    }

    public void StopWatching(Contact contact, boolean clearAvatar) {
        watched.remove(contact);
        updatedInBackground.remove(contact);
    }

    /** In background mode updates of watched contacts wait; leaving it delivers one update per waiting contact. */
    public void SetBackgroundMode(boolean background) {
        backgroundMode = background;
        if (!background) {
            List<Contact> waiting = new ArrayList<>(updatedInBackground);
            updatedInBackground.clear();
            for (Contact contact : waiting) {
                deliver(contact);
            }
        }
    }

    /** Updates reach the callbacks for watched contacts and for the contacts of the user's contact list. */
    private void presenceUpdated(Contact contact) {
        if (!watched.contains(contact) && !contact.IsInContactList()) {
            return;
        }
        if (backgroundMode) {
            updatedInBackground.add(contact);
        } else {
            deliver(contact);
        }
    }

    private void deliver(Contact contact) {
        for (ContactPresenceUpdatedCallback callback : new ArrayList<>(presenceCallbacks)) {
            callback.OnContactPresenceUpdated(contact);
        }
    }

    // ---- the user's own presence ----

    public PresenceOptionVector getPresenceOptions() {
        PresenceOptionVector vector = new PresenceOptionVector();
        for (PresenceOption option : options) {
            vector.add(option);
        }
        return vector;
    }

    public PresenceOption getCurrentPresenceOption() {
        return currentOption;
    }

    /** Makes the option (one of getPresenceOptions()) the user's presence and publishes it. */
    public void SetCurrentPresenceOption(PresenceOption option) {
        if (option == null || !options.contains(option) || option == currentOption) {
            return;
        }
        currentOption = option;
        for (PresenceServiceObserver observer : observers()) {
            observer.OnCurrentPresenceOptionChanged();
        }
        publishSelf();
    }

    /** Adds an option with the user's own message (or returns the one that has that state and message). */
    public PresenceOption AddCustomPresenceOption(PresenceState state, String customMessage) {
        String message = customMessage == null ? "" : customMessage;
        for (PresenceOption option : options) {
            if (option.getPresence().getState() == state && option.getPresence().getCustomMessage().equals(message)) {
                return option;
            }
        }
        PresenceOption option = new PresenceOption(state, message, true);
        options.add(option);
        PresenceOptionVector added = new PresenceOptionVector();
        added.add(option);
        for (PresenceServiceObserver observer : observers()) {
            observer.OnPresenceOptionsChanged(added, new PresenceOptionVector());
        }
        return option;
    }

    /** Idle makes an available user away until SetIdle(false). */
    public void SetIdle(boolean idle) {
        if (this.idle != idle) {
            this.idle = idle;
            publishSelf();
        }
    }

    /** A call or a meeting shows an available user as busy while the status is on. */
    public void UpdateRichPresenceStatus(RichPresenceStatus status, boolean on) {
        boolean changed = on ? richStatuses.add(status) : richStatuses.remove(status);
        if (changed) {
            publishSelf();
        }
    }

    public void setAutoAwayTimer(long millis) {
        if (autoAwayTimer != millis) {
            autoAwayTimer = millis;
            for (PresenceServiceObserver observer : observers()) {
                observer.OnAutoAwayTimerChanged();
            }
        }
    }

    public void setEnableAutoAwayTimer(boolean enable) {
        if (autoAwayTimerEnabled != enable) {
            autoAwayTimerEnabled = enable;
            for (PresenceServiceObserver observer : observers()) {
                observer.OnEnableAutoAwayTimerChanged();
            }
        }
    }

    private PresenceState selfState() {
        PresenceState chosen = currentOption.getPresence().getState();
        if (chosen == PresenceState.Available) {
            if (!richStatuses.isEmpty()) {
                return PresenceState.Busy;
            }
            if (idle) {
                return PresenceState.Away;
            }
        }
        return chosen;
    }

    /** Writes the user's effective presence on the client user's contact; its watchers hear of a change. */
    public void publishSelf() {
        Contact self = SFHelper.getContactService().getClientUser();
        if (self == null) {
            return;
        }
        Presence presence = self.getPresence();
        if (presence.update(selfState(), currentOption.getPresence().getCustomMessage(), presence.getOutOfOfficeString())) {
            presenceUpdated(self);
        }
    }

    // ---- presence of others (from the server side) ----

    /** The server reports the presence of another contact (ContactServerSide.setPresence). */
    public void applyPresence(Contact contact, PresenceState state, String customMessage, String outOfOffice) {
        if (contact != null && contact.getPresence().update(state, customMessage, outOfOffice)) {
            presenceUpdated(contact);
        }
    }

    // ---- subscription requests and the privacy list ----

    public void SetPresenceRequestAction(PresenceRequestAction action) {
        if (action != null) {
            requestAction = action;
        }
    }

    private static String domainOf(String uri) {
        int at = uri == null ? -1 : uri.lastIndexOf('@');
        return at < 0 ? "" : uri.substring(at + 1).toLowerCase(Locale.ROOT);
    }

    /** The server passes on a contact's request to see the user's presence (ContactServerSide.subscriptionRequest). */
    public void receiveSubscriptionRequest(Contact contact) {
        if (contact == null) {
            return;
        }
        Contact self = SFHelper.getContactService().getClientUser();
        boolean internal = self != null && !domainOf(contact.getUri()).isEmpty()
                && domainOf(contact.getUri()).equals(domainOf(self.getUri()));
        if (requestAction == PresenceRequestAction.AutoAcceptAll
                || (requestAction == PresenceRequestAction.AutoAcceptInternal && internal)) {
            answerSubscriptionRequest(contact, true);
        } else if (requestAction == PresenceRequestAction.DenyAll) {
            answerSubscriptionRequest(contact, false);
        } else {
            pendingRequests.add(contact);
            for (PresenceSubscriptionRequestCallback callback : new ArrayList<>(subscriptionCallbacks)) {
                callback.OnPresenceSubscriptionRequest(contact);
            }
        }
    }

    /** The answer to a request (Contact.AllowSubscriptionRequest / DenySubscriptionRequest). */
    public void answerSubscriptionRequest(Contact contact, boolean allow) {
        pendingRequests.remove(contact);
    }

    public PrivacyList getPrivacyList() {
        return privacyList;
    }

    /** The server's privacy list changed (ContactServerSide.setBlockedUris). */
    public void applyPrivacyList(List<String> blockedUris) {
        privacyList = new PrivacyList(blockedUris);
        for (PresenceServiceObserver observer : observers()) {
            observer.OnPrivacyListChanged();
        }
    }

    /** Back to the state of a new service, keeping the registered observers and callbacks (ContactServerSide.reset). */
    public void reset() {
        watched.clear();
        updatedInBackground.clear();
        pendingRequests.clear();
        richStatuses.clear();
        options.subList(3, options.size()).clear();
        currentOption = options.get(0);
        privacyList = new PrivacyList(new ArrayList<>());
        requestAction = PresenceRequestAction.PromptAll;
        backgroundMode = false;
        idle = false;
        autoAwayTimer = 0;
        autoAwayTimerEnabled = false;
    }
}
