/*
 * Keeps one count per badge type and notifies listeners synchronously, on the thread that called
 * setUnreadCount. Readers use getUnreadCount or the named shortcuts, which all return 0 for a type
 * never set.
 */
package com.cisco.jabber.app.notification;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the unread count of each badge (UnReadBadgeType) and tells listeners when one changes.
 * The parts that own the counts report them through setUnreadCount.
 */
public class UnReadBadgeManager {
    /**
     * An EnumMap keyed by badge type; a type absent from the map reads as 0.
     */
    private final Map<UnReadBadgeType, Integer> counts = new EnumMap<>(UnReadBadgeType.class);
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * disturbing the loop in progress.
     */
    private final List<UnReadBadgeListener> listeners = new CopyOnWriteArrayList<>();

    /** A listener added twice is told once. */
    public void addListener(UnReadBadgeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UnReadBadgeListener listener) {
        listeners.remove(listener);
    }

    /** Stores the count; listeners are told only when it differs from the stored one. */
    public void setUnreadCount(UnReadBadgeType type, int count) {
        Integer old = counts.put(type, count);
        // The first report of a type always notifies, even with 0. After that, setting 3 and then
        // 3 again notifies only once.
        if (old == null || old != count) {
            for (UnReadBadgeListener listener : listeners) {
                listener.onUnReadBadgeChanged(type);
            }
        }
    }

    public int getUnreadCount(UnReadBadgeType type) {
        Integer count = counts.get(type);
        return count == null ? 0 : count;
    }

    /** The voicemail badge, the one the side menu shows. */
    public int getUnreadCount() {
        return getUnreadCount(UnReadBadgeType.VOICE_MAIL);
    }
    /** Missed calls (the call history badge). */
    public int getMissedCount() {
        return getUnreadCount(UnReadBadgeType.COMMUNICATION_HISTORY);
    }

    /** Unread chats, shown as the starred count on the watch. */
    public int getStarredCount() {
        return getUnreadCount(UnReadBadgeType.CHAT);
    }

    /** Unheard voicemails. */
    public int getVmCount() {
        return getUnreadCount(UnReadBadgeType.VOICE_MAIL);
    }
}
