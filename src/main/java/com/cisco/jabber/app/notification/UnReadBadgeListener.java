/*
 * A callback that receives the type of the badge whose unread count just changed.
 */
package com.cisco.jabber.app.notification;

/**
 * Told by UnReadBadgeManager when the unread count of one badge changes.
 */
public interface UnReadBadgeListener {
    void onUnReadBadgeChanged(UnReadBadgeType unReadBadgeType);
}
