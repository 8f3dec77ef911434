/*
 * Builds the PendingIntents for the call pickup notification's buttons and handles them when they
 * fire. createPendingIntent tags each broadcast with a REQUEST extra. onMAMReceive reads it back,
 * asks the telephony controller to pick up only for request 1, and cancels the notification for
 * every request.
 */
package com.cisco.jabber.app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.notification.NotificationHelper;

/**
 * The two buttons of the call pickup notification: 1 picks the call up, 2 ignores it. Either way
 * the notification goes away.
 */
public class CallPickupNotificationActionBroadcastReceiver extends MAMBroadcastReceiver {
    private static final int REQUEST_CODE_BASE = 10280;

    public static PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, CallPickupNotificationActionBroadcastReceiver.class);
        intent.putExtra("REQUEST", requestCode);
        // Intents that differ only in extras count as the same PendingIntent, so the request code
        // is offset per button. With a shared code, FLAG_UPDATE_CURRENT would overwrite one
        // button's extra with the other's.
        return MAMPendingIntent.getBroadcast(context, REQUEST_CODE_BASE + requestCode, intent,
                IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which, like 2, only cancels the notification.
        int request = intent.getIntExtra("REQUEST", 0);
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "onMAMReceive", "request = %d", request);
        if (request == 1) {
            TelephonyController controller = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
            // Checked first, so pressing pick up after pickup is no longer possible just clears
            // the notification.
            if (controller.canCallPickup()) {
                controller.callPickup();
            }
        }
        NotificationHelper.cancelCallPickupNotification();
    }
}
