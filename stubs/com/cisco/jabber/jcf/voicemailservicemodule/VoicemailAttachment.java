// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

public class VoicemailAttachment {
    private final VoicemailAttachmentData data;

    VoicemailAttachment(byte[] audio) {
        this.data = new VoicemailAttachmentData(audio);
    }

    public VoicemailAttachmentData getData() {
        return data;
    }
}
