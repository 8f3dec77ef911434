/*
 * An immutable event carrying the new notification count for the browser plugin tab in use, fixed
 * when it is built.
 */
package com.cisco.jabber.app.browserplugin;

/**
 * Posted when the notification count of the browser plugin tab in use changes.
 */
public final class HitCountChangedEvent {
    private final int hitCount;

    public HitCountChangedEvent(int hitCount) {
        this.hitCount = hitCount;
    }

    public int getHitCount() {
        return hitCount;
    }
}
