// Stand-in for the app-protection SDK's policy/identity manager (decompiler name h_2) on an unmanaged device: the open policy and the current UI identity.
package com.microsoft.intune.mam.client.identity;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class h_2 {
    private static volatile String uiIdentity = "";

    private h_2() {
    }

    /**
     * The current policy (the same one MAMPolicyManager.getPolicy gives).
     */
    public static AppPolicy b() {
        return MAMPolicyManager.getPolicy();
    }

    /**
     * Sets the identity the UI acts for; "" means none. No policy depends on it on an unmanaged device.
     */
    public static void c(String identity) {
        uiIdentity = identity;
    }
}
