// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

/** What the IM server offers; set through ImServerSide.setServiceCapabilities. */
public class InstantMessageConversationServiceCapabilities {
    private final List<InstantMessageConversationServiceCapabilitiesObserver> observers = new ArrayList<>();
    private boolean persistentChat = true;
    private boolean pChatGlobalMute = true;

    InstantMessageConversationServiceCapabilities() {
    }

    public void addObserver(InstantMessageConversationServiceCapabilitiesObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(InstantMessageConversationServiceCapabilitiesObserver observer) {
        observers.remove(observer);
    }

    public boolean getPersistentChat() {
        return persistentChat;
    }

    public boolean getPChatGlobalMute() {
        return pChatGlobalMute;
    }

    void set(boolean persistentChat, boolean pChatGlobalMute) {
        if (this.persistentChat != persistentChat) {
            this.persistentChat = persistentChat;
            for (InstantMessageConversationServiceCapabilitiesObserver o : new ArrayList<>(observers)) {
                o.OnPersistentChatChanged();
            }
        }
        if (this.pChatGlobalMute != pChatGlobalMute) {
            this.pChatGlobalMute = pChatGlobalMute;
            for (InstantMessageConversationServiceCapabilitiesObserver o : new ArrayList<>(observers)) {
                o.OnPChatGlobalMuteChanged();
            }
        }
    }
}
