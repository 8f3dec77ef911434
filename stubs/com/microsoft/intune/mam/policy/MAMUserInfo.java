// Stand-in for the app-protection SDK's user-info component: the enrolled (primary) user, if any.
package com.microsoft.intune.mam.policy;

public interface MAMUserInfo {
    /**
     * The enrolled user's name, or null when no user is enrolled.
     */
    String getPrimaryUser();
}
