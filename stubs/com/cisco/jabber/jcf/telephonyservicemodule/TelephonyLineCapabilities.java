// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * What a line can do: forwarding to numbers always; voicemail only once the phone system has a voicemail
 * number.
 */
public class TelephonyLineCapabilities {
    private final TelephonyService service;

    TelephonyLineCapabilities(TelephonyService service) {
        this.service = service;
    }

    public boolean getCallForwardToNumber() {
        return true;
    }

    public boolean getDisableCallForwarding() {
        return true;
    }

    public boolean getCallForwardToVoicemail() {
        return service.hasVoicemailPilot();
    }

    public boolean getCanDialVoicemail() {
        return service.hasVoicemailPilot();
    }
}
