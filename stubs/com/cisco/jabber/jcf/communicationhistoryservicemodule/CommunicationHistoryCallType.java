// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

public enum CommunicationHistoryCallType {
    HISTORY_CALLTYPE_NONE,
    HISTORY_CALLTYPE_PLACED,
    HISTORY_CALLTYPE_RECEIVED,
    HISTORY_CALLTYPE_MISSED,
    HISTORY_CALLTYPE_EN_PASSIVE
}
