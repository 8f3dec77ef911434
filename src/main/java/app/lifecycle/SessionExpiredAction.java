/*
 * execute asks DialogController for the dialog, and the constant key lets a new request replace a
 * queued one.
 */
package app.lifecycle;

/**
 * Shows the "session expired" dialog once the app is in front.
 */
public class SessionExpiredAction implements NotificationAction {
    @Override
    public void execute() {
        DialogController.getInstance().showTokenExpiredDialog();
    }

    @Override
    public String getActionKey() {
        return "session_expired";
    }
}
