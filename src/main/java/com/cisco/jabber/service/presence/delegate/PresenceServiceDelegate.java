/*
 * Thin layer over the framework PresenceService. Most methods pass straight through, and observers
 * added here are registered directly on the service. Callers build it with the service, call init
 * with a Context, and then drive sign-in and sign-out; sign-in publishes the user's own presence,
 * while sign-out only logs.
 */
package com.cisco.jabber.service.presence.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.global.WStringVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceServiceObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.PrivacyList;
import com.cisco.jabber.jcf.impresenceservicesmodule.RichPresenceStatus;
import com.cisco.jabber.utils.Logger;

/**
 * The app's side of the user's own presence: what it publishes while signed in, the rich statuses
 * such as being in a meeting, whether presence updates flow while the app is in the background,
 * and who the user has blocked.
 */
public class PresenceServiceDelegate {

    /**
     * Whether the server lets the app show that the user is on a mobile device.
     */
    public enum LocationMobileOption {
        NON_DEFINED,
        TRUE,
        FALSE
    }

    private final PresenceService presenceService;
    /**
     * Set by init, and null until init runs.
     */
    private Context context;

    public PresenceServiceDelegate(PresenceService presenceService) {
        this.presenceService = presenceService;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void handleSignIn() {
        Logger.info(Logger.LoggerModule.PRESENCE, this, "handleSignIn", null);
        // Publishing happens only here; handleSignOut sends nothing to the service.
        presenceService.publishSelf();
    }

    public void handleSignOut() {
        Logger.info(Logger.LoggerModule.PRESENCE, this, "handleSignOut", null);
    }

    public void addObserver(PresenceServiceObserver observer) {
        presenceService.addObserver(observer);
    }

    public void removeObserver(PresenceServiceObserver observer) {
        presenceService.removeObserver(observer);
    }

    public void startWatching(Contact contact, boolean watchAvatar) {
        presenceService.StartWatching(contact, watchAvatar);
    }

    public void stopWatching(Contact contact, boolean clearAvatar) {
        presenceService.StopWatching(contact, clearAvatar);
    }

    /** Turns a rich status, such as being in a meeting, on or off. */
    public void updateRichPresenceStatus(RichPresenceStatus status, boolean on) {
        presenceService.UpdateRichPresenceStatus(status, on);
    }

    /**
     * While updates are off (the app is in the background), the presence of watched contacts is
     * held back and delivered once they are on again.
     */
    public void switchPresenceUpdates(boolean enabled) {
        // The framework flag is the inverse of "updates enabled": enabled=true turns background
        // mode off, and enabled=false turns it on.
        presenceService.SetBackgroundMode(!enabled);
    }

    public void setPresenceUpdate(boolean enabled) {
        switchPresenceUpdates(enabled);
    }

    /** The contact is on the user's block list. */
    public boolean isBlocked(Contact contact) {
        // A contact with no URI can't be matched against the list, so it counts as not blocked.
        if (contact == null || TextUtils.isEmpty(contact.getUri())) {
            return false;
        }
        // With no privacy list, nobody counts as blocked.
        PrivacyList privacyList = presenceService.getPrivacyList();
        if (privacyList == null) {
            return false;
        }
        WStringVector blocked = privacyList.getBlocked();
        // Linear scan in which URIs compare case-insensitively, so "A@x" matches "a@x".
        for (int i = 0; i < blocked.size(); i++) {
            if (contact.getUri().equalsIgnoreCase(blocked.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** A blocked contact is shown without a name. */
    public boolean isAnonymous(Contact contact) {
        // Gives the same answer as isBlocked, including false for a null contact or one without a
        // URI.
        return isBlocked(contact);
    }
}
