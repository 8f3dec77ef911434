/*
 * Tracks whether a Bluetooth headset is connected or connecting and whether SCO audio is up, and
 * tells Observable observers with the argument "sco_state" or "connection". init() must be called
 * first: it registers the broadcast receiver and asks the adapter for a headset profile proxy, and
 * it does neither when no adapter exists. The receiver and the profile listener write the shared
 * flags connected, connecting and scoOn, and callers read them through the getters or the public
 * field. Events from wrist-watch devices are dropped before any state changes.
 */
package com.cisco.jabber.service.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.compat.SdkLevels;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.Observable;

public class BluetoothHeadsetObserver extends Observable {

    private Context context;
    private final AudioManager audioManager;

    /**
     * Public and written only by SCO broadcasts: true only for SCO_AUDIO_STATE_CONNECTED, so
     * connecting, error and disconnected states all leave it false.
     */
    public Boolean scoOn = false;

    /**
     * connecting is true only while the headset broadcast reports STATE_CONNECTING; the proxy
     * callback sets connected but leaves connecting unchanged.
     */
    private boolean connected, connecting;

    /**
     * On S and newer the adapter comes from the BluetoothManager system service, otherwise from
     * the static default; null means no Bluetooth, and init() then does nothing.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (SdkLevels.isAtLeastS) {
            BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
            return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A null device or a device with no class counts as not a watch, so the event is still
     * processed.
     */
    private boolean isWatch(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return false;
        }

        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        if (bluetoothClass == null) {
            return false;
        }
        int type = bluetoothClass.getDeviceClass();
        Logger.info(LoggerModule.AUDIO_ROUTE, BluetoothProfile.ServiceListener.class,
                "isWatch", "Bluetooth device type : %d", type);

        return type == BluetoothClass.Device.WEARABLE_WRIST_WATCH;
    }

    private final BroadcastReceiver headsetReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the intent has no device extra this is null, and isWatch lets the event
            // through.
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A watch event returns before any flag changes or notification, so observers never
            // hear about it.
            if(isWatch(bluetoothDevice)){
                return;
            }

            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing extra is read as disconnected, which makes scoOn false.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                logScoState(state);
                // setChanged() must come before notifyObservers(), or Observable sends nothing.
                setChanged();
                scoOn = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
                // Only the connected case touches routing; a drop in SCO does not call
                // setBluetoothScoOn(false) here, that is left to stopBluetoothSco().
                if (scoOn) {
                    audioManager.setBluetoothScoOn(true);
                }
                notifyObservers("sco_state");
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // Disconnecting and disconnected states both leave connected and connecting false.
                connected = state == BluetoothProfile.STATE_CONNECTED;
                connecting = state == BluetoothProfile.STATE_CONNECTING;
                logHeadsetState(state);
                setChanged();
                notifyObservers("connection");
            }
        }
    };

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                try {
                    // The initial state comes from the proxy's device list: any connected headset
                    // device counts, with no watch filter. If this throws, connected becomes false
                    // and observers are not notified.
                    connected = !proxy.getConnectedDevices().isEmpty();
                    Logger.info(LoggerModule.AUDIO_ROUTE,
                            BluetoothProfile.ServiceListener.class, "onServiceConnected",
                            "Bluetooth connected : %b", connected);
                    setChanged();
                    notifyObservers("connection");
                } catch (Exception e) {
                    Logger.info(LoggerModule.AUDIO_ROUTE,
                            BluetoothProfile.ServiceListener.class, "onServiceConnected",
                            "exception: " + e.getMessage());
                    connected = false;
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                // Losing the proxy clears both flags and ends SCO before observers are told, so
                // they read the cleared state.
                connected = false;
                connecting = false;
                Logger.info(LoggerModule.AUDIO_ROUTE,
                        BluetoothProfile.ServiceListener.class, "onServiceConnected",
                        "Bluetooth connected : %b", connected);
                setChanged();
                stopBluetoothSco();
                notifyObservers("connection");
            }
        }
    };

    /**
     * Package-private; the application context serves both the audio service lookup and the later
     * receiver registration.
     */
    BluetoothHeadsetObserver() {
        context = JabberApplication.getApplication();
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void logHeadsetState(int state) {
        String mode;
        switch (state) {
            case BluetoothHeadset.STATE_CONNECTING:
                mode = "STATE_CONNECTING";
                break;
            case BluetoothHeadset.STATE_CONNECTED:
                mode = "STATE_CONNECTED";
                break;
            case BluetoothHeadset.STATE_DISCONNECTING:
                mode = "STATE_DISCONNECTING";
                break;
            default:
                mode = "STATE_DISCONNECTED";
                break;
        }
        Logger.info(LoggerModule.AUDIO_ROUTE, this,
                "printBluetoothConnectionState",
                "Bluetooth headset is %s", mode);
    }

    private void logScoState(int state) {
        String mode;
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                mode = "SCO_AUDIO_STATE_DISCONNECTED";
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                mode = "SCO_AUDIO_STATE_CONNECTED";
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                mode = "SCO_AUDIO_STATE_CONNECTING";
                break;
            default:
                mode = "SCO_AUDIO_STATE_ERROR";
                break;
        }
        Logger.info(LoggerModule.AUDIO_ROUTE, this,
                "printBluetoothScoState",
                "Bluetooth SCO state is %s", mode);
    }

    /**
     * The same receiver is registered twice with one action each; onMAMReceive tells them apart by
     * the intent action.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(headsetReceiver, filter);
        filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(headsetReceiver, filter);
    }

    /**
     * Receivers are registered before the proxy is requested. A SecurityException from
     * getProfileProxy is only logged and the receivers stay registered, so broadcasts still update
     * the flags.
     */
    protected final void init() {

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) { // Device does not support Bluetooth
            return;
        }
        registerReceivers();
        // Establish connection to the proxy.
        try{
            bluetoothAdapter.getProfileProxy(context,
                    profileListener, BluetoothProfile.HEADSET);
        }catch (SecurityException ex){
            Logger.error(LoggerModule.AUDIO_ROUTE, this,"BluetoothHeadsetObservable2.init", "getProfileProxy exception:"+ex.getMessage());
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {return connecting; }

    /**
     * Acts only when SCO is on, so a call while it is already off only logs.
     */
    public void stopBluetoothSco() {
        Logger.info(LoggerModule.AUDIO_ROUTE, this,
                "stopBluetoothSco",
                "stopBluetoothSco.....");

        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }
}
