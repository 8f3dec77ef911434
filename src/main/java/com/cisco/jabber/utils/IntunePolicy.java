/*
 * Singleton wrapper over the Intune MAM SDK that exposes the current thread identity, the primary
 * user name, a fixed policy file name, and whether saving to the local location is allowed.
 */
package com.cisco.jabber.utils;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.SaveLocation;

public final class IntunePolicy {
    public static final IntunePolicy instance = new IntunePolicy();

    private IntunePolicy() {
    }

    public final String getIdentity() {
        return MAMPolicyManager.getCurrentThreadIdentity();
    }

    public final String getPolicyFileName() {
        return "jabber-intune-policy.txt";
    }

    public final String getPrimaryUserName() {
        MAMUserInfo userInfo = MAMComponents.get(MAMUserInfo.class);
        String primaryUser = userInfo != null ? userInfo.getPrimaryUser() : null;
        // Yields an empty string, never null, when no MAMUserInfo component exists or it has no
        // primary user.
        return primaryUser != null ? primaryUser : "";
    }

    public final boolean canSaveLocally() {
        return MAMPolicyManager.getPolicy().getIsSaveToLocationAllowed(SaveLocation.LOCAL, null);
    }

    public final boolean canSaveToLocation() {
        return MAMPolicyManager.getPolicy().getIsSaveToLocationAllowed(SaveLocation.LOCAL, null);
    }
}
