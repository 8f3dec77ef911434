// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

/**
 * A person of the voicemail system: a sender, a recipient or a search result. isUser marks the signed-in user.
 */
public class VoicemailContact {
    private final String displayName;
    private final String smtpAddress;
    private final String uri;
    private final boolean user;

    VoicemailContact(String displayName, String smtpAddress, String uri, boolean user) {
        this.displayName = displayName;
        this.smtpAddress = smtpAddress;
        this.uri = uri;
        this.user = user;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSmtpAddress() {
        return smtpAddress;
    }

    public String getUri() {
        return uri;
    }

    public boolean isUser() {
        return user;
    }
}
