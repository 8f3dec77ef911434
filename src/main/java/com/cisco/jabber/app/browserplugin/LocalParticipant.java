/*
 * A plain mutable holder whose public fields are filled in directly, one per value sent for this
 * side.
 */
package com.cisco.jabber.app.browserplugin;

/**
 * This side of a call as the browser plugin is told about it.
 */
public class LocalParticipant {
    public String translatedNumber;
    public String voiceMediaDisplayName;
    public String voiceMediaNumber;
    public String voiceMediaState;
}
