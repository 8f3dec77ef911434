/*
 * Unread badge categories; the notification presenter sets the CONTACT_REQUEST count.
 */
package com.cisco.jabber.app.notification;

public enum UnReadBadgeType {
    TEAMS_CHATS,
    CONTACT_REQUEST,
    CHAT,
    PERSISTENT_CHAT,
    COMMUNICATION_HISTORY,
    VOICE_MAIL,
    BROWSER_PLUGIN,
    INVITATION
}
