/*
 * A plain mutable record of one call: its id, states and type, plus the list of far-end parties
 * and this side, each held in its own nested holder.
 */
package com.cisco.jabber.app.browserplugin;

import java.util.List;

/**
 * The state of a call as the browser plugin is told about it (sent to the page as JSON).
 */
public class TelephonyConversationStateData {
    public String conversationId;
    public String state;
    public String acceptanceState;
    public String callType;
    public List<RemoteParticipant> remoteParticipants;
    public LocalParticipant localParticipant;
}
