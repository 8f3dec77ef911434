// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

/**
 * Service-wide conferencing switches. Bridge conferencing is on when the server offers it
 * (TelephonyServerSide.setBridgeConferencing).
 */
public class ConversationServiceCapabilities {
    private final ConversationService service;
    private boolean bridgeConferencingEnabledByUser = true;
    private boolean bridgeConferencing;

    ConversationServiceCapabilities(ConversationService service) {
        this.service = service;
    }

    public boolean getBridgeConferencing() {
        return bridgeConferencing;
    }

    void setBridgeConferencing(boolean offered) {
        if (offered != bridgeConferencing) {
            bridgeConferencing = offered;
            service.capabilitiesChanged();
        }
    }

    /** Meetings can be started from conversations while web conferencing is available. */
    public boolean isMeetNowSupported() {
        return service.isWebConferencingAvailable();
    }

    public boolean getBridgeConferencingEnabledByUser() {
        return bridgeConferencingEnabledByUser;
    }

    public void setBridgeConferencingEnabledByUser(boolean enabled) {
        if (enabled != bridgeConferencingEnabledByUser) {
            bridgeConferencingEnabledByUser = enabled;
            service.capabilitiesChanged();
        }
    }
}
