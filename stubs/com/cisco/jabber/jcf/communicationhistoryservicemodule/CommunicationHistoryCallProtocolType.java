// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

public enum CommunicationHistoryCallProtocolType {
    HISTORY_CALLPROTOCOL_TYPE_CUCM,
    HISTORY_CALLPROTOCOL_TYPE_P2P
}
