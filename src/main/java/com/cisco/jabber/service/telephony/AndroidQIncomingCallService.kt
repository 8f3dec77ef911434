/*
 * Runs on Android Q and later as a foreground service that shows the incoming-call notification
 * and plays the ringtone for the conversation named in the start intent. Binding is refused by
 * returning null, and the ringtone is stopped when the service is destroyed.
 */
package com.cisco.jabber.service.telephony

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import app.notification.NotificationHelper
import com.cisco.jabber.utils.Logger
import com.microsoft.intune.mam.client.app.MAMService

@RequiresApi(Build.VERSION_CODES.Q)
class AndroidQIncomingCallService : MAMService() {

    companion object {
        private const val INCOMING_CALL_REQUEST_ID = 1029
        private const val CONVERSATION_ID = "CONVERSATION_ID"
    }

    override fun onDestroy() {
        super.onDestroy()
        CallLauncher.stopRingtone2()
    }

    override fun onMAMBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onMAMStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no intent or no conversation id extra, nothing is shown or played and the start is
        // only passed to the superclass.
        val conversationId = intent?.getStringExtra(CONVERSATION_ID)
        conversationId?.also {
            // The service is made foreground before the ringtone starts playing.
            launchIncomingCall(this, conversationId)
            CallLauncher.playRingtone(it)
        }

        return super.onMAMStartCommand(intent, flags, startId)
    }

    private fun launchIncomingCall(context: Context, conversationId: String) {
        Logger.log(Logger.LoggerModule.JABBER, this, "launchIncomingCall", null);
        var notification = NotificationHelper.buildCallProgressNotification(context, conversationId, false)
        // Uses the media playback foreground type, matching the ringtone the service plays.
        startForeground(
            INCOMING_CALL_REQUEST_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
    }


}
