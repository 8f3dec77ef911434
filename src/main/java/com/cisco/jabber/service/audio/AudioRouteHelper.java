/*
 * One static check over AudioServiceManager: true when neither a wired nor a Bluetooth headset is
 * connected.
 */
package com.cisco.jabber.service.audio;

/**
 * Questions about where the audio goes.
 */
public final class AudioRouteHelper {

    private AudioRouteHelper() {
    }

    /** The audio plays through the device itself, earpiece or speaker, not through a headset. */
    public static boolean isRouted(AudioServiceManager audioServiceManager) {
        // A null manager throws here.
        return !audioServiceManager.isHeadsetConnected();
    }
}
