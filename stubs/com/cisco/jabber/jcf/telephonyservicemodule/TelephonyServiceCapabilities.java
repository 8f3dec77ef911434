// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * What the phone service can do now, worked out from its connection, its calls and what the phone system
 * offers. Observers hear each value that changes.
 */
public class TelephonyServiceCapabilities {
    private final TelephonyService service;
    private final List<TelephonyServiceCapabilitiesObserver> observers = new ArrayList<>();
    private boolean lastAudio;
    private boolean lastVideo;
    private boolean lastP2P;
    private boolean lastVoicemail;
    private boolean lastDscp;

    TelephonyServiceCapabilities(TelephonyService service) {
        this.service = service;
    }

    public void addObserver(TelephonyServiceCapabilitiesObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyServiceCapabilitiesObserver observer) {
        observers.remove(observer);
    }

    /**
     * True while connected and no call of this side is still being set up.
     */
    public boolean getStartAudioConversation() {
        return service.isConnected() && !service.hasOutgoingCallInSetup();
    }

    public boolean getStartVideoConversation() {
        TelephonyDevice device = service.getSelectedDevice();
        return getStartAudioConversation() && service.isVideoEnabled() && device != null && device.getIsVideoEnabled();
    }

    public boolean getStartP2PConversation() {
        return service.isP2PCallsEnabled() && !service.hasOutgoingCallInSetup();
    }

    public boolean getCallVoicemail() {
        return service.isConnected() && service.hasVoicemailPilot();
    }

    public boolean getCallPickup() {
        return service.isConnected() && service.getEnableCallPickup();
    }

    public boolean getGroupCallPickup() {
        return service.isConnected() && service.getEnableGroupCallPickup();
    }

    public boolean getOtherGroupPickup() {
        return service.isConnected() && service.getEnableOtherGroupPickup();
    }

    public boolean getVoicePushEnabled() {
        return service.isVoicePushEnabled();
    }

    public boolean getCanSetDscpEnabled() {
        return service.isConnected();
    }

    /**
     * Works the values out again and tells observers the ones that changed. Returns true if any did.
     */
    boolean refresh() {
        boolean audio = getStartAudioConversation();
        boolean video = getStartVideoConversation();
        boolean p2p = getStartP2PConversation();
        boolean voicemail = getCallVoicemail();
        boolean dscp = getCanSetDscpEnabled();
        boolean changed = false;
        List<TelephonyServiceCapabilitiesObserver> current = new ArrayList<>(observers);
        if (audio != lastAudio) {
            lastAudio = audio;
            changed = true;
            for (TelephonyServiceCapabilitiesObserver observer : current) {
                observer.OnStartAudioConversationChanged();
            }
        }
        if (video != lastVideo) {
            lastVideo = video;
            changed = true;
            for (TelephonyServiceCapabilitiesObserver observer : current) {
                observer.OnStartVideoConversationChanged();
            }
        }
        if (p2p != lastP2P) {
            lastP2P = p2p;
            changed = true;
            for (TelephonyServiceCapabilitiesObserver observer : current) {
                observer.OnStartP2PConversationChanged();
            }
        }
        if (voicemail != lastVoicemail) {
            lastVoicemail = voicemail;
            changed = true;
            for (TelephonyServiceCapabilitiesObserver observer : current) {
                observer.OnCallVoicemailChanged();
            }
        }
        if (dscp != lastDscp) {
            lastDscp = dscp;
            changed = true;
            for (TelephonyServiceCapabilitiesObserver observer : current) {
                observer.OnCanSetDscpEnabledChanged();
            }
        }
        return changed;
    }
}
