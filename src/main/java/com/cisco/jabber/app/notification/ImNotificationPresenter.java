/*
 * Turns instant-message, file, command and contact-request events into Android notifications,
 * keeping one ChatNotification per conversation URI in the notifications map. Listener
 * registration follows sign-in: the constructor subscribes to primary-service events,
 * registerListeners hooks the presence notifier and InstantMessageManager once signed in, and
 * unregisterListeners undoes that and clears every notification. Callbacks and the public show*
 * methods build an ImNotificationData and pass it to handleNotification, which picks an avatar and
 * a NotificationHelper display call from the mode and conversation type. Conversation updates,
 * unread-count changes and NotificationActionBroadcastReceiver actions go through
 * removeNotification, which drops the map entry and cancels the shown notification together.
 */
package com.cisco.jabber.app.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.ImConversationUtils;
import com.cisco.jabber.service.im.ImNotificationData;
import com.cisco.jabber.service.im.ImNotificationListener;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.chatroom.ChatBookmarkItem;
import app.chatroom.PersistentChatManager;
import app.notification.ChatNotification;
import app.notification.NotificationHelper;
import app.presence2.SubscriptionRequestDelegate;
import app.presence2.SubscriptionRequestListener;

public class ImNotificationPresenter
        implements SubscriptionRequestListener, ImNotificationListener,
        LifeCycleManager.PrimaryServiceListener, SystemServiceManager.SystemServiceListener {
    /**
     * Keyed by conversation URI; an entry lasts from its first getOrCreateNotification until
     * removeNotification, so repeat messages for one conversation gather in one notification.
     */
    private final HashMap<String, ChatNotification> notifications =
            new HashMap<>();
    private final Context context;
    private final JcfServiceManager serviceManager;
    private SubscriptionRequestDelegate contactListManager;
    /**
     * Assigned only in registerListeners, yet getConversationType and getDisplayName(uri, false)
     * dereference it, so those paths rely on an earlier sign-in.
     */
    private InstantMessageManager imService;
    /**
     * Guards registerListeners and unregisterListeners so repeated sign-in or sign-out events
     * attach or detach listeners only once.
     */
    private boolean started;

    public ImNotificationPresenter(JcfServiceManager m) {
        this.context = (JabberApplication.requireInstance());


        this.serviceManager = m;


        // Once this is registered, a sign-in after construction arrives through
        // onPrimaryServiceSignedIn.
        this.serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);


        // Covers construction while already signed in, when no sign-in event will follow.
        if (this.serviceManager.getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
            onPrimaryServiceSignedIn();
        }
    }

    private void removeAllNotificationsInternal() {
        // Walks a copy of the keys because removeNotification deletes from the map being iterated.
        for (Object key : new ArrayList(this.notifications.keySet())) {

            String uri = (String) key;
            removeNotification(uri);
        }
    }

    private ImNotificationData buildNotificationData(String title, String messageText, String uri, IMConversationType conversationType) {
        ImNotificationData data = new ImNotificationData(title, messageText, 1, uri, conversationType);


        // Every notification built here is sticky, which sends persistent-chat ones to
        // showHomeChatNotification in handleNotification.
        data.setSticky(true);
        return data;
    }

    private IMConversationType getConversationType(String uri) {
        InstantMessageConversation conv = this.imService.getConversationByUri(uri);
        if (conv != null) {
            return conv.getConversationType();
        }
        // A URI with no known conversation is treated as persistent group chat, so outside teams
        // mode it ends in handleNotification's final branch.
        return IMConversationType.PERSISTENT_GROUP_CHAT;
    }


    private Bitmap getDefaultAvatar(boolean isPersistenChat) {
        Drawable drawable;
        if (isPersistenChat) {

            drawable = JabberApplication.getApplication().getResources().getDrawable(R.drawable.ic_default_avatar_room);
        } else {

            drawable = JabberApplication.getApplication().getResources().getDrawable(R.drawable.ic_default_avatar_chat);
        }
        // Only a bitmap drawable can be converted; any other drawable yields null, and that null
        // becomes the notification avatar.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    private ChatNotification getOrCreateNotification(ImNotificationData data, Bitmap avatar, int notificationType) {
        ChatNotification notification = this.notifications.get(data.getUri());
        // The first message for a URI creates and registers the notification with the given type
        // and the data's sticky flag; later messages keep that type and stickiness and refresh
        // only title and avatar.
        if (notification == null) {
            notification = new ChatNotification(data.getUri(), data.getTitle(), avatar, notificationType, data.getSticky());


            this.notifications.put(notification.getConversationUri(), notification);
        } else {

            notification.setConversationTitle(data.getTitle());

            notification.setAvatar(avatar);
        }

        // Runs in both branches, so each call adds one message to the conversation's list.
        notification.addMessage(data.getMessageId(), data.getMsgText());

        return notification;
    }

    private String getDisplayName(String uri, boolean defaultDisplayName) {
        // True gives the contact's display name or the URI; false tries the active conversation
        // title, then a persistent-chat bookmark name, then the raw URI.
        if (defaultDisplayName) {
            return ContactUtils.getDisplayNameOrUri(uri);
        }
        IMConversation conv = this.imService.findActiveConversation(uri);
        String title;
        if (conv != null) {

            title = conv.getTitle();
        } else {

            ChatBookmarkItem bookmark = PersistentChatManager.getInstance().findBookmarkByUri(uri);
            if (bookmark != null) {
                title = bookmark.getName();
            } else {
                title = uri;
            }
        }
        return title;
    }

    private void handleNotification(final ImNotificationData data, final boolean alert) {
        // A notification id of zero or below is dropped before any avatar load or map change.
        if (data.getNotificationId() <= 0) {
            Logger.debug(Logger.LoggerModule.NOTIFICATION, this, "handleIMNotification", "unread message count is zero, ignore.");


            return;
        }

        // In teams mode the alert argument is ignored; the data's own alert flag decides whether
        // the avatar comes from a contact lookup on its avatar URI or from its image bytes.
        if (ChatUtils.isTeamsMode()) {
            if (data.getAlert()) {

                AvatarLoader.loadAvatarIntoCallback(ContactUtils.getContactKey(ContactUtils.getContactByUri(data.getAvatarUri())), new AvatarBitmapTarget() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {

                        // The notification is created or updated only when the bitmap callback
                        // runs, so the map change follows the avatar load, not this call.
                        NotificationHelper.showMarkAsReadChatNotification(ImNotificationPresenter.this.context, ImNotificationPresenter.this.getOrCreateNotification(data, bitmap, 1025));
                    }
                });
            } else {

                AvatarLoader.loadAvatarBytes(data.getImageBytes(), new AvatarBitmapTarget() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {

                        NotificationHelper.showMarkAsReadChatNotification(ImNotificationPresenter.this.context, ImNotificationPresenter.this.getOrCreateNotification(data, bitmap, 1025));
                    }
                });
            }
        } else if (data.getType() == IMConversationType.P2P_CHAT) {
            Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "handleIMNotification", "show p2p notification");

            // P2P avatars come from the contact behind the conversation URI itself.
            AvatarLoader.loadAvatarIntoCallback(ContactUtils.getContactKey(ContactUtils.getContactByUri(data.getUri())), new AvatarBitmapTarget() {
                @Override
                public void onBitmapLoaded(Bitmap contactBitmap) {

                    NotificationHelper.showChatNotification(ImNotificationPresenter.this.context, ImNotificationPresenter.this.getOrCreateNotification(data, contactBitmap, 1003), alert);
                }
            });
        } else if (data.getType() == IMConversationType.GROUP_CHAT) {
            Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "handleIMNotification", "show group chat notification");

            NotificationHelper.showChatNotification(this.context, getOrCreateNotification(data, getDefaultAvatar(false), 1003), alert);
        } else {
            // Every type other than P2P and group chat lands here with the room avatar, including
            // the persistent-chat fallback from getConversationType.
            Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "handleIMNotification", "show persistent chat notification");

            ChatNotification notification2 = getOrCreateNotification(data, getDefaultAvatar(true), 1023);
            // Sticky data goes to the home notification; since buildNotificationData always sets
            // sticky, only data passed in through onNotification or showNotification can reach the
            // persistent group chat call.
            if (data.getSticky()) {

                NotificationHelper.showHomeChatNotification(this.context, notification2);
            } else {

                NotificationHelper.showPersistentGroupChatNotification(this.context, notification2);
            }
        }
    }

    private void onNotificationReceived(ImNotificationData data, boolean alert) {
        Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "onIMNotifyEventReceived", "%s", "do not show details");

        // Do-not-disturb is checked only on this listener path; the public show* methods call
        // handleNotification directly and are not suppressed.
        if (isDoNotDisturb()) {
            return;
        }

        handleNotification(data, alert);
    }

    private void registerListeners() {
        if (!this.started) {

            this.contactListManager = this.serviceManager.getPresenceService().getPresenceNotifier();

            this.contactListManager.addListener(this);

            this.imService = this.serviceManager.getImServiceManager().getInstantMessageManager();


            // The notification listener is in place before pending notifications are dispatched,
            // so this presenter is already registered when they go out.
            this.imService.addNotificationListener(this);


            this.imService.dispatchPendingNotifications();

            this.serviceManager.getSystemServiceManager().addSystemServiceListener(this);

            this.started = true;
        }
    }

    public static boolean isDoNotDisturb() {
        Contact contact = ContactUtils.getCurrentContact();
        // False when there is no current contact, so notifications then go ahead.
        return contact != null && contact.getPresence().getState() == PresenceState.DoNotDisturb;
    }

    public void dismissNotification(String conversationUri) {
        // Null or empty URIs are ignored.
        if (!TextUtils.isEmpty(conversationUri)) {
            removeNotification(conversationUri);
        }
    }

    public void showFileSentNotification(String endpointUri, String conversationUri) {
        // The title comes from the conversation or bookmark, while the body names the sender
        // through the file-sent format string.
        handleNotification(
                buildNotificationData(
                        getDisplayName(conversationUri, false),
                        String.format(this.context.getString(R.string.filetransfer_send_file),
                                JabberUtils.truncateForDisplay(ContactUtils.getDisplayNameOrUri(endpointUri))),
                        conversationUri,
                        getConversationType(conversationUri)),
                false
        );
    }

    public void showMessageNotification(String uri, String conversationUri, String messageText) {
        // The body is the truncated sender name, a colon and the text with no space; sender "Ann"
        // and text "hi" give "Ann:hi".
        handleNotification(
                buildNotificationData(
                        getDisplayName(conversationUri, false),
                        new StringBuilder()
                                .append(JabberUtils.truncateForDisplay(ContactUtils.getDisplayNameOrUri(uri)))
                                .append(":")
                                .append(messageText)
                                .toString(),
                        conversationUri,
                        getConversationType(conversationUri)),
                false
        );
    }

    public void showGroupChatInviteNotification(String endpointUri, String messageText) {
        if (TextUtils.isEmpty(endpointUri)) {
            Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "postGroupChatInvitePushNotification", "jid is empty");


            return;
        }
        // The sender URI's hash code is the notification id, so repeat invites from one URI reuse
        // that id; an empty message falls back to the default invite text naming the sender.
        NotificationHelper.showInvitationNotification(
                endpointUri,
                getDisplayName(endpointUri, true),
                !TextUtils.isEmpty(messageText) ? messageText : JabberApplication.getApplication().getResources().getString(R.string.imp_chat_group_invite_txt, ContactUtils.getDisplayNameOrUri(endpointUri)),
                true,
                endpointUri.hashCode()
        );
    }

    public void showImCmdNotification(String endpointUri, long imCmdId) {
        if (TextUtils.isEmpty(endpointUri)) {
            Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "postImCmdPushNotification", "jid is empty");


            return;
        }
        // Keep only the part after the last '/'
        int slashIdx = endpointUri.lastIndexOf(47);
        // A trailing slash leaves the URI whole: "a@b/c" becomes "c", while "a@b/" stays as it is.
        if (slashIdx >= 0 && slashIdx < endpointUri.length() - 1) {
            endpointUri = endpointUri.substring(slashIdx + 1);
        }
        String name = ContactUtils.getDisplayNameOrUri(endpointUri);
        String title = getDisplayName(endpointUri, true);
        // Meeting and bridge invites are shown inside filterConferenceInvitation, which returns
        // false so nothing more is posted here.
        if (!filterConferenceInvitation(endpointUri, imCmdId, title)) {
            return;
        }


        // Command codes that yield no text are logged and dropped.
        String notificationText = ImConversationUtils.getCommandText(imCmdId, name);
        if (TextUtils.isEmpty(notificationText)) {
            Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "postImCmdPushNotification", new StringBuilder().append(endpointUri).append(",notification text is empty").append(", imCmdID:").append(imCmdId).toString());


            return;
        }
        // Command notifications are always handled as P2P, whatever the conversation really is.
        handleNotification(
                buildNotificationData(title, notificationText, endpointUri, IMConversationType.P2P_CHAT),
                false
        );
    }

    public void showP2PMessageNotification(String uri, String messageText) {
        handleNotification(
                buildNotificationData(getDisplayName(uri, true), messageText, uri, IMConversationType.P2P_CHAT),
                false
        );
    }

    public void showNotification(@NonNull ImNotificationData data) {
        // Caller-supplied data goes straight to display with alert false and no do-not-disturb
        // check.
        handleNotification(data, false);
    }

    public void showCallNotification() {
        NotificationHelper.showOngoingCallNotification(this.context, JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getCurrentConversationId());
    }

    public void hideCallNotification() {
        NotificationHelper.cancelCallRelatedNotifications();
    }

    public void appendToNotification(String uri, String message) {
        // Removes the given message; when none remain the whole notification is cancelled,
        // otherwise the rest is reshown as a mark-as-read notification.
        ChatNotification notification = this.notifications.get(uri);
        if (notification != null) {

            notification.removeMessage(message);

            if (notification.getMessages().size() == 0) {

                removeNotification(uri);
            } else {

                NotificationHelper.showMarkAsReadChatNotification(this.context, notification);
            }
        }
    }

    @Override
    public void onSubscriptionRequested(Contact request) {
        if (isDoNotDisturb()) {
            return;
        }
        // Shows the new request's URI with the current total of pending requests.
        NotificationHelper.showContactRequestNotification(this.context, request.getUri(), this.contactListManager.getPendingRequests().size());
    }

    @Override
    public void onRequestResolved(Contact request) {
    }

    @Override
    public void onPendingCountChanged(int pendingCount) {
    }

    @Override
    public void onUnreadCountChanged(int incomingRequests) {
        // Updates the contact-request badge, then clears every chat notification over a copy of
        // the keys, since removeNotification edits the map.
        JcfServiceManager.getInstance().getUnReadCounter().setUnreadCount(UnReadBadgeType.CONTACT_REQUEST, incomingRequests);
        for (String key : new HashSet<>(this.notifications.keySet())) {

            removeNotification(key);
        }
    }

    @Override
    public void onNotification(ImNotificationData data) {
        onNotificationReceived(data, false);
    }

    @Override
    public void onConversationsUpdated(InstantMessageConversationVector conversations) {
        long size = conversations.size();
        // Each non-null conversation in the vector has its notification removed.
        for (int i = 0; i < size; i++) {

            InstantMessageConversation conv = conversations.get(i);
            if (conv != null) {
                removeNotification(conv.getUri());
            }
        }
    }

    @Override
    public void onConversationUpdated(InstantMessageConversation conversation) {
        if (conversation == null) {
            return;
        }
        removeNotification(conversation.getUri());
    }

    void removeNotification(String conversationUri) {
        // Package-private so NotificationActionBroadcastReceiver can call it; an absent URI leaves
        // the map unchanged but cancelConversation still runs.
        this.notifications.remove(conversationUri);

        NotificationHelper.cancelConversation(conversationUri);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        registerListeners();
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // unregisterListeners alone keeps the system service listener, as onPrepareSignOut shows,
        // so it is removed separately here.
        unregisterListeners();

        this.serviceManager.getSystemServiceManager().removeSystemServiceListener(this);
    }

    @Override
    public void onRefresh() {
        // Cancels the notification with id 1010 whenever system services refresh.
        NotificationHelper.cancelNotification(1010);
    }

    @Override
    public void onPrepareSignOut() {
        Logger.debug(Logger.LoggerModule.NOTIFICATION, this, "onPrepareSignOut", null);
        // Drops listeners and notifications before sign-out; the system service listener stays
        // until onPrimaryServiceSignedOut.
        unregisterListeners();
    }

    public void unregisterListeners() {
        if (this.started) {

            this.contactListManager.removeListener(this);

            this.imService.removeNotificationListener(this);

            // Each tracked conversation is cancelled before the global cancel; clearing the map
            // and resetting started then lets the next sign-in register afresh.
            removeAllNotificationsInternal();

            NotificationHelper.cancelAllNotifications();

            this.notifications.clear();
            this.started = false;
        }
    }

    /**
     * Returns true when imCmdId is not a meeting or bridge invite, and the caller then posts its
     * own notification. For those invites it returns false and shows an invite under the URI's
     * hash code, unless that is 0.
     */
    public boolean filterConferenceInvitation(String uri, long imCmdId, String title) {
        // Staying empty means not a conference invite, which makes the method return true below.
        String cmdTxt = "";
        if ((imCmdId == InstantMessageCommandCode.IMCMD_MEETING_INVITE.swigValue()) || (imCmdId == InstantMessageCommandCode.IMCMD_CMR_MEETING_INVITATION.swigValue())) {
            cmdTxt = JabberApplication.getApplication().getString(R.string.cmr_invite_notification_content);
        } else if (imCmdId == InstantMessageCommandCode.IMCMD_ESCALATE_TO_VIDEO_BRIDGE.swigValue()) {
            cmdTxt = JabberApplication.getApplication().getString(R.string.bridge_invite_notification_content);
        }
        if (TextUtils.isEmpty(cmdTxt)) {
            return true;
        }
        // Only a hash code of exactly 0 skips display; negative values are used as the id, and the
        // method returns false either way.
        int contactNotificationId = uri.hashCode();
        if (contactNotificationId != 0) {
            NotificationHelper.showInvitationNotification(uri, title, cmdTxt, false, contactNotificationId);
        }
        Logger.debug(Logger.LoggerModule.IM, ImNotificationPresenter.class, "filterConferenceInvitation", "show notification: " + contactNotificationId);

        return false;
    }

    public void showEncryptedNotification(String conversationUri) {
        // Uses the conversation's title and looked-up type, while the P2P variants below use the
        // contact name and a fixed P2P type.
        handleNotification(
                buildNotificationData(getDisplayName(conversationUri, false), this.context.getString(R.string.encrypted_notification), conversationUri, getConversationType(conversationUri)),
                false
        );
    }

    public void showEncryptedP2PNotification(String uri) {
        handleNotification(
                buildNotificationData(getDisplayName(uri, true), this.context.getString(R.string.encrypted_notification), uri, IMConversationType.P2P_CHAT),
                false
        );
    }

    public void showFileSentP2PNotification(String uri) {
        handleNotification(
                buildNotificationData(
                        getDisplayName(uri, true),
                        String.format(this.context.getString(R.string.filetransfer_send_file),
                                JabberUtils.truncateForDisplay(ContactUtils.getDisplayNameOrUri(uri))),
                        uri,
                        IMConversationType.P2P_CHAT),
                false
        );
    }
}
