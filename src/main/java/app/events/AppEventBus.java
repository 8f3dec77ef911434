/*
 * Every call returns the same EventBus default instance, so code posting here and code using the
 * library directly share subscribers.
 */
package app.events;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus: the library's default instance, so that events posted here reach the
 * subscribers registered anywhere in the app.
 */
public final class AppEventBus {

    private AppEventBus() {
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
