/*
 * Tracks incoming presence subscription requests as a list of contact URIs and fans events out to
 * registered listeners. After registerRequestCallback, each new URI is added once, and listeners
 * get onSubscriptionRequested followed by onPendingCountChanged. allowRequest and denyRequest act
 * on the contact, drop its URI, and report onRequestResolved and the new count. init subscribes to
 * primary-service sign-in and sign-out. Sign-in pushes the configured request action to the
 * presence service. Sign-out clears the pending list without notifying listeners. init must run
 * before sign-in, since applyRequestAction reads the delegates it fetches.
 */
package app.presence2;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceRequestAction;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceSubscriptionRequestCallback;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionRequestDelegate implements LifeCycleManager.PrimaryServiceListener {

    private final PresenceService presenceService;
    private final JcfServiceManager serviceManager;
    private final List<SubscriptionRequestListener> listeners = new ArrayList<>();
    private PresenceSubscriptionRequestCallback subscriptionCallback;
    /**
     * Created lazily; null means nothing has arrived yet and the count is 0.
     */
    private List<String> pendingRequests;
    private ContactConfigDelegate requestPolicy;// -- presence subscription requests
    private SettingsDelegate privacySettings;
    private LifeCycleManager lifecycleManager;

    public SubscriptionRequestDelegate(JcfServiceManager serviceManager, PresenceService presenceService) {
        this.presenceService = presenceService;
        this.serviceManager = serviceManager;
    }

    /**
     * Listeners are not told about this clearing.
     */
    private void clearPendingRequests() {
        if (pendingRequests != null) {
            pendingRequests.clear();
        }
    }

    private void notifyPendingCount(int count) {
        for (SubscriptionRequestListener listener : listeners) {
            listener.onPendingCountChanged(count);
        }
    }

    /**
     * Relies on pendingRequests already existing, created either by an arriving request or by
     * getPendingRequests.
     */
    private void removeRequest(Contact contact) {
        pendingRequests.remove(contact.getUri());
        for (SubscriptionRequestListener listener : listeners) {
            listener.onRequestResolved(contact);
        }
        // Notify the pending count
        notifyPendingCount(getPendingCount());
    }

    /**
     * With a WebEx server, the action is set only if one is configured; otherwise a missing action
     * falls back to AutoAcceptAll.
     */
    private void applyRequestAction() {
        if (privacySettings.isWebExServer()) {
            final PresenceRequestAction action = requestPolicy.getPresenceRequestAction();
            if (null != action) {
                presenceService.SetPresenceRequestAction(action);
            }
        } else {
            final PresenceRequestAction action = requestPolicy.getPresenceRequestAction();
            if (null != action) {
                presenceService.SetPresenceRequestAction(action);
            } else {
                presenceService.SetPresenceRequestAction(PresenceRequestAction.AutoAcceptAll);
            }
        }
    }

    public void allowRequest(Contact contact) {
        contact.AllowSubscriptionRequest();
        removeRequest(contact);
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        clearPendingRequests();
    }

    public void denyRequest(Contact contact) {
        contact.DenySubscriptionRequest();
        removeRequest(contact);
    }

    /**
     * Returns the live list, not a copy, so callers' changes alter getPendingCount; the list is
     * created on first call.
     */
    public List<String> getPendingRequests() {
        if (pendingRequests == null) {
            pendingRequests = new ArrayList<>();
        }
        return pendingRequests;
    }

    public int getPendingCount() {
        return null == pendingRequests ? 0 : pendingRequests.size();
    }

    public void registerRequestCallback() {
        subscriptionCallback = new PresenceSubscriptionRequestCallback() {
            @Override
            public void OnPresenceSubscriptionRequest(Contact contact) {
                if (pendingRequests == null) {
                    pendingRequests = new ArrayList<>();
                }

                // Requests are deduplicated by URI; a repeated request for a pending URI triggers
                // no listener calls.
                if (!pendingRequests.contains(contact.getUri())) {
                    pendingRequests.add(contact.getUri());

                    for (SubscriptionRequestListener listener : listeners) {
                        listener.onSubscriptionRequested(contact);
                    }

                    // Notify pending count
                    notifyPendingCount(getPendingCount());
                }
            }
        };

        presenceService.RegisterPresenceSubscriptionRequestCallback(subscriptionCallback);
    }

    public void init() {
        privacySettings = serviceManager.getConfigManager().getSettingsDelegate();
        requestPolicy = serviceManager.getConfigManager().getContactConfigDelegate();
        lifecycleManager = serviceManager.getSystemServiceManager().getLifeCycleManager();
        lifecycleManager.addPrimaryServiceListener(this);
    }

    /**
     * No duplicate check: a listener added twice receives every event twice.
     */
    public void addListener(SubscriptionRequestListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SubscriptionRequestListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        applyRequestAction();
    }
}
