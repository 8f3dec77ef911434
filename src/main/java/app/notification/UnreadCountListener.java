/*
 * Receives only the badge type that changed; the new count must be read separately.
 */
package app.notification;

import com.cisco.jabber.app.notification.UnReadBadgeType;

/**
 * Told by UnreadMessageCounter when the unread count of a message badge changes.
 */
public interface UnreadCountListener {
    void onUnreadCountChanged(UnReadBadgeType type);
}
