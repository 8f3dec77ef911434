/*
 * Handles the mark-as-read broadcast that AutoMessageNotificationBuilder.createMessageHeardIntent
 * builds. It reads the conversation id from the "conversation_uri" extra, marks the matching
 * active conversation as read, then passes the id to NotificationHelper.cancelConversation. The
 * action string and extra key must match the ones the builder sets.
 */
package com.cisco.jabber.service.auto;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.notification.NotificationHelper;

import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * Broadcast receiver for 'mark as read' Android Auto message action.
 */
public class AutoMessageHeardReceiver extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        // Any intent with a different action, or with no action, is ignored.
        if ("com.cisco.jabber.service.auto.ACTION_MESSAGE_HEARD".equals(intent.getAction())) {
            String conversationId = intent.getStringExtra("conversation_uri");
            Logger.debug(Logger.LoggerModule.IM, this, "onReceive", "Auto message heard: %s",
                    conversationId);

            // A null or empty id skips both steps, so the notification is left as it is.
            if (!TextUtils.isEmpty(conversationId)) {
                IMConversation conversation = AutoMessageNotificationBuilder.findConversation(conversationId);
                if (conversation != null) {
                    conversation.markAsRead();
                }
                // Runs even when findConversation returns null, so the notification is cancelled
                // whether or not the conversation is still active.
                NotificationHelper.cancelConversation(conversationId);
            }
        }
    }
}
