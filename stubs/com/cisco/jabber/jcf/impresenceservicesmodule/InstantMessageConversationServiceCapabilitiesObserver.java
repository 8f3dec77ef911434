// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it listens to. */
public class InstantMessageConversationServiceCapabilitiesObserver {
    public void OnPChatAdministrationChanged() {
    }

    public void OnPChatCreateChatRoomChanged() {
    }

    public void OnPChatGlobalMuteChanged() {
    }

    public void OnPChatSearchChanged() {
    }

    public void OnPersistentChatChanged() {
    }

    public void OnSendInstantMessageChanged() {
    }

    public void OnSendInstantMessageCommandChanged() {
    }

    public void OnStartGroupChatChanged() {
    }
}
