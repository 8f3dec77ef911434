/*
 * Notification action that, when executed, passes the stored room uri and name to
 * DialogController.notifyMessage. getActionKey returns a fixed key that identifies this kind of
 * action.
 */
package app.chat.ui;

import app.lifecycle.NotificationAction;
import app.lifecycle.DialogController;

/**
 * Notification action that shows a persistent chat invitation.
 */
public class ShowInviteAction implements NotificationAction {
    private String uri;
    private String roomName;

    public ShowInviteAction(String uri, String roomName) {
        this.uri = uri;
        this.roomName = roomName;
    }

    @Override
    public void execute() {
        DialogController.getInstance().notifyMessage(uri, roomName);
    }

    @Override
    public String getActionKey() {
        return "show_persistent_chat_invitation";
    }
}
