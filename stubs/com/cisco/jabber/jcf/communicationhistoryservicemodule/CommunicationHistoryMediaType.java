// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

public enum CommunicationHistoryMediaType {
    HISTORY_MEDIATYPE_VOICE,
    HISTORY_MEDIATYPE_VIDEO,
    HISTORY_MEDIATYPE_CHAT_SESSION,
    HISTORY_MEDIATYPE_VOICEMAIL
}
