// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

/**
 * Outgoing voicemails being composed; none are kept by this stand-in.
 */
public class VoicemailComposeVector {
    VoicemailComposeVector() {
    }
}
