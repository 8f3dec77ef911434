// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

public enum VoicemailServiceFeatureSetTypes {
    Voicemail;

    public final int swigValue() {
        return ordinal();
    }
}
