/*
 * Pairs a JID string with a TeamsChatFilterAdapter chat filter item.
 */
package conversation

import com.cisco.jabber.im.teams.TeamsChatFilterAdapter

class ChatFilterEntry(val jID: String, val type: TeamsChatFilterAdapter.ChatFilterItem)
