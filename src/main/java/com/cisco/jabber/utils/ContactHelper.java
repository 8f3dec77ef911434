package com.cisco.jabber.utils;

import com.cisco.jabber.service.JcfServiceManager;

public final class ContactHelper {

    private ContactHelper() {
    }

    /** Whether the administrator lets users upload profile photos (on unless turned off). */
    public static boolean isAvatarUploadEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getBoolean("EnableAvatarUpload", true);
    }
}
