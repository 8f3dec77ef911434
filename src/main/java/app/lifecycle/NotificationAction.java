/*
 * Each implementation pairs the work to run with a key that MessageBus uses to keep one pending
 * action per key.
 */
package app.lifecycle;

/**
 * Something to show the user that had to wait until the app was in front (a dialog, a sign-in
 * page). DialogController queues it on its MessageBus and runs it on the next switchContext.
 */
public interface NotificationAction {
    void execute();

    /** Actions with the same key replace each other in the queue. */
    String getActionKey();
}
