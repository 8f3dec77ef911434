// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

public class CommunicationHistoryServiceObserver {
    public void OnCallEventsChanged(CommunicationHistoryItemVector callEventsAdded,
                                    CommunicationHistoryItemVector callEventsChanged) {
    }

    public void OnChatEventsChanged(CommunicationHistoryItemVector chatEventsAdded,
                                    CommunicationHistoryItemVector chatEventsChanged) {
    }

    public void OnPowerEventChanged() {
    }
}
