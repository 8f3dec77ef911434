package app.telephony2;

import kotlin.jvm.JvmStatic;

/**
 * PinPolicy is responsible for computing whether to enable the PIN Lock feature.
 */

public final class PinPolicy {
    /**
     * Single shared instance; the methods are static anyway.
     */
    public static final PinPolicy INSTANCE = new PinPolicy();

    private PinPolicy() {}

    /**
     * Always reports the feature as enabled.
     */
    @JvmStatic
    public static final boolean isEnabled() {
        return true;
    }

    /**
     * Not cached; evaluated on every call.
     */
    @JvmStatic
    public static final boolean isPinRequired() {
        return com.microsoft.intune.mam.client.identity.MAMPolicyManager.getPolicy().getIsPinRequired();
    }
}
