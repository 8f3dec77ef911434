/*
 * Event naming a bookmark JID and which part of it changed.
 */
package com.cisco.jabber.im.teams.event

class TeamsBookmarkChangeEvent(val jID: String, val type: Type) {
    enum class Type {
        AVATAR,
        PRESENCE,
        CONTENT,
        ALL
    }
}
