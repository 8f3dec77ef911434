/*
 * execute defers to DialogController, and the constant key keeps at most one such prompt queued at
 * a time.
 */
package app.lifecycle;

/**
 * Shows the "session about to expire" prompt once the app is in front.
 */
public class RefreshTokenAction implements NotificationAction {
    @Override
    public void execute() {
        DialogController.getInstance().showRefreshTokenDialog();
    }

    @Override
    public String getActionKey() {
        return "refresh_token_about_to_expire";
    }
}
