/*
 * Reads a single policy switch from the service manager's configuration.
 */
package com.cisco.jabber.utils;

import com.cisco.jabber.service.JcfServiceManager;

public final class PolicyUtils {

    private PolicyUtils() {
    }

    /** Whether policy limits chats to people in the user's contact list. */
    public static boolean isContactListRestricted() {
        // false is passed as the default, so an unset key leaves chats unrestricted.
        return JcfServiceManager.getInstance().getConfigManager().getBoolean("RestrictToContactList", false);
    }
}
