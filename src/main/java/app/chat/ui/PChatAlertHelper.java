/*
 * Turns a persistent chat room constraint into an alert for the user. handleConstraint is the
 * entry point. A uri registered through addPending skips exactly one alert; otherwise showAlert
 * builds a title and message and shows a dialog while the app is active, or a notification when it
 * is not. The static builders pick strings from the constraint, whether the bookmark is still
 * known to PersistentChatManager, the bookmark's affiliation, and whether the uri is the active
 * room. An empty message means no alert is shown.
 */
package app.chat.ui;

import android.text.TextUtils;

import app.chatroom.PersistentChatManager;
import app.notification.NotificationHelper;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmark;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomConstraint;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.JabberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows persistent chat room constraint alerts.
 */
public class PChatAlertHelper {

    // rooms whose next constraint alert is skipped
    private List<String> pendingAlerts = new ArrayList<>();

    /**
     * The room name falls back to the uri unless the bookmark is passed and still found by uri,
     * e.g. a room that has no bookmark is shown by its uri.
     */
    public static String buildMessage(PersistentChatRoomConstraint constraint, String uri, PersistentChatBookmark bookmark) {
        String message;

        String roomName = uri;
        if (bookmark != null && PersistentChatManager.getInstance().findBookmarkByUri(uri) != null) {
            roomName = bookmark.getName();
        }

        if (constraint == PersistentChatRoomConstraint.MembershipRequired) {
            // A bookmark counts only when it is passed and still found in the manager. Otherwise
            // MembershipRequired is read as a failed join, not a removal.
            if (bookmark != null && PersistentChatManager.getInstance().findBookmarkByUri(uri) != null) {
                // remove member
                PersistentChatRoomAffiliation affiliation = bookmark.getAffiliation();
                // Admins and owners get the moderator notice, which does not include the room
                // name.
                if (affiliation == PersistentChatRoomAffiliation.AffiliationAdmin ||
                        affiliation == PersistentChatRoomAffiliation.AffiliationOwner) {
                    // owner gets moderator notice
                    message = JabberApplication.getApplication().getString(R.string.pchat_private_room_remove_moderator_msg);
                } else {
                    message = JabberApplication.getApplication().getString(R.string.pchat_private_room_remove_member_msg, roomName);
                }
            } else {
                // cannot join
                message = JabberApplication.getApplication().getString(R.string.pchat_join_restricted_room_msg);
            }
        } else if (constraint == PersistentChatRoomConstraint.KickedFromTheRoom) {
            // removed from public room as member
            message = JabberApplication.getApplication().getString(R.string.pchat_public_room_remove_member_msg, roomName);
        } else if (constraint == PersistentChatRoomConstraint.RoomDestroyed) {
            // Destroying the active room gives a message without a name. For any other room, the
            // message names it.
            if (TextUtils.equals(uri, PersistentChatManager.getInstance().getActiveUri())) {
                message = JabberApplication.getApplication().getString(R.string.pchat_room_destroyed_msg);
            } else {
                message = JabberApplication.getApplication().getString(R.string.pchat_room_deleted_msg, roomName);
            }
        } else if (constraint == PersistentChatRoomConstraint.MaxOccupancyLimitReached) {
            // cannot join, reach max occupancy limit
            message = JabberApplication.getApplication().getString(R.string.pchat_join_room_max_limit_msg);
        } else {
            // Any other constraint gives an empty message, which showAlert treats as "show
            // nothing".
            message = "";
        }

        return message;
    }

    public static int buildTitle(PersistentChatRoomConstraint constraint, String uri, PersistentChatBookmark bookmark) {
        // This default stays for KickedFromTheRoom, MembershipRequired with a known bookmark, and
        // RoomDestroyed of a room that is not active. For example, destroying the active room
        // yields the cannot-join title.
        int titleId = R.string.update_room_title;

        if (constraint == PersistentChatRoomConstraint.MembershipRequired) {
            if (bookmark != null && PersistentChatManager.getInstance().findBookmarkByUri(uri) != null) {
                // remove member
            } else {
                // cannot join
                titleId = R.string.pchat_cannot_join_title;
            }
        } else if (constraint == PersistentChatRoomConstraint.MaxOccupancyLimitReached) {
            // cannot join, reach max occupancy limit
            titleId = R.string.pchat_cannot_join_title;
        } else if (constraint == PersistentChatRoomConstraint.RoomDestroyed) {
            if (TextUtils.equals(uri, PersistentChatManager.getInstance().getActiveUri())) {
                // cannot join
                titleId = R.string.pchat_cannot_join_title;
            }
        }

        return titleId;
    }

    private void showAlert(PersistentChatRoomConstraint constraint, String uri, PersistentChatBookmark bookmark) {
        int title = buildTitle(constraint, uri, bookmark);
        String message = buildMessage(constraint, uri, bookmark);
        // The log runs before the empty check, so constraints that produce no alert are still
        // logged.
        Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, this, "showPChatRoomConstraintAlert", "Message:" + message);
        if (TextUtils.isEmpty(message)) {
            return;
        }

        JabberApplication appContext = JabberApplication.getApplication();
        // The dialog and the notification receive the same title id and message.
        if (JabberUtils.isJabberActive()) {
            // when jabber is active, show dialog
            DialogActivity.showDialog(appContext,
                    title,
                    message,
                    R.string.ok,
                    true);
        } else {
            // when jabber is not active, show notification
            NotificationHelper.showDialogNotification(appContext, title, message);
        }
    }

    public void addPending(String uri){
        // Duplicates are ignored, so calling addPending twice for a uri still skips only one
        // alert.
        if(!pendingAlerts.contains(uri)) {
            pendingAlerts.add(uri);
        }
    }

    public void clearPending(){
        pendingAlerts.clear();
    }

    public void handleConstraint(PersistentChatRoomConstraint constraint, String uri, PersistentChatBookmark bookmark) {
        // The uri is removed when its alert is skipped. After addPending(u), the first constraint
        // for u is silent and the second is shown.
        if (pendingAlerts.contains(uri)) {
            // skip the alert once for this room
            pendingAlerts.remove(uri);
        } else {
            showAlert(constraint, uri, bookmark);
        }
    }
}
