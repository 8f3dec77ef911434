package com.cisco.jabber.utils;

import android.content.Context;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;

/**
 * Which chat the app runs: the classic one or the teams (spaces) one, and whether chat is off.
 */
public final class ChatSettings {

    private ChatSettings() {
    }

    /** Whether messaging goes through the teams service (spaces) rather than classic chat. */
    public static boolean isTeamsMode() {
        return SFHelper.getSystemService().isSparkMessagingMode();
    }

    public static boolean isChatDisabled(Context context) {
        return !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
    }

    /** The teams service collects usage data whatever the local telemetry policy says. */
    public static boolean shouldForceTelemetry() {
        return isTeamsMode();
    }
}
