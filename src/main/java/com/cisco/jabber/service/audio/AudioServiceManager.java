/*
 * Wraps the platform AudioManager for calls and voicemail. audioManager() creates the platform
 * manager and the two headset observers on first use; every method that reaches the platform or an
 * observer calls it first, and the observers report back through update(). currentDevice is this
 * class's own record of the chosen route and changes only through setCurrentDevice, which notifies
 * listeners only on a real change. Headset events go to the listeners and can move the audio: a
 * lost Bluetooth connection falls back to the phone, and a plugged wired headset takes over from
 * the speaker. Nothing here is synchronized.
 */
package com.cisco.jabber.service.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Where the app's call and voicemail audio goes: the phone's earpiece or a wired headset, the
 * speaker, or a Bluetooth headset. It follows the headsets coming and going, holds the audio
 * focus for calls and voicemail, plays the short mute and unmute tones, and tells its listeners
 * when the route or a headset changes.
 */
public class AudioServiceManager implements Observer {

    public enum AudioDevice {
        PHONE_OR_HEADSET,
        SPEAKER,
        BLUETOOTH_HEADSET
    }

    /** What the audio is for; it decides which routes are offered. */
    public enum ServiceType {
        PHONE_CALL,
        VOICEMAIL
    }

    /**
     * Only onAudioDeviceChanged has to be implemented; the other callbacks default to doing
     * nothing.
     */
    public interface AudioServiceListener {
        void onAudioDeviceChanged(AudioDevice device);

        default void onHeadsetStateChanged(boolean connected) {}

        default void onBluetoothStateChanged(boolean connected) {}

        default void onWiredHeadsetChanged(boolean connected) {}

        default void onAudioStateChanged(boolean enabled) {}

        default void onAudioEnabledChanged(boolean enabled) {}

        default void onAudioRouteChanged(boolean routed) {}
    }

    private final JcfServiceManager serviceManager;
    /**
     * addListener keeps out nulls and duplicates. Notifications iterate over a copy, so a listener
     * may remove itself while being notified.
     */
    private final List<AudioServiceListener> listeners = new ArrayList<>();
    private AudioManager audioManager;
    private WiredHeadsetObserver wiredHeadsetObserver;
    private BluetoothHeadsetObserver bluetoothHeadsetObserver;
    private AudioFocusRequest focusRequest;
    private ToneGenerator toneGenerator;
    /**
     * Starts as PHONE_OR_HEADSET and records the last route chosen here, not what the platform
     * reports.
     */
    private AudioDevice currentDevice = AudioDevice.PHONE_OR_HEADSET;
    /**
     * Result of the last focus request, cleared by abandonFocus.
     */
    private boolean audioFocused;

    public AudioServiceManager(JcfServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    /**
     * The platform services are reached on first use, once the application exists.
     */
    private AudioManager audioManager() {
        // Once audioManager is set the observers exist too, so methods that call this first can
        // use the observer fields without null checks. Both observers are registered with this
        // class before the Bluetooth observer's init runs.
        if (audioManager == null) {
            Context context = JabberApplication.getApplication();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            wiredHeadsetObserver = new WiredHeadsetObserver();
            wiredHeadsetObserver.addObserver(this);
            bluetoothHeadsetObserver = new BluetoothHeadsetObserver();
            bluetoothHeadsetObserver.addObserver(this);
            bluetoothHeadsetObserver.init();
        }
        return audioManager;
    }

    public void addListener(AudioServiceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AudioServiceListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------- headsets

    public boolean isWiredHeadsetConnected() {
        // Called only so that the observers exist.
        audioManager();
        return wiredHeadsetObserver.isHeadsetPlugged();
    }

    public boolean isHeadsetConnected() {
        return isWiredHeadsetConnected() || isBluetoothConnected();
    }

    public boolean isBluetoothConnected() {
        audioManager();
        return bluetoothHeadsetObserver.isConnected();
    }

    /** A Bluetooth headset is connected and can carry the call audio. */
    public boolean isBluetoothAvailable() {
        return isBluetoothConnected();
    }

    /** The call audio is going through the Bluetooth headset right now. */
    public boolean isBluetoothAudioOn() {
        audioManager();
        // Can differ from currentDevice, because routeToBluetooth records BLUETOOTH_HEADSET
        // straight away while scoOn comes from the observer.
        return bluetoothHeadsetObserver.scoOn;
    }

    // ---------------------------------------------------------------- routes

    public AudioDevice getCurrentDevice() {
        return currentDevice;
    }

    public AudioDevice getCurrentAudioDevice() {
        return getCurrentDevice();
    }

    public AudioDevice getActiveDevice() {
        return getCurrentDevice();
    }

    public boolean isSpeakerOn() {
        // Asks the platform rather than currentDevice, so the answer follows the platform even
        // when currentDevice says otherwise.
        return audioManager().isSpeakerphoneOn();
    }

    public void setSpeakerOn(boolean on) {
        if (on) {
            routeToSpeaker();
        } else {
            routeToPhone();
        }
    }

    public void routeToSpeaker() {
        AudioManager manager = audioManager();
        // SCO is stopped first, so the speaker and the Bluetooth link are not left on together.
        bluetoothHeadsetObserver.stopBluetoothSco();
        manager.setSpeakerphoneOn(true);
        setCurrentDevice(AudioDevice.SPEAKER);
    }

    /** The earpiece, or the wired headset when one is plugged in. */
    public void routeToPhone() {
        AudioManager manager = audioManager();
        bluetoothHeadsetObserver.stopBluetoothSco();
        manager.setSpeakerphoneOn(false);
        setCurrentDevice(AudioDevice.PHONE_OR_HEADSET);
    }

    public void routeToBluetooth() {
        AudioManager manager = audioManager();
        // Without a connected headset nothing changes: the mode, the speaker and currentDevice all
        // stay as they were.
        if (!bluetoothHeadsetObserver.isConnected()) {
            return;
        }
        manager.setSpeakerphoneOn(false);
        // The route is recorded at once, before the link is confirmed. A later sco_state event
        // with SCO off resets currentDevice to PHONE_OR_HEADSET.
        manager.startBluetoothSco();
        manager.setBluetoothScoOn(true);
        setCurrentDevice(AudioDevice.BLUETOOTH_HEADSET);
    }

    /** The call audio is on a route that can carry it: the chosen device is still there. */
    public boolean isAudioDeviceActive() {
        // Each route is checked against the platform: Bluetooth by the SCO flag, the speaker by
        // the speakerphone setting, and the phone route by the call audio mode.
        switch (currentDevice) {
            case BLUETOOTH_HEADSET:
                return isBluetoothAudioOn();
            case SPEAKER:
                return isSpeakerOn();
            default:
                return audioManager().getMode() == AudioManager.MODE_IN_COMMUNICATION;
        }
    }

    /**
     * Puts the audio in call mode and on the best device there is: a Bluetooth headset, else the
     * chosen route.
     */
    public void activateAudioDevice() {
        audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Speaker stays speaker even when Bluetooth is connected. Otherwise a connected Bluetooth
        // headset wins, and failing that the phone route is used. For example, currentDevice
        // PHONE_OR_HEADSET with Bluetooth connected routes to Bluetooth.
        if (isBluetoothAvailable() && currentDevice != AudioDevice.SPEAKER) {
            routeToBluetooth();
        } else if (currentDevice == AudioDevice.SPEAKER) {
            routeToSpeaker();
        } else {
            routeToPhone();
        }
    }

    /** Before a ringtone plays: the call mode is left and the ring goes to the speaker. */
    public void prepareForRingtone() {
        AudioManager manager = audioManager();
        manager.setMode(AudioManager.MODE_RINGTONE);
        manager.setSpeakerphoneOn(false);
    }

    /**
     * Starts watching the headsets now if that has not happened yet, e.g. once the Bluetooth
     * permission is granted.
     */
    public void refreshState() {
        // Only the first call creates the platform objects and observers; later calls do nothing.
        audioManager();
    }

    /** Back to normal audio: no call mode, no speaker, no Bluetooth link, no focus. */
    public void resetAudio() {
        AudioManager manager = audioManager();
        // Unlike the route methods, this also leaves call mode and gives up focus.
        bluetoothHeadsetObserver.stopBluetoothSco();
        manager.setSpeakerphoneOn(false);
        manager.setMode(AudioManager.MODE_NORMAL);
        abandonFocus();
        // Listeners hear PHONE_OR_HEADSET only if the route was something else.
        setCurrentDevice(AudioDevice.PHONE_OR_HEADSET);
    }

    // ---------------------------------------------------------------- focus

    public boolean isAudioFocused() {
        return audioFocused;
    }

    public void requestAudioFocus() {
        // The request is built once and reused, so abandonFocus releases the same request that was
        // granted.
        if (focusRequest == null) {
            // Asks for transient focus with voice-communication usage and speech content.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
        }
        // Any result other than granted leaves audioFocused false.
        audioFocused = audioManager().requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Logger.debug(LoggerModule.AUDIO_ROUTE, this, "requestAudioFocus", "granted %b", audioFocused);
    }

    public void requestFocus() {
        requestAudioFocus();
    }

    public void abandonFocus() {
        // Without an earlier request there is nothing to release, but the flag is cleared anyway.
        if (focusRequest != null) {
            audioManager().abandonAudioFocusRequest(focusRequest);
        }
        audioFocused = false;
    }

    // ---------------------------------------------------------------- tones

    /** A short tone that says the microphone is now off. */
    public void notifyMuted() {
        playTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    public void notifyUnmuted() {
        playTone(ToneGenerator.TONE_PROP_BEEP);
    }

    public void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }

    private void playTone(int tone) {
        if (toneGenerator == null) {
            // Created on the first tone, on the voice-call stream at half the maximum volume, and
            // kept for later tones.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        }
        // Each tone is asked to last 150 ms.
        toneGenerator.startTone(tone, 150);
    }

    // ---------------------------------------------------------------- headset changes

    @Override
    public void update(Observable observable, Object what) {
        // Events are told apart by source. From the Bluetooth observer, the argument sco_state
        // marks a voice-link change and anything else a connection change.
        if (observable == wiredHeadsetObserver) {
            boolean plugged = wiredHeadsetObserver.isHeadsetPlugged();
            // Listeners hear about the change before any reroute, so they may then also receive
            // onAudioDeviceChanged.
            for (AudioServiceListener listener : new ArrayList<>(listeners)) {
                listener.onWiredHeadsetChanged(plugged);
                listener.onHeadsetStateChanged(plugged);
            }
            // Plugging in a headset while on speaker moves the audio to the phone route;
            // unplugging changes no route.
            if (plugged && currentDevice == AudioDevice.SPEAKER) {
                routeToPhone();
            }
        } else if (observable == bluetoothHeadsetObserver) {
            if ("sco_state".equals(what)) {
                boolean scoOn = bluetoothHeadsetObserver.scoOn;
                for (AudioServiceListener listener : new ArrayList<>(listeners)) {
                    listener.onAudioRouteChanged(scoOn);
                }
                // When the link drops while Bluetooth is the route, only the record changes to
                // PHONE_OR_HEADSET; the platform route is not touched.
                if (!scoOn && currentDevice == AudioDevice.BLUETOOTH_HEADSET) {
                    setCurrentDevice(AudioDevice.PHONE_OR_HEADSET);
                }
            } else {
                boolean connected = bluetoothHeadsetObserver.isConnected();
                for (AudioServiceListener listener : new ArrayList<>(listeners)) {
                    listener.onBluetoothStateChanged(connected);
                    listener.onHeadsetStateChanged(connected);
                }
                // A disconnected headset while Bluetooth is the route leads to a full
                // routeToPhone, with the speaker off and SCO stopped.
                if (!connected && currentDevice == AudioDevice.BLUETOOTH_HEADSET) {
                    routeToPhone();
                }
            }
        }
    }

    private void setCurrentDevice(AudioDevice device) {
        // Setting the same device again is silent: no log and no listener call.
        if (currentDevice != device) {
            currentDevice = device;
            Logger.info(LoggerModule.AUDIO_ROUTE, this, "setCurrentDevice", "%s", device);
            for (AudioServiceListener listener : new ArrayList<>(listeners)) {
                listener.onAudioDeviceChanged(device);
            }
        }
    }
}
