package app.callhistory;

/**
 * Listeners run on the looper of the thread that created RecentsManager.
 */
public interface RecentsListener {
    /**
     * Is called every time the recent call events are reloaded
     */
    void onRecentsChanged();
}
