/*
 * Media-button key events are delivered from broadcasts to a static registry of listeners.
 * Listeners are added and removed under the class lock. onMAMReceive ignores any other action and
 * any intent without a key event. It copies the registry under the same lock and then calls each
 * listener outside it, so a listener may add or remove itself during delivery without breaking the
 * loop.
 */
package com.cisco.jabber.service.audio;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the media buttons of a headset or other remote control and passes each key to the
 * screens that listen for it.
 */
public class RemoteControlReceiver extends MAMBroadcastReceiver {

    public interface RemoteControlListener {
        /**
         * The default does nothing, so an implementer overrides it only to react to keys.
         */
        default void onRemoteControlKey(KeyEvent event) {}
    }

    private static final List<RemoteControlListener> listeners = new ArrayList<>();

    public static synchronized void addListener(RemoteControlListener listener) {
        // Null and a listener already registered (by equals) are skipped, so each listener hears
        // every key once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(RemoteControlListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        List<RemoteControlListener> current;
        synchronized (RemoteControlReceiver.class) {
            current = new ArrayList<>(listeners);
        }
        for (RemoteControlListener listener : current) {
            listener.onRemoteControlKey(event);
        }
    }
}
