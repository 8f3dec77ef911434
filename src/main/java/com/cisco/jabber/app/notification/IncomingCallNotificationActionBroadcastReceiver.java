package com.cisco.jabber.app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.call.CallIncomingActivity;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * The actions of the incoming call notification for one conversation: 1 answers (opens the
 * incoming call screen, which answers), 2 declines, 3 (notification swiped away) silences the
 * ringtone and leaves the call ringing on screen.
 */
public class IncomingCallNotificationActionBroadcastReceiver extends MAMBroadcastReceiver {
    private static final int REQUEST_CODE_BASE = 10290;

    public static PendingIntent createPendingIntent(Context context, int requestCode, String conversationId) {
        Intent intent = new Intent(context, IncomingCallNotificationActionBroadcastReceiver.class);
        intent.putExtra("REQUEST", requestCode);
        intent.putExtra("CONVERSATION_ID", conversationId);
        return MAMPendingIntent.getBroadcast(context, REQUEST_CODE_BASE + requestCode, intent,
                IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        int request = intent.getIntExtra("REQUEST", 0);
        String conversationId = intent.getStringExtra("CONVERSATION_ID");
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "onMAMReceive", "request = %d, conversation = %s",
                request, conversationId);
        if (request == 1) {
            Intent answer = new Intent(context, CallIncomingActivity.class);
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            answer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            answer.putExtra("CONVERSATION_ID", conversationId);
            answer.putExtra("ANSWER_CALL", true);
            context.startActivity(answer);
        } else if (request == 2) {
            TelephonyConversationDelegate conversation = JcfServiceManager.getInstance().getTelephonyServiceManager()
                    .getTelephonyController().getConversationDelegate(conversationId);
            if (conversation != null) {
                conversation.decline();
            }
        } else if (request == 3) {
            JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        }
    }
}
