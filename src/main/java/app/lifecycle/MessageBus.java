/*
 * Keeps a first-in first-out queue of NotificationAction objects, one per action key, and a set of
 * event names that this class never shrinks. Every method locks the instance, so callers on
 * different threads see one consistent queue.
 */
package app.lifecycle;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * DialogController's queue of actions waiting for the app to come to the front, and the set of
 * named events that have been posted.
 */
public class MessageBus {
    private final Deque<NotificationAction> actions = new ArrayDeque<>();
    private final Set<String> events = new HashSet<>();

    /** Queues the action; a queued action with the same key is replaced. */
    public synchronized void send(NotificationAction action) {
        if (action == null) {
            return;
        }
        // Removing and then appending moves a replaced key to the back: with A, B queued, sending
        // a new A leaves B, A.
        removeTask(action.getActionKey());
        actions.addLast(action);
    }

    /** Takes the oldest queued action, or null when the queue is empty. */
    public synchronized NotificationAction poll() {
        return actions.pollFirst();
    }

    /** Drops the queued action with this key, if any. */
    public synchronized void removeTask(String actionKey) {
        Iterator<NotificationAction> it = actions.iterator();
        while (it.hasNext()) {
            String key = it.next().getActionKey();
            // Null keys match each other too.
            if (key == null ? actionKey == null : key.equals(actionKey)) {
                it.remove();
            }
        }
    }

    /** Drops this action from the queue, if it is queued. */
    public synchronized void finishTask(NotificationAction action) {
        // Matches with equals, not by key, and removes only the first match.
        actions.remove(action);
    }

    /** Records that the named event happened. */
    public synchronized void post(String eventName) {
        events.add(eventName);
    }

    public synchronized boolean hasEvent(String eventName) {
        return events.contains(eventName);
    }
}
