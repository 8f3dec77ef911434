package com.cisco.jabber.utils;

import com.cisco.jabber.service.JcfServiceManager;

public final class DeploymentUtils {

    private DeploymentUtils() {
    }

    /** Whether the deployment forbids users to change their directory (LDAP) settings. */
    public static boolean isLdapUpdateRestricted() {
        return JcfServiceManager.getInstance().getConfigManager().getBoolean("RestrictLdapUpdate", false);
    }
}
