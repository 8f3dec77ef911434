/*
 * Tracks whether a wired headset is plugged in from system broadcasts and notifies Observable
 * observers with the argument "wired_headset" on each plug event. The constructor calls init(),
 * which takes the application context and registers one receiver for both plug and becoming-noisy
 * actions. Becoming-noisy events are only logged and change no state. isHeadsetPlugged() reads the
 * last value the receiver stored, which is false until a plug broadcast arrives.
 */
package com.cisco.jabber.service.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.Observable;

public class WiredHeadsetObserver extends Observable {

    private boolean headsetPlugged;
    private Context context;

    private final BroadcastReceiver headsetReceiver = new MAMBroadcastReceiver() {

        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing "state" extra reads as 0; 0 means unplugged and any other value plugged.
            int state = intent.getIntExtra("state", 0);
            if (TextUtils.equals(action, Intent.ACTION_HEADSET_PLUG)) {
                headsetPlugged = (state != 0);
                // setChanged() must come before notifyObservers(), or Observable sends nothing.
                setChanged();
                notifyObservers("wired_headset");
                Logger.debug(LoggerModule.AUDIO_ROUTE, WiredHeadsetObserver.class,
                        "onReceive", "Wired headset is %s!",
                        headsetPlugged ? "plugged" : "unplugged");
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Logger.debug(LoggerModule.AUDIO_ROUTE, WiredHeadsetObserver.class,
                        "onReceive", "Audio become noisy");
            }

        }
    };

    WiredHeadsetObserver() {
        init();
    }

    private void registerReceiver() {
        Logger.debug(LoggerModule.AUDIO_ROUTE,WiredHeadsetObserver.class, "registerReceiver", "");
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // One filter covers both actions, so a single receiver handles them and dispatches by
        // action.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(headsetReceiver, filter);
    }

    protected final void init() {
        Logger.debug(LoggerModule.AUDIO_ROUTE,WiredHeadsetObserver.class, "init", "WiredHeadsetObservable " + "initializing...");
        context = JabberApplication.getApplication();
        registerReceiver();
    }

    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }
}
