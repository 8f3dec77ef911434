/*
 * Handles the reply broadcast built by AutoMessageNotificationBuilder.createReplyIntent. It reads
 * the conversation id from "conversation_uri" and the reply text from the remote-input results
 * under "extra_remote_reply". When both are present, it sends the text to the active conversation,
 * marks that conversation read and passes the id to NotificationHelper.cancelConversation.
 */
package com.cisco.jabber.service.auto;

import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.notification.NotificationHelper;

import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * Broadcast receiver for 'reply' Android Auto message action.
 */
public class AutoMessageReplyReceiver extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        if ("com.cisco.jabber.service.auto.ACTION_MESSAGE_REPLY".equals(intent.getAction())) {

            String conversationId = intent.getStringExtra("conversation_uri");
            CharSequence replyText = getReplyText(intent);
            Logger.debug(Logger.LoggerModule.IM, this, "onReceive", "Auto message has been replied: %s %s", replyText,
                    conversationId);

            // Needs both an id and non-empty text. An empty reply does nothing and leaves the
            // notification showing. If the conversation is no longer active, sendReply does
            // nothing but the notification is still cancelled.
            if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(replyText)) {
                sendReply(replyText.toString(), conversationId);
                NotificationHelper.cancelConversation(conversationId);
            }
        }
    }

    private CharSequence getReplyText(Intent intent) {
        CharSequence reply = null;
        // Returns null when the intent carries no remote-input results, which leaves the reply
        // null and skips sending.
        final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            reply = remoteInput.getCharSequence("extra_remote_reply");
        }
        return reply;
    }

    private void sendReply(String reply, String conversationId) {
        IMConversation conversation = AutoMessageNotificationBuilder.findConversation(conversationId);
        if (conversation != null) {
            conversation.sendMessage(reply);
            // The conversation is marked read after the reply is sent, since replying means the
            // user has dealt with the incoming messages.
            conversation.markAsRead();
        }
    }
}
