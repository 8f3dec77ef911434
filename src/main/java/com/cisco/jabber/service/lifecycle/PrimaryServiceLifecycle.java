/*
 * Keeps the primary service's signed-in flag by registering itself with the LifeCycleManager it is
 * built with and setting a boolean in the two callbacks. Other listeners are passed straight
 * through to that manager, so this class keeps no list of its own. isPresenceManagedByServer
 * combines the flag with the DiscoveredPresenceServerType config value.
 */
package com.cisco.jabber.service.lifecycle;

import android.text.TextUtils;

import com.cisco.jabber.service.JcfServiceManager;

/**
 * Sign-in state of the primary service (the presence server the account signs in to). Listeners
 * hear when it signs in and out; while it is signed in with a discovered presence server, that
 * server manages the user's presence.
 */
public class PrimaryServiceLifecycle implements LifeCycleManager.PrimaryServiceListener {

    /** Told when the primary service signs in and out. */
    public interface PrimaryServiceListener extends LifeCycleManager.PrimaryServiceListener {
    }

    private final LifeCycleManager lifeCycleManager;
    /**
     * Not read from the manager at construction, so it stays false until the first sign-in
     * callback arrives.
     */
    private boolean signedIn;

    /**
     * Package-private. Registering here means the flag follows every primary service callback the
     * manager sends after construction.
     */
    PrimaryServiceLifecycle(LifeCycleManager lifeCycleManager) {
        this.lifeCycleManager = lifeCycleManager;
        lifeCycleManager.addPrimaryServiceListener(this);
    }

    /**
     * Listeners go straight to the LifeCycleManager; this class keeps no list, so adding and
     * removing follow that manager's rules.
     */
    public void addPrimaryServiceListener(PrimaryServiceListener listener) {
        lifeCycleManager.addPrimaryServiceListener(listener);
    }

    public void removePrimaryServiceListener(PrimaryServiceListener listener) {
        lifeCycleManager.removePrimaryServiceListener(listener);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isPresenceManagedByServer() {
        // Any non-empty config value counts, and a missing key gives the default "", hence false.
        // Example: signed in with the value set gives true; signed out gives false whatever the
        // config holds.
        return signedIn && !TextUtils.isEmpty(JcfServiceManager.getInstance().getConfigManager()
                .getConfig("DiscoveredPresenceServerType", ""));
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        signedIn = true;
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        signedIn = false;
    }
}
