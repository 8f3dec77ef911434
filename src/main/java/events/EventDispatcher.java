/*
 * A single shared instance passes posts, sticky posts and registrations to EventBus.getDefault(),
 * so every caller reaches the same bus. getInstance and getDefault return the same object, and
 * dispatch does the same as post.
 */
package events;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts events on, and registers subscribers with, the library's default bus that the rest of
 * the app uses.
 */
public final class EventDispatcher {

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public static EventDispatcher getDefault() {
        return INSTANCE;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public void dispatch(Object event) {
        post(event);
    }

    /**
     * A sticky event stays on the bus after it is posted, so a subscriber that registers later
     * still gets the last one of that type.
     */
    public void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
