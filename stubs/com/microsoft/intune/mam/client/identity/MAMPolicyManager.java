// Stand-in for the app-protection SDK's policy manager on an unmanaged device: the policy allows everything.
package com.microsoft.intune.mam.client.identity;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMPolicyManager {
    private static final AppPolicy policy = new AppPolicy();

    private MAMPolicyManager() {
    }

    public static AppPolicy getPolicy() {
        return policy;
    }

    /** No account manages this device, so no thread has an identity. */
    public static String getCurrentThreadIdentity() {
        return null;
    }
}
