// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

/**
 * The audio bytes of one attachment.
 */
public class VoicemailAttachmentData {
    private final byte[] bytes;

    VoicemailAttachmentData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
