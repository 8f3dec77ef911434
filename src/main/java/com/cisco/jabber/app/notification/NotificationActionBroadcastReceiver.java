/*
 * Handles taps on notification action buttons: createPendingIntent packs a conversation URI and an
 * action code into a broadcast intent, and onMAMReceive acts on it when it fires. Code 1 marks the
 * matching teams conversation read and clears its notification, code 2 only clears it, and any
 * other code does nothing.
 */
package com.cisco.jabber.app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.IntentUtils;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class NotificationActionBroadcastReceiver extends MAMBroadcastReceiver {
    private void removeConversationNotification(String conversation) {
        ImNotificationPresenter notificationPresenter = JcfServiceManager.getInstance().getImNotificationPresenter();
        // With no presenter available, nothing is removed.
        if (notificationPresenter != null) {
            notificationPresenter.removeNotification(conversation);
        }
    }

    public static PendingIntent createPendingIntent(Context context, String conversation, int requestCodeBase, int requestCode) {
        Intent intent = new Intent(context, NotificationActionBroadcastReceiver.class);
        intent.putExtra("CONVERSATION", conversation);
        intent.putExtra("REQUEST", requestCode);
        // Adding the action code to the base gives each action its own request code, so under
        // FLAG_UPDATE_CURRENT their PendingIntents don't overwrite each other's extras.
        return MAMPendingIntent.getBroadcast(context, requestCodeBase + requestCode, intent, IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which matches neither action.
        int request = intent.getIntExtra("REQUEST", 0);
        String conversation = intent.getStringExtra("CONVERSATION");
        if (request == 1) {
            TeamsBookmarkItem group = ConversationListManager.getInstance().findConversationByUri(conversation);
            if (group != null) {
                group.markAsRead();
            }
            removeConversationNotification(conversation);
        } else if (request == 2) {
            removeConversationNotification(conversation);
        }
    }
}
