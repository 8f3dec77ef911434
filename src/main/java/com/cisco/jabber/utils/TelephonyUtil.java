/*
 * Reads the telephony feature status from the service manager to build account status text and
 * notification icons, and decides whether an E911 notification is due. Status 2001 is treated as
 * connected throughout.
 */
package com.cisco.jabber.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;


public class TelephonyUtil {
    /**
     * Gets the status text
     */
    public static String getAccountStatusText2(Context ctx) {
        String result = null;
        // 2001 connected, 2002 connecting, 2003 not signed in, 2004 disconnected
        int connectionStatus = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet()
                .getStatus();

        // Any status outside 2001 to 2004 leaves result null, which is logged and returned.
        if (connectionStatus == 2001) {
            result = ctx.getString(R.string.telephony_setting_connection_status_connected);
        } else if (connectionStatus == 2002) {
            result = ctx.getString(R.string.telephony_setting_connection_status_connecting);
        } else if (connectionStatus == 2003) {
            result = ctx.getString(R.string.not_signed_in);
        } else if (connectionStatus == 2004) {
            int error = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet()
                    .getError();
            // Only error 3002 gets the declined-certificate message; other disconnections show the
            // generic disconnected text.
            if (error == 3002) {
                result = ctx.getString(R.string.account_setting_invalid_cert_declined);
            } else {
                result =
                        ctx.getString(R.string.telephony_setting_connection_status_disconnected);
            }
        }

        Logger.debug(Logger.LoggerModule.PRESENCE, TelephonyUtil.class, "getAccountStatusText()",
                "Telephony Status: %s", result);
        return result;
    }

    public static int getStatusIcon() {
        boolean voipConnected = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet()
                .getStatus() == 2001;
        // The online icon is shown when either chat or VoIP is connected; offline only when both
        // are down.
        if (!ChatUtils.isConnected() && !voipConnected) {
            return R.drawable.ic_stat_app_offline;
        } else {
            return R.drawable.ic_stat_app_online;
        }
    }

    @StringRes
    public static int getAlertIcon() {
        boolean isSignoutAlert = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSignoutAlert();
        boolean voipConnected = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet()
                .getStatus() == 2001;
        int icon = R.drawable.ic_stat_app_online;
        // When VoIP is connected the online icon is kept. Otherwise a sign-out alert selects the
        // account alert icon, and no sign-out alert selects the plain alert icon.
        if (isSignoutAlert) {
            if (!voipConnected) {
                icon = R.drawable.ic_stat_acc_app_alert;
            }
        } else {
            if (!voipConnected) {
                icon = R.drawable.ic_stat_app_alert;
            }
        }
        return icon;
    }

    public static boolean shouldShowE911Notification() {
        boolean promptAcknowRequired = com.cisco.jabber.jcf.servicefactory.SFHelper.getTelephonyService()
                .getE911PromptAcknowledgementRequired();
        String e911Url = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getE911NotificationUrl();

        Logger.debug(Logger.LoggerModule.JABBER, "TelephonyUtil", "shouldShowE911Notification",
                "E911PromptAcknowledgementRequired: %s, E911NotificationUrl:%s",
                promptAcknowRequired, e911Url);

        // All three must hold: E911 enabled in the phone config, acknowledgement required, and a
        // non-empty URL, where null counts as empty.
        return JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isE911Enabled()
                && promptAcknowRequired
                && !TextUtils.isEmpty(e911Url);
    }
}
