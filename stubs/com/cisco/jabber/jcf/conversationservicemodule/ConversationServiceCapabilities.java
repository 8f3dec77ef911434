// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

/**
 * Service-wide conferencing switches. Bridge conferencing is on once the user has a bridge address.
 */
public class ConversationServiceCapabilities {
    private final ConversationService service;
    private boolean bridgeConferencingEnabledByUser = true;

    ConversationServiceCapabilities(ConversationService service) {
        this.service = service;
    }

    public boolean getBridgeConferencing() {
        String uri = service.getUserBridgeUri();
        return uri != null && !uri.isEmpty();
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
