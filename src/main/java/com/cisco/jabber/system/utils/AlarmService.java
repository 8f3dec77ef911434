/*
 * Broadcast receiver that reacts to an alarm broadcast by running a native routine on a background
 * thread. onMAMReceive hands the intent to processAlarmExpiryLocal, which checks the alarm_message
 * extra, logs, and only then dispatches to processAlarmExpiry.
 */
package com.cisco.jabber.system.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.concurrent.Executors;

/*
Receives the alarm broadcast when the time expires
 */
@Keep
public class AlarmService extends MAMBroadcastReceiver
{
    private static PendingIntent sender;
    private static boolean alarmSet = false;

    public AlarmService() {
    }

    /**
     * Any exception, including one from a missing extras bundle, is logged here and not rethrown.
     */
    private void processAlarmExpiryLocal(Intent intent)
    {
        try {
            Bundle bundle =  intent.getExtras();

            String message  = bundle.getString("alarm_message");
            // Only this exact message triggers the native call; other or missing messages are
            // ignored without logging.
            if(message != null && message.equals("RTC Alarm for CTP"))
            {
                Logger.info(Logger.LoggerModule.TELEPHONY,  AlarmService.class, "processAlarmExpiryLocal", "+onReceive for AlarmService called with message: %s", message);
                // Each alarm gets a new single-thread executor, so the native work runs off the
                // receiver's thread.
                Executors.newSingleThreadExecutor().execute(AlarmService::processAlarmExpiry);
            }
        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.JABBER,  AlarmService.class, "processAlarmExpiryLocal", "Exception : %s", e);
        }
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        processAlarmExpiryLocal(intent);
    }

    @Keep
    public static void setAlarm(int seconds)
    {

    }

    /**
     * Implemented in native code.
     */
    public static native void processAlarmExpiry();
}
