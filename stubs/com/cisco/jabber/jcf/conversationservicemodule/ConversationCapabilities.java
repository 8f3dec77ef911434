// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * What one conversation can do now: start or join a bridge or a web conference.
 */
public class ConversationCapabilities {
    private final List<ConversationCapabilitiesObserver> observers = new ArrayList<>();
    private BridgeConferencingState bridgeConferencing = BridgeConferencingState.Disabled;
    private WebExConferencingState webExConferencing = WebExConferencingState.Disabled;

    ConversationCapabilities() {
    }

    public void addObserver(ConversationCapabilitiesObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ConversationCapabilitiesObserver observer) {
        observers.remove(observer);
    }

    public BridgeConferencingState getBridgeConferencing() {
        return bridgeConferencing;
    }

    public WebExConferencingState getWebExConferencing() {
        return webExConferencing;
    }

    /**
     * Returns true when something changed.
     */
    boolean update(BridgeConferencingState bridge, WebExConferencingState web) {
        boolean changed = false;
        if (bridge != bridgeConferencing) {
            bridgeConferencing = bridge;
            changed = true;
            for (ConversationCapabilitiesObserver observer : new ArrayList<>(observers)) {
                observer.OnBridgeConferencingChanged();
            }
        }
        if (web != webExConferencing) {
            webExConferencing = web;
            changed = true;
            for (ConversationCapabilitiesObserver observer : new ArrayList<>(observers)) {
                observer.OnWebExConferencingChanged();
            }
        }
        return changed;
    }
}
