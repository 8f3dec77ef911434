/*
 * Puts the signed-in user into idle presence after a configured number of idle minutes.
 * switchAutoAway(true) arms both the presence service's own auto-away timer and an exact wake-up
 * alarm, and switchAutoAway(false) cancels both and clears idle. The alarm broadcast reaches the
 * inner receiver. While the app is in the background, the receiver marks auto-away as triggered
 * and sets idle if the user is Available. A watch on the user's own contact, through a
 * PresenceWatchList given this object as listener, sets idle again when presence returns to
 * Available after the trigger. initDelegates must run before switchAutoAway or any presence read,
 * and start must precede stop.
 */
package app.presence2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import app.compat.ActivityFinder;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.StatusAwayDelegate;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.fcm.PushTokenManager;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class AutoAwayDelegate implements ContactPresenceListener {

    private final Context context;
    private final PresenceService presenceService;
    private final JcfServiceManager serviceManager;
    private StatusAwayDelegate configDelegate;
    private ContactDelegate contactDelegate;

    private final AlarmManager alarmManager;
    /**
     * The receiver and its filter use the same action as the alarm intent, so the alarm's
     * broadcast is delivered to AutoAwayReceiver while it is registered.
     */
    private final AutoAwayReceiver receiver = new AutoAwayReceiver();
    private final IntentFilter intentFilter = new IntentFilter("com.cisco.jabber.autoaway");
    /**
     * One PendingIntent serves both for scheduling and for alarmManager.cancel, so cancelling in
     * switchAutoAway removes exactly the alarm set here.
     */
    private final PendingIntent alarmIntent;
    private PresenceWatchList stateHandler = new PresenceWatchList("AutoAwayDelegate", this);
    /**
     * Set when the alarm fires in the background and cleared by switchAutoAway and stop; it gates
     * onContactPresenceChanged so a later return to Available sets idle again.
     */
    private boolean autoAwayTriggered;

    /**
     * configDelegate and contactDelegate stay null until this runs, and getAutoAwayMinutes and
     * getSelfPresenceState dereference them.
     */
    public void initDelegates() {
        configDelegate = serviceManager.getConfigManager().getStatusAwayDelegate();
        contactDelegate = serviceManager.getContactManager().getContactDelegate();
    }

    public AutoAwayDelegate(JcfServiceManager serviceManager, PresenceService defaultIM, Context context) {
        this.presenceService = defaultIM;
        this.serviceManager = serviceManager;
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.cisco.jabber.autoaway");

        // Restricting the intent to the app's package keeps the alarm broadcast inside this app.
        intent.setPackage("com.cisco.im.intune");
        alarmIntent = MAMPendingIntent.getBroadcast(context, 0, intent, IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    private int getAutoAwayMinutes() {
        return configDelegate.getAutoAwayMinutes();
    }

    /**
     * Returns null when there is no client user; callers compare with Available, so null counts as
     * not available.
     */
    private PresenceState getSelfPresenceState() {
        Contact contact = contactDelegate.getClientUser();
        if (contact == null) return null;
        return contact.getPresence().getState();
    }

    /**
     * triggerTime is a delay in ms added to elapsedRealtime; ELAPSED_REALTIME_WAKEUP keeps
     * counting during sleep and wakes the device, e.g. 900000 fires 15 minutes from now.
     */
    private void scheduleAutoAwayAlarm(long triggerTime) {
        Logger.log(Logger.LoggerModule.JABBER, AutoAwayDelegate.class, "setAutoAwayAlarm", "setAutoAwayAlarm(%s ms)", triggerTime);
        ActivityFinder.setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerTime, alarmIntent);
    }

    private void cancelAutoAway() {
        stateHandler.clearWatches();
    }

    private void notifyCurrentContact() {
        Contact contact = contactDelegate.getClientUser();
        stateHandler.startWatching(contact);
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
        // Only after the alarm has fired: if the user's presence comes back to Available, idle is
        // applied again.
        if (getSelfPresenceState() == PresenceState.Available && autoAwayTriggered) {
            presenceService.SetIdle(true);
            Logger.log(Logger.LoggerModule.JABBER, AutoAwayDelegate.class, "AutoAway::OnContactPresenceUpdated", "SetIdle(true)");
        }
    }

    /**
     * The self-contact watch is started before the receiver is registered.
     */
    public void start() {
        notifyCurrentContact();
        ActivityFinder.registerReceiver(context, receiver, intentFilter, false);
    }


    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * call this only after start.
     */
    public void stop() {
        cancelAutoAway();
        context.unregisterReceiver(receiver);
        autoAwayTriggered = false;
    }

    /**
     * isFromIdle true arms the timer and alarm; false cancels them and leaves idle. Either way the
     * triggered flag is reset.
     */
    public void switchAutoAway(boolean isFromIdle)
    {
        final int minutes = getAutoAwayMinutes();
        // The 60L literal makes the product long; e.g. 15 minutes gives 15 * 60 * 1000 = 900000
        // ms.
        final long mesc = minutes * 60L * 1000L;
        autoAwayTriggered = false;

        Logger.log(Logger.LoggerModule.JABBER, AutoAwayDelegate.class, "switchPresenceAutoAway",
                "isIDLE=%s ,time=%s Minites",
                isFromIdle, minutes);

        if (isFromIdle) {
            // No timer when auto away is disabled or IM push is enabled
            if (minutes != 0 && !PushTokenManager.getInstance().isImPushEnabled()) {
                presenceService.setAutoAwayTimer(mesc);
                presenceService.setEnableAutoAwayTimer(true);
                scheduleAutoAwayAlarm(mesc);
            }
        } else {
            // Cancel the alarm and the service timer, then clear idle.
            alarmManager.cancel(alarmIntent);
            presenceService.setEnableAutoAwayTimer(false);
            presenceService.SetIdle(false);
        }
    }

    private class AutoAwayReceiver extends MAMBroadcastReceiver {

        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // The action is compared case-insensitively against the alarm's action.
            if ("com.cisco.jabber.autoaway".equalsIgnoreCase(intent.getAction())) {
                // In the foreground the alarm is ignored, and autoAwayTriggered stays false.
                if (!JabberApplication.isInForeground()) {
                    final PresenceState presence = getSelfPresenceState();
                    Logger.log(Logger.LoggerModule.JABBER, AutoAwayDelegate.class, "onReceive", "timeout,and presence=%s ", presence == PresenceState.Available);
                    // The flag is set even when the user is not Available, so a later change to
                    // Available sets idle through onContactPresenceChanged.
                    autoAwayTriggered = true;
                    if (presence == PresenceState.Available) {
                        presenceService.SetIdle(true);
                    }
                }
            }
        }

    }

}
