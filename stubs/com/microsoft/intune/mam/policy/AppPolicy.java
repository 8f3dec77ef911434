// Stand-in for the app-protection SDK's app policy on an unmanaged device: no policy applies, so every action is allowed.
package com.microsoft.intune.mam.policy;

public final class AppPolicy {
    private final boolean pinRequired = false;

    public boolean getIsPinRequired() {
        return pinRequired;
    }

    /**
     * Saving is allowed to every location, for every account identity (null included).
     */
    public boolean getIsSaveToLocationAllowed(SaveLocation location, String identity) {
        return true;
    }

    @Override
    public String toString() {
        return "AppPolicy{managed=false, pinRequired=" + pinRequired + ", saveAllowed=true}";
    }
}
