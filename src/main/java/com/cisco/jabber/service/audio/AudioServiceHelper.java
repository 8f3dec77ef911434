/*
 * Bluetooth check that tolerates a missing AudioServiceManager, returning false for null instead
 * of throwing.
 */
package com.cisco.jabber.service.audio;

/**
 * Questions about the connected audio devices.
 */
public final class AudioServiceHelper {

    private AudioServiceHelper() {
    }

    public static boolean isBluetoothConnected(AudioServiceManager audioServiceManager) {
        return audioServiceManager != null && audioServiceManager.isBluetoothConnected();
    }
}
