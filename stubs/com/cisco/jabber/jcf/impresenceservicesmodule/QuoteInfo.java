// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A quote of an earlier message, to be sent with a new one. */
public class QuoteInfo {
    private final String senderDisplayName;
    private final String stagedMessage;

    QuoteInfo(String senderDisplayName, String stagedMessage) {
        this.senderDisplayName = senderDisplayName;
        this.stagedMessage = stagedMessage;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public String getStagedMessage() {
        return stagedMessage;
    }
}
