/*
 * Tracks the sign-in lifecycle as a status stored through the settings delegate, plus an
 * initialized flag kept only in memory. advanceLifecycleStatus moves BEFORE_DAY0 to DAY0 and
 * BEFORE_DAY1 to DAY1, while applyInitialized and resetToBeforeDay1 move a signed-in status back
 * to BEFORE_DAY1_SIGNED_IN.
 */
package com.cisco.jabber.service.lifecycle;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

public class OverallLifecycle {
    /**
     * Static and held only in memory, unlike the lifecycle status.
     */
    private static boolean initialized = false;

    public enum OverallLifecycleStatus {
        BEFORE_DAY0_SIGNED_IN,
        DAY0_SIGNED_IN,
        BEFORE_DAY1_SIGNED_IN,
        DAY1_SIGNED_IN
    }

    static void applyInitialized(boolean init) {
        // A signed-in status, DAY0 or DAY1, drops to BEFORE_DAY1_SIGNED_IN before the flag is set;
        // the two BEFORE states stay as they are.
        switch (getOverallStatus()) {
            case DAY0_SIGNED_IN:
            case DAY1_SIGNED_IN:
                setLifecycleStatus(OverallLifecycleStatus.BEFORE_DAY1_SIGNED_IN);
                break;
        }
        initialized = init;
    }

    private static OverallLifecycleStatus getOverallStatus() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getOverallLifecycleStatus();
    }

    static boolean isBeforeDay0SignedIn() {
        return OverallLifecycleStatus.BEFORE_DAY0_SIGNED_IN == getOverallStatus();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    static void resetToBeforeDay1() {
        setLifecycleStatus(OverallLifecycleStatus.BEFORE_DAY1_SIGNED_IN);
    }

    public static void advanceLifecycleStatus() {
        // DAY0 and DAY1 fall to default and stay unchanged, so repeated calls leave a signed-in
        // status as it is.
        switch (getOverallStatus()) {
            case BEFORE_DAY0_SIGNED_IN:
                setLifecycleStatus(OverallLifecycleStatus.DAY0_SIGNED_IN);
                return;
            case BEFORE_DAY1_SIGNED_IN:
                setLifecycleStatus(OverallLifecycleStatus.DAY1_SIGNED_IN);
                return;
            default:
                return;
        }
    }

    private static void setLifecycleStatus(OverallLifecycleStatus overallStatus) {
        Logger.log(Logger.LoggerModule.LIFECYCLE, OverallLifecycle.class, "setOverallLifecycleStatus", overallStatus.toString());
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setOverallLifecycleStatus(overallStatus);
    }
}
