// Stand-in for the app-protection SDK's identity setter (decompiler name h_2) on an unmanaged device: it keeps the identity it is given.
package com.microsoft.intune.mam.client.identity;

public final class h_2 {
    private static volatile String uiIdentity = "";

    private h_2() {
    }

    /**
     * Sets the identity the UI acts for; "" means none. No policy depends on it on an unmanaged device.
     */
    public static void c(String identity) {
        uiIdentity = identity;
    }
}
