/*
 * Registers itself with the badge manager on construction and never unregisters. getTotalCount
 * asks the manager for each of three message types and sums them, and onUnReadBadgeChanged
 * forwards only those three types to the listeners.
 */
package app.notification;

import com.cisco.jabber.app.notification.UnReadBadgeListener;
import com.cisco.jabber.app.notification.UnReadBadgeManager;
import com.cisco.jabber.app.notification.UnReadBadgeType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The unread message total (chats, rooms and Teams chats) read from the badge counts, with
 * listeners told when one of those counts changes.
 */
public class UnreadMessageCounter implements UnReadBadgeListener {
    private static final UnReadBadgeType[] MESSAGE_TYPES = {
            UnReadBadgeType.TEAMS_CHATS,
            UnReadBadgeType.CHAT,
            UnReadBadgeType.PERSISTENT_CHAT
    };

    private final UnReadBadgeManager badgeManager;
    /**
     * Copy-on-write lets a listener add or remove listeners while it is being notified without
     * breaking the loop.
     */
    private final List<UnreadCountListener> listeners = new CopyOnWriteArrayList<>();

    public UnreadMessageCounter(UnReadBadgeManager badgeManager) {
        this.badgeManager = badgeManager;
        badgeManager.addListener(this);
    }

    public int getTotalCount() {
        int total = 0;
        for (UnReadBadgeType type : MESSAGE_TYPES) {
            // Counts are read fresh on each call, never cached: 2 TEAMS_CHATS, 3 CHAT and 0
            // PERSISTENT_CHAT give 5.
            total += badgeManager.getUnreadCount(type);
        }
        return total;
    }

    /** A listener added twice is told once. */
    public void addListener(UnreadCountListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UnreadCountListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onUnReadBadgeChanged(UnReadBadgeType unReadBadgeType) {
        for (UnReadBadgeType type : MESSAGE_TYPES) {
            // Badge types outside MESSAGE_TYPES are ignored; on a match, each listener is told
            // once and the scan stops.
            if (type == unReadBadgeType) {
                for (UnreadCountListener listener : listeners) {
                    listener.onUnreadCountChanged(unReadBadgeType);
                }
                return;
            }
        }
    }
}
