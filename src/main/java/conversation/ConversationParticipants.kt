/*
 * Pairs a conversation URI with its instant-message participant vector.
 */
package conversation

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector

class ConversationParticipants(val conversationUri: String, val participantVector: InstantMessageParticipantVector)
