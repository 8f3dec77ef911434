/*
 * Static shortcuts that ask the JcfServiceManager singleton for its audio, telephony and config
 * managers on each call, returning whatever the hub holds at that moment; the private constructor
 * stops anyone from making an instance.
 */
package com.cisco.jabber.service.audio;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyServiceDelegates;

import app.config.ConfigManager;

/**
 * The services the audio classes use, taken from the service hub.
 */
public final class ServiceProvider {

    private ServiceProvider() {
    }

    public static AudioServiceManager getAudioServiceManager() {
        return JcfServiceManager.getInstance().getAudioServiceManager();
    }

    public static TelephonyServiceDelegates getTelephonyService() {
        return JcfServiceManager.getInstance().getTelephonyServiceManager();
    }

    public static ConfigManager getConfigService() {
        return JcfServiceManager.getInstance().getConfigManager();
    }
}
