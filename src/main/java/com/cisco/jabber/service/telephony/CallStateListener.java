package com.cisco.jabber.service.telephony;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a singleton class that monitors the telephony state on the device, i.e. native
 * mobile call in active.
 */
public class CallStateListener extends PhoneStateListener {
    /**
     * Last state from onCallStateChanged; IDLE until the first callback arrives.
     */
    private static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Interface for listening of the telephony phone state changes.
     */
    public interface CallStateObserver {
        /**
         * Called by telephony phone state listener to notify when Telephony phone state changes.
         * @param phoneState The new state.
         */
        void onStateChanged(int phoneState);
    }
    
    /**
     * Not synchronized. Observers must not add or remove listeners from inside onStateChanged, as
     * the for-each in notifyListeners would throw ConcurrentModificationException.
     */
    private final List<CallStateObserver> listeners = new ArrayList<CallStateObserver>();
    
    private static final Object lock = new Object();
    private static CallStateListener instance;
    /**
     * True while ringing or off-hook.
     */
    private static boolean inCall = false;
    /**
     * Static, so system registration happens at most once per process. It is reset on failure so a
     * later call retries.
     */
    private static boolean listening = false;

    private CallStateListener() { }

    /**
     * Method used to get an instance of this class.
     * @return an instance of call state listener.
     */
    public static CallStateListener getInstance() {
        // Lazy creation under the lock yields a single instance across threads.
        synchronized (lock) {
            if (instance == null) {
                instance = new CallStateListener();
            }
            return instance;
        }
    }

    /**
     * Method to retrieve the in call state for telephony on device.
     * @return true if telephony on device is in a call state, otherwise false.
     */
    public static boolean isInCall() {
        return inCall;
    }

    /**
     * Method to check if phone offhook.
     * @return true if phone offhook, otherwise false.
     */
    public static boolean isOffHook() {
        return (callState == TelephonyManager.CALL_STATE_OFFHOOK);
    }

    private void notifyListeners(int state) {
        for (CallStateObserver observer : listeners) {
            observer.onStateChanged(state);
        }
    }

    /**
     * Method to register call state listener to run.
     */
    public void startListening() {
        // Failures such as a missing service are only logged. Callbacks then never arrive and
        // isInCall stays false.
        try {
            if (!listening) {
                TelephonyManager tm = (TelephonyManager) JabberApplication.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(this, PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                listening = true;
            }
        } catch (Exception e) {
            listening = false;
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "init", "exception: " + e.getMessage());
        }
    }

    /**
     * Method to add a observer to the listeners list.
     * @param observer A observer to add to the list.
     */
    public void addListener(CallStateObserver observer) {
        // Registering with the system first means adding the first observer is enough to start
        // callbacks. Duplicate observers are ignored.
        startListening();
        if (!listeners.contains(observer)) {
            listeners.add(observer);
        }
    }
    
    /**
     * Method to remove a observer from the listeners list.
     * @param observer A observer to remove from the list.
     */
    public void removeListener(CallStateObserver observer) {
        listeners.remove(observer);
    }


    /** {@inheritDoc} */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onCallStateChanged", 
                "Native call is %s, state : %d", incomingNumber, state);
        // Static fields are updated before observers are notified, so observers see the new state
        // via isInCall and isOffHook.
        callState = state;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onCallStateChanged", "TelephonyManager.CALL_STATE_IDLE");
                // Returning to idle stops all app tones.
                JcfServiceManager.getInstance().getRingtoneManager().stopAllTones();
                // A mobile call that ended leaves this app's call on hold: offer to resume it.
                TelephonyConversationDelegate held = JcfServiceManager.getInstance().getTelephonyServiceManager()
                        .getTelephonyController().getCurrentConversationDelegate();
                if (inCall && held != null && held.isOnHold()) {
                    JabberApplication.getApplication().sendBroadcast(new Intent("com.cisco.jabber.call.RESUME_JABBER_CALL")
                            .setPackage(JabberApplication.getApplication().getPackageName())
                            .putExtra("conversationId", held.getConversationId()));
                }
                inCall = false;
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                inCall = true;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                inCall = true;
                break;
            default:
                inCall = false;
                break;
        }
        notifyListeners(state);
    }
}
