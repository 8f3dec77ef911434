/*
 * A plain mutable holder for one far-end party; unlike the local side, it also carries the phone
 * type.
 */
package com.cisco.jabber.app.browserplugin;

/**
 * A far-end party of a call as the browser plugin is told about it.
 */
public class RemoteParticipant {
    public String translatedNumber;
    public String voiceMediaDisplayName;
    public String voiceMediaNumber;
    public String voiceMediaPhoneType;
    public String voiceMediaState;
}
