/*
 * Builds, posts and cancels the app's status-bar notifications: the ongoing service entry, calls,
 * chats, invitations, voicemail, and account or configuration alerts. Most show methods start from
 * createBaseBuilder, which picks a channel from the numeric notification id through getChannelId,
 * attach a PendingIntent, and then hand off to postNotification or postOngoingNotification. Chat
 * notifications go through buildChatBuilder and postChatNotification instead, under the
 * "CONVERSATION" tag keyed by the conversation's uri hash. Sound and vibration are added to the
 * built Notification by applyAlertSound, which reads per-type user settings through
 * getSoundAndVibration and picks a URI with getSoundUri. In most show methods one numeric id
 * serves as notification id, PendingIntent request code, channel key and alert key, so changing an
 * id changes all four.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.app.notification.CallPickupNotificationActionBroadcastReceiver;
import com.cisco.jabber.app.notification.ImNotificationPresenter;
import com.cisco.jabber.app.notification.IncomingCallNotificationActionBroadcastReceiver;
import com.cisco.jabber.app.notification.NotificationActionBroadcastReceiver;
import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.contactrequest.ContactRequestActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.im.htmlchat.InvitationActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.Presence;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOption;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.auto.AutoMessageNotificationBuilder;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.signin.ui.SignInActivity;
import com.cisco.jabber.telephony.call.CallIncomingActivity;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;
import com.cisco.jabber.telephony.call.callpickup.CallPickupActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.ResourceUtils;
import com.cisco.jabber.utils.TelephonyUtil;
import com.cisco.jabber.vvm.VMListActivity;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.compat.AudioRouteState;
import app.compat.SdkLevels;
import app.init.WatchNotificationBuilder;
import app.init.WearableServiceManager;
import app.voicemail.VoicemailUtils;

/**
 * Static-only helper; the private constructor keeps it from being instantiated, and all state
 * lives in the one static manager field.
 */
public final class NotificationHelper {
    /**
     * Cached system NotificationManager, null until the first getNotificationManager call, which
     * also creates the channel group and channels.
     */
    private static NotificationManager notificationManager;

    private NotificationHelper(){
    }

    /**
     * Builds, but does not post, the persistent service notification: the title is the app name
     * and the text is str, or the computed status text when str is null or empty. The returned
     * Notification is ongoing and opens the home screen when tapped.
     */
    public static Notification getServiceOngoingNotification2(Context context, String str) {
        Logger.debug(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "getServiceOngoingNotification()", null);
        // The return value is ignored; the call is made so that the channels, including
        // "foreground_channel", exist before the builder below refers to one.
        getNotificationManager();
        String string = context.getString(R.string.app_name);
        if (TextUtils.isEmpty(str)) {
            str = getStatusText(context);
        }
        // -559038737 is the id of the ongoing service notification
        NotificationCompat.Builder when = new NotificationCompat.Builder(context, getChannelId(-559038737)).setSmallIcon(getOngoingIcon(true)).setContentTitle(string).setContentText(str).setOngoing(true).setColor(context.getResources().getColor(R.color.notification_icon_bg));
        // The builder otherwise stamps the current time, so a fixed when of 0 keeps the timestamp
        // constant each time this notification is rebuilt.
        when.setWhen(0);
        // Request code 0 with FLAG_IMMUTABLE; this PendingIntent is not keyed by the notification
        // id like most others here.
        PendingIntent contentIntent = MAMPendingIntent.getActivity(context, 0, Navigator.createHomeIntent(context), PendingIntent.FLAG_IMMUTABLE);
        when.setContentIntent(contentIntent);
        return when.build();
    }

    /**
     * Maps a notification id or chat type to a (sound, vibrate) pair from the user's settings,
     * then applies the in-call overrides. Example: id 1003 reads the receive-chats settings; if a
     * call is active and mute-sound-on-call is set, sound becomes false while vibration keeps its
     * setting unless vibration-off-on-call is also set. Ids not listed, such as 1005, 1009 or
     * 1029, return (false, false).
     */
    private static Pair<Boolean, Boolean> getSoundAndVibration(int id) {
        SettingsDelegate s = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        boolean isSoundOn = false;
        boolean isVibrateOn = false;
        switch (id) {
            case 1001:
                isSoundOn = s.isReceiveCallsSounds();
                isVibrateOn = s.isReceiveCallsVibrations();
                break;
            case 1008:
                isSoundOn = s.isReceiveVoicemailsSounds();
                isVibrateOn = s.isReceiveVoicemailsVibrations();
                break;
            case 1010:
                isSoundOn = s.isSendChatsSounds();
                isVibrateOn = s.isSendChatsVibrations();
                break;
            case 1011:
            case 1012:
            case 1014:
            // These five ids always request both sound and vibration, subject only to the in-call
            // overrides below.
            case 1030:
            case 1031:
                isSoundOn = true;
                isVibrateOn = true;
                break;
            case 1004:
            case 1022:
                isSoundOn = s.isReceiveRequestsSounds();
                isVibrateOn = s.isReceiveRequestsVibrations();
                break;
            case 1003:
            case 1023:
            case 1025:
            case 1032:
                isSoundOn = s.isReceiveChatsSounds();
                isVibrateOn = s.isReceiveChatsVibrations();
                break;
            default:
                break;
        }
        // The overrides run after the switch, so they also silence the always-on ids during a
        // call; each override is checked independently.
        boolean isInCall = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isInCall();
        if (isInCall) {
            if (s.isMuteSoundOnCall()) {
                isSoundOn = false;
            }
        }
        if (isInCall) {
            if (s.isVibrationOffOnCall()) {
                isVibrateOn = false;
            }
        }
        return Pair.create(Boolean.valueOf(isSoundOn), Boolean.valueOf(isVibrateOn));
    }


    /**
     * Posts nothing to the status bar; it only forwards the voicemail's id, caller name, duration
     * and contact key to the wearable service. A null voicemail does nothing, and a voicemail with
     * no matching contact sends an empty key.
     */
    public static void notifyVoicemail(Context context, Voicemail voicemail) {
        if (voicemail != null) {
            Contact contact = JcfServiceManager.getInstance().getVoicemailServiceManager().getContactDelegate().getContact(voicemail);
            String contactKey = (contact == null) ? "" : com.cisco.jabber.contact.ContactUtils.getContactKey(contact);
            WearableServiceManager.getInstance().sendVmNotification(voicemail.getUniqueIdentifier(),
                    VoicemailUtils.getCallerDisplayName(voicemail),
                    voicemail.getDuration(),
                    contactKey);
        }
    }

    /**
     * Finds the currently shown notification with this id, copies it into a new builder with
     * replyText as its content, and reposts it under the "CONVERSATION" tag with the same id so it
     * replaces the chat entry. setOnlyAlertOnce keeps the update from sounding again; when nothing
     * with that id is showing, only a warning is logged.
     */
    public static void updateRepliedChatNotification(Context context, int id, String replyText) {
        Notification sbn = findActiveNotification(id);
        if (sbn != null) {
            Notification n = new NotificationCompat.Builder(context, sbn)
                    .setOnlyAlertOnce(true)
                    .setContentText(replyText)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify("CONVERSATION", id, n);
        } else {
            Logger.warning(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "snedRepliedChatNotification", "no replied notification found");
        }
    }

    /**
     * Sets the builder's light defaults and category; setDefaults replaces any earlier defaults on
     * the builder, and vibration is added later on the built Notification by applyAlertSound, so
     * it is not lost here.
     */
    private static void applyEventCategory(NotificationCompat.Builder notification, String category) {
        notification.setDefaults(Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_LIGHTS);
        notification.setCategory(category);
    }

    /**
     * Certificate alert under id 1011, which maps to "other_channel" and always requests sound and
     * vibration unless a call overrides them; tapping opens the launcher intent.
     */
    public static void showCertificateInvalidNotification(Context context){
        String title = context.getString(R.string.certificate_not_valid);
        String contentText = context.getString(R.string.certificate_invalid_content);
        NotificationCompat.Builder builder = createBaseBuilder(context, 1011,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);

        PendingIntent launcher = MAMPendingIntent.getActivity(context, 1011,
                Navigator.createLauncherIntent(context),
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(JabberUtils.truncateForDisplay(title));
        postNotification(context, 1011, launcher, builder);
    }

    /**
     * Uses the application context, so it can be called without one, and collapses the shade
     * before posting. Id 1007 is shared with showSignInNotification, so the later of the two
     * replaces the other, and cancelAllNotifications leaves 1007 in place.
     */
    public static void showConfigChangedNotification(String configChangedTitle, Intent launcherIntent) {
        Context context = JabberApplication.getApplication();
        collapseStatusBar(context);

        String statusBarConfigChanged = context.getString(R.string.status_bar_config_changed);
        NotificationCompat.Builder notification = createBaseBuilder(context, 1007,
                R.drawable.ic_stat_notification_small_icon,
                statusBarConfigChanged,
                configChangedTitle);

        PendingIntent sign = MAMPendingIntent.getActivity(context,
                1007,
                launcherIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));

        postNotification(context, 1007, sign, notification);
    }

    /**
     * Sign-in prompt under id 1007; the SignInActivity intent carries the auth id, error code and
     * SSO flag as extras, and SINGLE_TOP reuses an activity already at the top of the task.
     */
    public static void showSignInNotification(Context variableContext,
                                              String name, long authId, long errorCode, boolean isSso){
        collapseStatusBar(variableContext);
        Intent intent = new Intent(variableContext, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("KEY_I_AUTH_ID", authId);
        intent.putExtra("KEY_I_ERROR_CODE", errorCode);
        intent.putExtra("KEY_B_SSO", isSso);
        NotificationCompat.Builder notification = createBaseBuilder(variableContext, 1007,
                R.drawable.ic_stat_notification_small_icon,
                variableContext.getString(R.string.status_bar_config_changed),
                name);
        PendingIntent sign = MAMPendingIntent.getActivity(variableContext, 1007, intent, IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        postNotification(variableContext, 1007, sign, notification);
    }

    /**
     * Contact request alert under id 1004: the jid is the title and requestCount appears as
     * content info. Id 1004 maps to "receive_request_channel", the request sound settings and the
     * invitation sound resource in getSoundUri.
     */
    public static void showContactRequestNotification(Context context, String jid, int requestCount) {
        String contactRequestNotification = context.getString(R.string.contact_request_notification);
        NotificationCompat.Builder builder = createBaseBuilder(context, 1004,
                R.drawable.ic_stat_notification_small_icon,
                jid,
                contactRequestNotification);

        // A count of 0 still shows "0"; the value is not checked.
        builder.setContentInfo(String.valueOf(requestCount));

        Intent launchIntent = new Intent(context, ContactRequestActivity.class);
        launchIntent.putExtra("LAUNCH_FROM_NOTIFICATION", true);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contactRequest = MAMPendingIntent.getActivity(context, 1004,
                launchIntent,
                IntentUtils.withMutabilityFlag(false, PendingIntent.FLAG_UPDATE_CURRENT));

        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(JabberUtils.truncateForDisplay(jid) + " " + contactRequestNotification);
        postNotification(context, 1004, contactRequest, builder);
    }

    /**
     * The "type" extra picks the content text: 1 gives the IM or contact text depending on whether
     * IM is enabled, 2 telephony, 4 voicemail, 8 contact; a missing extra counts as 1 and any
     * other value leaves the text empty. Example: type 4 shows the voicemail credentials text. Id
     * 1019 is absent from getSoundAndVibration, so applyAlertSound adds no sound or vibration.
     */
    public static void showUpdateCredentialsNotification(Context context, Intent launchIntent){
        String updateCredentials = context.getString(R.string.update_credentials_title);

        String contentText = "";
        int credentialsType = launchIntent.getIntExtra("type", 1);
        switch(credentialsType) {
            case 1:
                if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
                    contentText = context.getString(R.string.update_credentials_im_content);
                } else {
                    contentText = context.getString(R.string.update_credentials_contact_content);
                }

                break;
            case 2:
                contentText = context.getString(R.string.update_credentials_tel_content);
                break;
            case 4:
                contentText = context.getString(R.string.update_credentials_vm_content);
                break;
            case 8:
                contentText = context.getString(R.string.update_credentials_contact_content);
        }

        NotificationCompat.Builder notification = createBaseBuilder(context, 1019,
                R.drawable.ic_stat_notification_small_icon,
                updateCredentials,
                contentText);

        PendingIntent sign = MAMPendingIntent.getActivity(context, 1019,
                launchIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));

        notification.setTicker(JabberUtils.truncateForDisplay(updateCredentials));
        postNotification(context, 1019, sign, notification);
    }

    /**
     * Tapping opens the system request to exempt this package from battery optimizations; the data
     * uri names the package, and NEW_TASK lets the settings activity start from the PendingIntent.
     */
    @SuppressLint("NewApi")
    public static void showDozeModeNotification(Context context){
        String title = context.getString(R.string.doze_mode_ignore_battery_title);
        String contentText = context.getString(R.string.doze_mode_ignore_battery_msg);
        NotificationCompat.Builder builder = createBaseBuilder(context, 1016,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);

        Intent launchIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        launchIntent.setData(Uri.parse("package:" + context.getPackageName()));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contactRequest = MAMPendingIntent.getActivity(context, 1016,
                launchIntent,
                IntentUtils.withMutabilityFlag(false, PendingIntent.FLAG_UPDATE_CURRENT));

        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(contentText);
        postNotification(context, 1016, contactRequest, builder);
    }

    /**
     * Common posting path for untagged notifications: it enables auto-cancel, sets the content
     * intent, builds, and then ORs extra flags into the built Notification so the builder's own
     * flags are kept. Id 1015 gets FLAG_NO_CLEAR and every other id gets FLAG_SHOW_LIGHTS; 1012
     * also gets ONLY_ALERT_ONCE and 1008 gets LOCAL_ONLY, which keeps it from being bridged to
     * other devices. Example: 1012 ends with auto-cancel, show-lights and only-alert-once.
     */
    private static void postNotification(Context context, int notificationId, PendingIntent pendingIntent, NotificationCompat.Builder builder){
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        if (1015 == notificationId) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        if (1012 == notificationId) {
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        if (1008 == notificationId) {
            notification.flags |= Notification.FLAG_LOCAL_ONLY;
        }
        // Sound and vibration must be applied after build() because they are written to the
        // Notification object's fields, not to the builder.
        applyAlertSound(context, notification, notificationId);
        getNotificationManager().notify(notificationId, notification);
    }

    /**
     * Hunt group logout alert under id 999, the lowest id cleared by cancelAllNotifications;
     * cancelHuntGroup removes it alone.
     */
    public static void showHuntGroupLoggedOutNotification(Context context){
        String title = context.getString(R.string.hunt_group);
        String contentText = context.getString(R.string.hunt_group_logged_out_dialog_message);
        NotificationCompat.Builder builder = createBaseBuilder(context, 999,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);

        PendingIntent launcher = MAMPendingIntent.getActivity(context, 999,
                Navigator.createLauncherIntent(context),
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(contentText);
        postNotification(context, 999, launcher, builder);
    }

    /**
     * The chat intent is marked as coming from a notification and carries the conversation's uri
     * hash as the notification id, matching the id postChatNotification posts under. With
     * showCallInviteOnly the wearable group-invite extension is added and the builder's
     * auto-message part is skipped; otherwise the wearable message extension is added only when
     * getUnread() is false.
     */
    public static void showChatNotification(Context context, ChatNotification conversation, boolean showCallInviteOnly) {
        Intent intent = ChatUtils.createChatIntentForUri(context, conversation.getConversationUri());
        intent.putExtra("KEY_FROM_NOTIFICATION", true);
        intent.putExtra("KEY_NOTIFICATION_ID", conversation.getUriHash());

        NotificationCompat.Builder builder = buildChatBuilder(context, conversation, intent, !showCallInviteOnly);

        if (showCallInviteOnly) {
            WatchNotificationBuilder.buildGroupInviteNotification(context,
                    builder,
                    intent,
                    conversation.getAvatar());
        } else {
            if (!conversation.getUnread()) {
                // Request code is the uri hash, the same one buildChatBuilder uses, so both refer
                // to one PendingIntent per conversation.
                PendingIntent launchIntent = MAMPendingIntent.getActivity(context,
                        conversation.getUriHash(),
                        intent,
                        IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));

                WatchNotificationBuilder.buildMessageNotification(context,
                        builder,
                        conversation.getConversationUri(),
                        launchIntent,
                        conversation.getAvatar());
            }
        }

        postChatNotification(context, conversation, builder.build());
    }

    /**
     * conversationId must name a conversation the telephony controller knows, since getDisplayName
     * calls the delegate without a null check. Id 1009 maps to "receive_call_channel", which is
     * created with low importance. The notification goes through postOngoingNotification, so it is
     * ongoing, not auto-cancelled, and gets no alert sound.
     */
    public static void showIncomingCallNotification(Context context, String conversationId) {
        String displayName = getDisplayName(conversationId);
        collapseStatusBar(context);

        Intent intent = new Intent(context, CallIncomingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CONVERSATION_ID", conversationId);
        intent.putExtra("NEED_ENTER_ANIMATION", false);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for request 1009, so the new
        // conversation id extra is used instead of an old one.
        postOngoingNotification(context, 1009,
                MAMPendingIntent.getActivity(context, 1009,
                        intent,
                        IntentUtils.withMutabilityFlag(
                                true,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        )),
                createBaseBuilder(context,
                        1009,
                        R.drawable.ic_stat_notification_small_icon,
                        context.getString(R.string.status_bar_incoming_call),
                        displayName));

    }

    /**
     * Posts the call-progress notification under id 1029 and then starts the ringtone for the
     * conversation; the ringtone call runs whatever playRingTone is, since that flag only sets the
     * activity's enter-animation extra.
     */
    public static void showCallProgress(Context context, String conversationId, boolean playRingTone){
        getNotificationManager().notify(
                1029,
                buildCallProgressNotification(context, conversationId, playRingTone));
        CallLauncher.playRingtone(conversationId);
    }

    /**
     * Call pickup alert under id 1028, which maps to the high-importance "admit_in_lobby" channel.
     * The content intent is ONE_SHOT, so it can be used once. It is posted directly, without
     * postNotification's flags or applyAlertSound.
     */
    public static void showCallPickupNotification(Context context, String recentCallName) {
        Intent intent = new Intent(context, CallPickupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchIntent = MAMPendingIntent.getActivity(context,
                1028,
                intent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_ONE_SHOT));

        String title = context.getString(R.string.call_pickup_title);
        NotificationCompat.Builder notification = createBaseBuilder(context,
                1028,
                R.drawable.ic_stat_notification_small_icon,
                title,
                recentCallName);

        notification.setOnlyAlertOnce(true);
        notification.setAutoCancel(true);
        notification.setContentIntent(launchIntent);

        // Actions are shown in the order they are added: Ignore (receiver action 2) comes before
        // Pick up (action 1).
        PendingIntent ignorePendingIntent = CallPickupNotificationActionBroadcastReceiver.createPendingIntent(context, 2);
        notification.addAction(0, context.getString(R.string.ignore), ignorePendingIntent);

        PendingIntent pickupPendingIntent = CallPickupNotificationActionBroadcastReceiver.createPendingIntent(context, 1);
        notification.addAction(0, context.getString(R.string.call_pickup_notification_pickup), pickupPendingIntent);

        getNotificationManager().notify(1028, notification.build());
    }

    /**
     * Does nothing while do-not-disturb is on. Otherwise the avatar for jid is loaded
     * asynchronously and the notification is built only when the loader calls back. Request code,
     * channel and alert settings use 1032, while the posted id is notificationId under a group or
     * conference tag, matched by cancelGroupInvitation and cancelConferenceInvitation.
     */
    public static void showInvitationNotification(final String jid, final String titleText,
                                                  final String infoText, final boolean isGroup, final int notificationId){
        if (ImNotificationPresenter.isDoNotDisturb()) {
            Logger.debug(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "showInvitationNotification", "DND mode, not show");
            return;
        }
        AvatarLoader.loadAvatarIntoCallback(jid, new AvatarBitmapTarget() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // An id of zero or less is only logged; the notification is still posted under it.
                if (notificationId <= 0) {
                    Logger.debug(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "showInvitationNotification", "show invitation with wrong id: " + jid);
                } else {
                    Logger.debug(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "showInvitationNotification", "show invitation with id:" + notificationId);
                }
                JabberApplication application = JabberApplication.getApplication();

                Intent i = new Intent(application, InvitationActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                PendingIntent pendingIntent = MAMPendingIntent.getActivity(application,
                        1032,
                        i,
                        IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));

                NotificationCompat.Builder notification = createBaseBuilder(application,
                        1032,
                        R.drawable.ic_stat_notification_small_icon,
                        titleText,
                        infoText);

                notification.setLargeIcon(bitmap);
                notification.setOnlyAlertOnce(true);
                notification.setAutoCancel(true);
                notification.setContentIntent(pendingIntent);
                notification.setTicker(JabberUtils.truncateForDisplay(titleText) + " " + infoText);
                Notification build = notification.build();
                // Like postChatNotification, this replaces the builder's flags outright, so
                // setOnlyAlertOnce above does not survive build().
                build.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                // 1032 uses the receive-chats sound and vibration settings, and getSoundUri's
                // default branch gives the system default notification sound unless the
                // custom-sound id applies.
                applyAlertSound(application, build, 1032);
                if (isGroup) {
                    getNotificationManager().notify(
                            "GROUP_INVITATION_NOTIFICATION_TAG",
                            notificationId,
                            build);
                } else {
                    getNotificationManager().notify(
                            "CONFERENCE_INVITATION_NOTIFICATION_TAG",
                            notificationId,
                            build);
                }
            }
        });
    }

    /**
     * Generic alert with the app name as title and a string resource as text; tapping opens the
     * launcher intent through a request-code-0 immutable PendingIntent. Every caller here passes
     * 1014, 1030 or 1031, each of which maps to "other_channel" and always requests sound and
     * vibration.
     */
    public static void showSimpleNotification(Context context, @StringRes int contentTextResId, int notificationId) {
        String contentText = context.getString(contentTextResId);
        String title = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = createBaseBuilder(context,
                notificationId,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);
        // A fixed when of 0 stops repeated posts under the same id from changing the shown time.
        builder.setWhen(0);
        builder.setTicker(contentText);
        PendingIntent contentIntent = MAMPendingIntent.getActivity(context, 0, Navigator.createLauncherIntent(context), PendingIntent.FLAG_IMMUTABLE);
        postNotification(context, notificationId, contentIntent, builder);
    }


    /**
     * Certificate (LSC) expiry alert under id 1017; the caller supplies the intent opened on tap.
     */
    public static void showLscExpiryNotification(Context context, Intent launchIntent){
        String title = context.getString(R.string.lsc_expiry_title);
        String contentText = context.getString(R.string.lsc_expiry_message);
        NotificationCompat.Builder builder = createBaseBuilder(context, 1017,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);

        PendingIntent contentIntent = MAMPendingIntent.getActivity(context, 1017,
                launchIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(JabberUtils.truncateForDisplay(title));
        postNotification(context, 1017, contentIntent, builder);
    }

    /**
     * Uses the application context and collapses the shade first; tapping opens home. Id 1024 gets
     * no sound or vibration from applyAlertSound.
     */
    public static void showBiometricLoginNotification(String message){
        Context context = JabberApplication.getApplication();
        collapseStatusBar(context);
        String title = context.getString(R.string.biometric_login_title);
        NotificationCompat.Builder builder = createBaseBuilder(context, 1024,
                R.drawable.ic_stat_notification_small_icon,
                title,
                message);
        PendingIntent intent = MAMPendingIntent.getActivity(context, 1024,
                Navigator.createHomeIntent(context),
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        postNotification(context, 1024, intent, builder);
    }

    /**
     * Meeting URL change alert under id 1018; the caller supplies the intent opened on tap.
     */
    public static void showMeetingUrlChangeNotification(Context context, Intent launchIntent){
        String title = context.getString(R.string.meeting_url_change_dialog_title);
        String contentText = context.getString(R.string.meeting_url_change_dialog_content);
        NotificationCompat.Builder builder = createBaseBuilder(context, 1018,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);

        PendingIntent contentIntent = MAMPendingIntent.getActivity(context,
                1018,
                launchIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(JabberUtils.truncateForDisplay(title));
        postNotification(context, 1018, contentIntent, builder);

    }


    /**
     * Posts a built chat notification under the "CONVERSATION" tag with the uri hash as id, so
     * each conversation occupies one slot and a repost replaces it. The alert settings are keyed
     * by conversation.getType(), not by a fixed id, so types 1003, 1023, 1025 and 1032 use the
     * receive-chats settings.
     */
    private static void postChatNotification(Context context, ChatNotification conversation, Notification notification) {
        // Assigning, rather than OR-ing, drops every other flag the builder set, including the one
        // from setOnlyAlertOnce. Only these two flags remain.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        applyAlertSound(context, notification, conversation.getType());
        getNotificationManager().notify(
                "CONVERSATION",
                conversation.getUriHash(),
                notification);
    }

    /**
     * Resolves the contact for calleeJid, loads its avatar asynchronously, and posts the
     * missed-call notification from the callback with showName false, so the ticker gets the
     * missed-call prefix.
     */
    public static void showMissedCallWithAvatar(final Context context, final int missedCallCount, final String calleeName, final String calleeJid) {
        AvatarLoader.loadAvatarIntoCallback(
                com.cisco.jabber.contact.ContactUtils.getContactKey(com.cisco.jabber.contact.ContactUtils.getContactByUri(calleeJid)),
                new AvatarBitmapTarget() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                NotificationHelper.showMissedCallNotification(context, missedCallCount, calleeName, calleeJid, false, bitmap);
            }
        });
    }

    /**
     * With a count of 1 or less the singular title is used and the callee name is the text;
     * otherwise the plural title is used and the text is the count plus that same plural string.
     * Example: a count of 3 gives "3 " followed by the missed-calls string.
     */
    public static void showMissedCallNotification(Context context, int missedCallCount, String calleeName, String calleeJid, boolean showName, Bitmap avatarIcon) {
        String title = null;
        String missedCallsText = null;
        if (missedCallCount <= 1) {
            title = context.getString(R.string.status_bar_missed_call);
            missedCallsText = calleeName;
        } else {
            title = context.getString(R.string.status_bar_missed_calls);
            missedCallsText = missedCallCount + " " + context.getString(R.string.status_bar_missed_calls);
        }

        NotificationCompat.Builder builder = createBaseBuilder(context,
                1001,
                R.drawable.ic_stat_notification_small_icon,
                title,
                missedCallsText);

        // The ticker is set only for a non-empty name, and showName false prefixes it with the
        // missed-call ticker string and a space.
        if (!TextUtils.isEmpty(calleeName)) {
            String caller = showName ? "" : context.getString(R.string.status_bar_missed_call_ticker) + " ";
            builder.setTicker(caller + calleeName);
        }

        // Opens home with menu 13 and the gotoMissedCall extra; id 1001 maps to
        // "receive_call_channel" and the receive-calls alert settings.
        Intent launchIntent = new Intent(context, HomeActivity2.class);
        launchIntent.putExtra("KEY_I_MENU", 13);
        launchIntent.putExtra("gotoMissedCall", true);
        PendingIntent missedCall = MAMPendingIntent.getActivity(context, 1001, launchIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(builder, Notification.CATEGORY_CALL);
        WatchNotificationBuilder.buildNotification(context, builder, calleeJid, avatarIcon);
        postNotification(context, 1001, missedCall, builder);
    }

    /**
     * The text names up to two active call participants, or the conference label when the active
     * conversation is a conference. Id 1005 maps to "foreground_channel", which is silent. It is
     * posted as ongoing without an alert.
     */
    public static void showOngoingCallNotification(Context context, String conversationId) {
        String buildCallerNames = buildCallerNames();
        // getActiveConversation is fetched twice, and the null check guards only the first call.
        if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getActiveConversation() != null
                && JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getActiveConversation().getIsConference()) {
            buildCallerNames = context.getString(R.string.recent_conference_call);
        }

        Intent i = new Intent(context, CallInProgressActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("CONVERSATION_ID", conversationId);

        PendingIntent contentIntent = MAMPendingIntent.getActivity(context,
                1005,
                i,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_CANCEL_CURRENT),
                null);
        NotificationCompat.Builder createBaseBuilder = createBaseBuilder(
                context,
                1005,
                R.drawable.ic_stat_notification_small_icon,
                context.getString(R.string.status_bar_ongoing_call),
                buildCallerNames);

        Logger.info(Logger.LoggerModule.TELEPHONY, NotificationHelper.class, "show ongoing call",
                "ongoing call name =%s, convId =%s", buildCallerNames, conversationId);

        postOngoingNotification(context, 1005, contentIntent, createBaseBuilder);
    }

    /**
     * Marks the builder ongoing and posts it untagged. Unlike postNotification it sets no
     * auto-cancel, adds no flags after build() and applies no sound or vibration.
     */
    private static void postOngoingNotification(Context context, int notificationId, PendingIntent pendingIntent, NotificationCompat.Builder builder) {
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);
        getNotificationManager().notify(notificationId, builder.build());
    }

    /**
     * Closes the notification shade by reflectively calling collapsePanels on the "statusbar"
     * system service. Any failure, such as a missing service, a missing method or a permission
     * error, is caught and logged, so callers go on to post their notification either way.
     */
    private static void collapseStatusBar(Context context) {
        try {
            Object statusbar = context.getSystemService("statusbar");
            Method collapse = statusbar.getClass().getMethod("collapsePanels");
            collapse.invoke(statusbar);
        } catch (Exception ex) {
            Logger.error(Logger.LoggerModule.TELEPHONY, NotificationHelper.class, "collapsePanels", "Exception =%s", ex);
        }
    }

    /**
     * Opens the persistent group chat for the conversation's uri with menu 11, and adds the
     * auto-message part.
     */
    public static void showPersistentGroupChatNotification(Context context, ChatNotification conversation) {
        Bundle pgExtra = new Bundle();
        pgExtra.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
        pgExtra.putInt("KEY_I_MENU", 11);
        pgExtra.putString("TO_CHAT_URI", conversation.getConversationUri());

        NotificationCompat.Builder builder = buildChatBuilder(context,
                conversation,
                ChatUtils.createChatIntent(context, conversation.getConversationUri(), pgExtra),
                true);

        postChatNotification(context, conversation, builder.build());
    }

    /**
     * Base builder shared by most non-chat notifications: the channel is chosen by
     * getChannelId(notificationId), and the content is set both as plain text and as BigTextStyle
     * so long text can expand. The title is set only when non-empty, so a null title leaves it
     * unset. Example: id 1009 gives "receive_call_channel".
     */
    private static NotificationCompat.Builder createBaseBuilder(Context context, int notificationId,
                                                                int icon, String title,
                                                                String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(notificationId))
                .setSmallIcon(icon)
                .setContentText(content)
                .setColor(ResourceUtils.getColor(R.color.notification_icon_bg))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        return builder;
    }

    /**
     * Opens home on menu 11 with the chat uri instead of opening the chat directly.
     */
    public static void showHomeChatNotification(Context context, ChatNotification conversation) {
        Intent launchIntent = new Intent(context, HomeActivity2.class);
        launchIntent.putExtra("KEY_I_MENU", 11);
        launchIntent.putExtra("TO_CHAT_URI", conversation.getConversationUri());

        NotificationCompat.Builder builder = buildChatBuilder(context,
                conversation,
                launchIntent,
                true);

        postChatNotification(context, conversation, builder.build());
    }

    /**
     * Builds a chat notification on "receive_chat_channel", whatever the conversation type. The
     * content PendingIntent uses the uri hash as request code, so each conversation has its own,
     * and FLAG_UPDATE_CURRENT refreshes its extras on repost. Swiping it away fires receiver
     * action 2 for the conversation.
     */
    private static NotificationCompat.Builder buildChatBuilder(Context context,
                                                               ChatNotification conversation,
                                                               Intent launchIntent,
                                                               boolean buildAutoMessage) {
        PendingIntent chatPendingIntent = MAMPendingIntent.getActivity(context,
                conversation.getUriHash(),
                launchIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "receive_chat_channel")
                .setSmallIcon(R.drawable.ic_stat_notification_small_icon)
                .setColor(ResourceUtils.getColor(R.color.notification_icon_bg))
                .setLargeIcon(conversation.getAvatar())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(chatPendingIntent);

        if (!TextUtils.isEmpty(conversation.getConversationTitle())) {
            builder.setContentTitle(conversation.getConversationTitle());
        }

        PendingIntent clearPendingIntent = NotificationActionBroadcastReceiver.createPendingIntent(context,
                conversation.getConversationUri(),
                conversation.getUriHash(),
                2);
        builder.setDeleteIntent(clearPendingIntent);

        // The category is set before applyChatContent; that method fills the text, ticker and
        // style, which the auto-message step may then read from the builder.
        applyEventCategory(builder, Notification.CATEGORY_MESSAGE);
        applyChatContent(builder, conversation);

        if (buildAutoMessage) {
            AutoMessageNotificationBuilder.addConversationNotification(builder, conversation);
        }

        return builder;
    }

    /**
     * Tapping opens DialogActivity with the message, the title resource and an OK button label as
     * extras. Id 1020 gets no sound or vibration from applyAlertSound.
     */
    public static void showDialogNotification(Context context, int titleId, String message){
        NotificationCompat.Builder builder = createBaseBuilder(context, 1020,
                R.drawable.ic_stat_notification_small_icon,
                context.getString(titleId),
                message);

        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("message_text", message);
        i.putExtra("title_id", titleId);
        i.putExtra("button_positive_text_id", R.string.ok);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = MAMPendingIntent.getActivity(context, 1020,
                i,
                IntentUtils.withMutabilityFlag(false, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(message);
        postNotification(context, 1020, pendingIntent, builder);
    }

    /**
     * Cancels the service notification and every untagged id from 999 to 1032 except 1007 and
     * 1030, which stay showing. Tagged entries, such as chats and invitations, are not touched,
     * because cancel(id) only matches notifications posted without a tag. Example: 1028 is
     * cancelled, while a "CONVERSATION" entry is left.
     */
    public static void cancelAllNotifications() {
        cancelNotification(-559038737);
        for (int i = 999; i < 1033; i++) {
            switch (i) {
                case 1007:
                case 1030:
                    break;
                default:
                    cancelNotification(i);
            }
        }
    }

    /**
     * Room invitation under id 1022: "receive_request_channel", the request alert settings and the
     * invitation sound. Tapping opens home on menu 11.
     */
    public static void showPchatRoomInviteNotification(Context context, String room) {
        String contentText = context.getString(R.string.pchat_room_invite_msg, room);
        NotificationCompat.Builder builder = createBaseBuilder(context,
                1022,
                R.drawable.ic_stat_notification_small_icon,
                context.getString(R.string.pchat_room_invite_title),
                contentText);

        Intent intent = new Intent(context, HomeActivity2.class);
        intent.putExtra("KEY_I_MENU", 11);

        PendingIntent pendingIntent = MAMPendingIntent.getActivity(context,
                1022,
                intent,
                IntentUtils.withMutabilityFlag(false, PendingIntent.FLAG_UPDATE_CURRENT));

        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(contentText);
        postNotification(context, 1022, pendingIntent, builder);
    }

    /**
     * Removes the call-progress notification (1029) and stops the ringtone through both the
     * ringtone manager and CallLauncher.
     */
    public static void cancelCallProgress() {
        cancelNotification(1029);
        JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();

        CallLauncher.stopRingtone2();
    }

    /**
     * Same as showDialogNotification but under id 1021, so both dialogs can be shown at once.
     */
    public static void showAlternateDialogNotification(Context context, int titleId, String message){
        NotificationCompat.Builder builder = createBaseBuilder(context, 1021,
                R.drawable.ic_stat_notification_small_icon,
                context.getString(titleId),
                message);

        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("message_text", message);
        i.putExtra("title_id", titleId);
        i.putExtra("button_positive_text_id", R.string.ok);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent dialog_notification = MAMPendingIntent.getActivity(context, 1021, i, IntentUtils.withMutabilityFlag(false, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(message);
        postNotification(context, 1021, dialog_notification, builder);
    }

    /**
     * Clears incoming (1009), missed (1001), ongoing (1005), remote hold (1006), phone disconnect
     * (1012) and secure phone verification (1013), then the call-progress notification and its
     * ringtone.
     */
    public static void cancelCallRelatedNotifications() {
        cancelNotification(1009);
        cancelNotification(1001);
        cancelNotification(1005);

        cancelNotification(1006);

        cancelNotification(1012);
        cancelNotification(1013);
        cancelCallProgress();
    }

    /**
     * Lobby alert under id 1027 on "admit_in_lobby"; the null title leaves no content title, since
     * createBaseBuilder skips empty titles. It is posted directly with only-alert-once, and
     * applyAlertSound is not applied.
     */
    public static void showParticipantWaitingNotification(Context context, String conversationID) {
        Intent i = new Intent(context, CallInProgressActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("CONVERSATION_ID", conversationID);

        PendingIntent contentIntent = MAMPendingIntent.getActivity(context,
                1027,
                i,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT),
                null);

        String title = null;
        NotificationCompat.Builder createBaseBuilder = createBaseBuilder(
                context,
                1027,
                R.drawable.ic_stat_notification_small_icon,
                title,
                context.getString(R.string.status_bar_participant_is_waiting));
        Logger.info(Logger.LoggerModule.TELEPHONY, NotificationHelper.class, "show participant waiting notification",
                "You have attendees waiting in the lobby");

        createBaseBuilder.setOnlyAlertOnce(true);
        createBaseBuilder.setAutoCancel(true);
        createBaseBuilder.setContentIntent(contentIntent);

        getNotificationManager().notify(1027, createBaseBuilder.build());
    }

    public static void cancelCallPickupNotification() {
        cancelNotification(1028);
    }

    /**
     * Phone disconnect alert under id 1012, with the alert icon; it always requests sound and
     * vibration, and postNotification adds only-alert-once. Tapping opens the internet calling
     * settings.
     */
    public static void showPhoneDisconnectNotification(Context context){
        NotificationCompat.Builder builder = createBaseBuilder(context, 1012,
                R.drawable.ic_stat_app_alert,
                context.getString(R.string.app_name),
                context.getString(R.string.phone_disconnect_notification));
        builder.setTicker(context.getString(R.string.phone_disconnect_notification));
        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        postNotification(context, 1012,
                MAMPendingIntent.getActivity(context, 1012,
                        SettingsActivity.createIntent(context, SettingId.internet_calling_settings),
                        IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT)), builder);
    }

    /**
     * Removes a conference invitation posted by showInvitationNotification under the same tag and
     * id.
     */
    public static void cancelConferenceInvitation(int uriHash) {
        getNotificationManager().cancel("CONFERENCE_INVITATION_NOTIFICATION_TAG",
                uriHash);
    }

    /**
     * Shares id 1031 with showPushTerminatingNotification, so one replaces the other.
     */
    public static void showPushTerminatedNotification(Context context) {
        showSimpleNotification(context, R.string.imp_push_terminated_text_notification,
                1031);
    }

    /**
     * Removes a group invitation posted by showInvitationNotification under the same tag and id.
     */
    public static void cancelGroupInvitation(int uriHash) {
        getNotificationManager().cancel("GROUP_INVITATION_NOTIFICATION_TAG",
                uriHash);
    }

    public static void showPushTerminatingNotification(Context context) {
        showSimpleNotification(context, R.string.imp_push_terminating_text_notification,
                1031);
    }

    public static void cancelHuntGroup() {
        cancelNotification(999);
    }

    /**
     * Remote hold alert under id 1006, with the participant's display name in the text; 1006 maps
     * to "other_channel" and gets no sound or vibration. conversationId must name a known
     * conversation, since getDisplayName calls the delegate without a null check.
     */
    public static void showRemoteHoldNotification(Context context, String aUri) {
        String displayName = getDisplayName(aUri);
        Intent i = new Intent(context, CallInProgressActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("CONVERSATION_ID", aUri);

        PendingIntent contentIntent = MAMPendingIntent.getActivity(context,
                1006,
                i,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_CANCEL_CURRENT),
                null);

        NotificationCompat.Builder createBaseBuilder = createBaseBuilder(context,
                1006,
                R.drawable.ic_stat_notification_small_icon,
                context.getString(R.string.app_name),
                context.getString(R.string.call_remote_hold_notification, displayName));

        postNotification(context, 1006, contentIntent, createBaseBuilder);
    }

    /**
     * Cancels the "CONVERSATION" entry whose id is String.hashCode of aUri, so it matches only
     * when the ChatNotification's uri hash is that same value; a null aUri throws
     * NullPointerException.
     */
    public static void cancelConversation(String aUri) {
        int hash = aUri.hashCode();
        getNotificationManager().cancel("CONVERSATION", hash);
    }

    /**
     * Secure phone verification alert under id 1013; the launcher intent has ACTION_MAIN set
     * before it is wrapped.
     */
    public static void showSecurePhoneVerificationNotification(Context context){
        String title = context.getString(R.string.app_name);
        String contentText = context.getString(R.string.secure_phone_verification_notification);
        NotificationCompat.Builder builder = createBaseBuilder(context,
                1013,
                R.drawable.ic_stat_notification_small_icon,
                title,
                contentText);

        Intent launchIntent = Navigator.createLauncherIntent(context);
        launchIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent = MAMPendingIntent.getActivity(context, 1013,
                launchIntent,
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(builder, Notification.CATEGORY_EVENT);
        builder.setTicker(contentText);

        postNotification(context, 1013, contentIntent, builder);
    }

    /**
     * Cancels only the untagged notification with this id.
     */
    public static void cancelNotification(int id) {
        getNotificationManager().cancel(id);
    }

    /**
     * An empty conversation uri falls back to the home intent; otherwise the chat intent carries
     * menu 3, the from-notification flag and the uri. A mark-as-read button sends receiver action
     * 1, while swiping away still sends action 2 from buildChatBuilder.
     */
    public static void showMarkAsReadChatNotification(Context context, ChatNotification conversation) {
        Bundle imageBundle = new Bundle();
        imageBundle.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
        imageBundle.putInt("KEY_I_MENU", 3);
        imageBundle.putBoolean("KEY_FROM_NOTIFICATION", true);
        imageBundle.putString("TO_CHAT_URI", conversation.getConversationUri());

        Intent launchIntent = null;
        if (TextUtils.isEmpty(conversation.getConversationUri())) {
            launchIntent = ChatUtils.createHomeIntent(context);
        } else {
            launchIntent = ChatUtils.createChatIntent(context, conversation.getConversationUri(), imageBundle);
        }

        NotificationCompat.Builder builder = buildChatBuilder(context,
                conversation,
                launchIntent,
                true);

        PendingIntent markAsReadChatPendingIntent = NotificationActionBroadcastReceiver.createPendingIntent(context,
                conversation.getConversationUri(),
                conversation.getUriHash(),
                1);

        builder.addAction(R.drawable.notification_mark_as_read,
                context.getString(R.string.im_chat_list_mark_as_read),
                markAsReadChatPendingIntent);

        postChatNotification(context, conversation, builder.build());
    }

    /**
     * Removes the voicemail notification and tells the wearable service it was dismissed.
     */
    public static void cancelVoicemailNotification() {
        cancelNotification(1008);
        WearableServiceManager.getInstance().notifyVmDismiss();
    }

    /**
     * Shares id 1014 with showSessionExpiredNotification, so one replaces the other.
     */
    public static void showSessionRenewalNotification(Context context){
        showSimpleNotification(context, R.string.session_needs_renewal_content, 1014);
    }

    /**
     * Each message overwrites the content text and ticker, so the last message in the list wins;
     * an empty list leaves both unset. The expanded style then shows the combined text of all
     * messages.
     */
    private static void applyChatContent(NotificationCompat.Builder builder, ChatNotification conversation) {
        for (ChatNotificationMessage msg : conversation.getMessages()) {
            builder.setContentText(msg.getText()).setTicker(msg.getText());
        }

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(conversation.getMessagesText()));
    }

    public static void showSessionExpiredNotification(Context context){
        showSimpleNotification(context, R.string.session_expired_with_dot, 1014);
    }

    /**
     * Returns the first active notification of this app with a matching id, whatever its tag, or
     * null. Exceptions from the system are logged and also give null.
     */
    private static Notification findActiveNotification(int id) {
        Notification result = null;
        try {
            StatusBarNotification[] notifications = getNotificationManager().getActiveNotifications();
            for (StatusBarNotification notification: notifications) {
                if (notification.getId() == id) {
                    result = notification.getNotification();
                    break;
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            Logger.error(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "findNotificationById", "exception:" + msg);
        }
        return result;
    }

    /**
     * Id 1030 always requests sound and vibration, and cancelAllNotifications skips it, so it
     * stays after a general clear.
     */
    public static void showSsoErrorNotification(Context context){
        showSimpleNotification(context, R.string.sso_errorcode_609, 1030);
    }

    /**
     * Joins the display names of the first two active conversation ids with a comma, for example
     * "Name1,Name2"; further ids are ignored and an empty list gives "".
     */
    private static String buildCallerNames() {
        List<String> participants = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getActiveConversationIds();
        StringBuffer callerNames = new StringBuffer();

        if (participants.size() > 0) {
            callerNames.append(getDisplayName(participants.get(0)));
            if (participants.size() > 1) {
                String displayName = getDisplayName(participants.get(1));
                callerNames.append(",").append(displayName);
            }
        }

        return callerNames.toString();
    }

    /**
     * With a count of 1 or less the singular title is used and jid is the text; otherwise the text
     * is the count followed by the plural title, for example "2 " plus that title. After posting
     * under 1008 the notification is cancelled straight away if the voicemail list is visible.
     */
    public static void showVoicemailNotification(Context context, String jid, int messageCount) {
        String title = null;
        String infoText = null;
        if (messageCount <= 1) {
            title = context.getString(R.string.status_bar_new_voice_message);
            infoText = jid;
        } else {
            title = context.getString(R.string.status_bar_new_voice_messages);
            infoText = messageCount + " " + title;
        }

        NotificationCompat.Builder notification = createBaseBuilder(context,
                1008,
                R.drawable.ic_stat_notification_small_icon,
                title,
                infoText);

        PendingIntent pendingIntent = MAMPendingIntent.getActivity(context, 1008,
                new Intent(context, VMListActivity.class),
                IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_UPDATE_CURRENT));
        applyEventCategory(notification, Notification.CATEGORY_EVENT);
        notification.setTicker(JabberUtils.truncateForDisplay(title));
        postNotification(context, 1008, pendingIntent, notification);

        if (JcfServiceManager.getInstance().getVoicemailServiceManager().getVoicemailState().isListVisible) {
            cancelVoicemailNotification();
        }
    }

    /**
     * Assumes the telephony controller returns a conversation for aUri; the delegate is used
     * without a null check.
     */
    private static String getDisplayName(String aUri) {
        TelephonyConversationDelegate conv = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversation(aUri);
        return conv.getDisplayName();
    }

    /**
     * Plays an alert immediately, without posting a notification. Sound plays only in normal
     * ringer mode, using getSoundUri; vibration (200 ms) runs in normal or vibrate mode. Example:
     * in silent mode nothing happens, even when both settings are on.
     */
    public static void playAlert(Context context, int notificationId) {
        Pair<Boolean, Boolean> soundAndVibration = getSoundAndVibration(notificationId);
        boolean playSound = soundAndVibration.first;
        boolean playVibrate = soundAndVibration.second;

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int curRingMode = am.getRingerMode();
        if(playSound && curRingMode == AudioManager.RINGER_MODE_NORMAL) {
            Uri notification = getSoundUri(context, notificationId);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            if (r != null) {
                r.play();
            }
        }

        if (playVibrate) {
            if (curRingMode == AudioManager.RINGER_MODE_NORMAL || curRingMode == AudioManager.RINGER_MODE_VIBRATE) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);
            }
        }
    }

    /**
     * Maps a notification id to one of the channel ids created in getNotificationManager; any
     * unlisted id, such as 1006 or 1019, gets "other_channel". A new channel id returned here must
     * also be created there.
     */
    private static String getChannelId(int id) {
        switch (id) {
            case 1001:
            case 1009:
                return "receive_call_channel";

            case 1027:
            case 1028:
            case 1029:
                return "admit_in_lobby";
            case -559038737:
            case 1005:
                return "foreground_channel";
            case 1004:
            case 1022:
            case 1032:
                return "receive_request_channel";
            case 1003:
            case 1023:
            case 1025:
                return "receive_chat_channel";

            case 1008:
                return "receive_voicemail_channel";

            default:
                return "other_channel";
        }
    }

    /**
     * Writes the chosen sound URI and ORs DEFAULT_VIBRATE into an already built Notification,
     * keyed by the same id or type used in getSoundAndVibration. On Android 8.0 and later the
     * channel's own sound and vibration settings take over from these fields.
     */
    public static void applyAlertSound(Context context, Notification notification, int notificationType) {
        Pair<Boolean, Boolean> soundAndVibration = getSoundAndVibration(notificationType);
        boolean playSound = soundAndVibration.first;
        boolean playVibrate = soundAndVibration.second;

        if (playSound) {
            notification.sound = getSoundUri(context, notificationType);
        }

        if (playVibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    /**
     * A conversation in ParkRevert gets the reverting title and an Ignore action, whose label is
     * empty when ignore is disabled; any other state gets the incoming-call title and Decline.
     * conversationId must name a known conversation, since conv is used without a null check.
     */
    public static Notification buildCallProgressNotification(Context context,
                                                             String conversationId,
                                                             boolean playRingTone) {
        TelephonyConversationDelegate conv = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversation(conversationId);
        String name = getDisplayName(conversationId);
        String title = null;
        String defaultAction = null;
        if (conv.getCallState() == VoiceCallState.ParkRevert) {
            title = context.getString(R.string.call_progress_reverting_call);
            defaultAction = !conv.isIgnoreDisabled() ? context.getString(R.string.call_progress_ignore) : "";
        } else {
            title = context.getString(R.string.call_progress_incoming_call);
            defaultAction = context.getString(R.string.call_progress_decline);
        }

        Intent i = new Intent(context, CallIncomingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("CONVERSATION_ID", conversationId);
        i.putExtra("NEED_ENTER_ANIMATION", playRingTone);

        PendingIntent intent = MAMPendingIntent.getActivity(context,
                1029,
                i,
                IntentUtils.withMutabilityFlag(false, PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationCompat.Builder notificationBuilder = createBaseBuilder(context,
                1029,
                R.drawable.ic_stat_notification_small_icon,
                title,
                name);
        // On Android 14 and later without full-screen-intent permission the intent only opens on
        // tap; otherwise it is a high-priority full-screen intent.
        if (SdkLevels.isAtLeastU && !getNotificationManager().canUseFullScreenIntent()) {
            notificationBuilder.setContentIntent(intent);
        } else {
            notificationBuilder.setFullScreenIntent(intent, true);
        }
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        PendingIntent declineIntent = IncomingCallNotificationActionBroadcastReceiver.createPendingIntent(context, 2, conversationId);
        // Decline (receiver action 2) is added before Answer, which fixes the button order;
        // swiping the notification away sends action 3.
        notificationBuilder.addAction(0, defaultAction, declineIntent);
        notificationBuilder.setOngoing(true);

        // On S and later Answer starts CallIncomingActivity directly with ANSWER_CALL set; earlier
        // levels send receiver action 1 instead.
        PendingIntent receiveIntent = SdkLevels.isAtLeastS ?
                createAnswerIntent(context, conversationId, playRingTone) :
                IncomingCallNotificationActionBroadcastReceiver.createPendingIntent(context, 1, conversationId);
        notificationBuilder.addAction(0, context.getString(R.string.call_progress_answer), receiveIntent);
        PendingIntent ignoreIntent = IncomingCallNotificationActionBroadcastReceiver.createPendingIntent(context, 3, conversationId);
        notificationBuilder.setDeleteIntent(ignoreIntent);

        return notificationBuilder.build();
    }

    /**
     * Picks the status line in order: not signed in gives the disconnected text; presence enabled
     * (configured, supported and IM not disabled) gives the current contact's status; phone-only
     * mode gives the telephony status; IM not disabled gives the account status; otherwise "".
     */
    private static String getStatusText(Context context) {
        boolean isSignedIn = JcfServiceManager.getInstance().getLifeCycleManager().isSignedIn();
        boolean isPresenceEnabled = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled() && ContactUtils.isPresenceSupported() && !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImDisabled();
        boolean isPhoneOnly = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode();
        String statusText = null;
        if (!isSignedIn) {
            statusText = context.getString(R.string.vvm_disconnected);
        } else if (isPresenceEnabled) {
            statusText = ContactUtils.getStatusText(context, com.cisco.jabber.contact.ContactUtils.getCurrentContact());
        } else if (isPhoneOnly) {
            statusText = TelephonyUtil.getAccountStatusText2(context);
        } else if (!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImDisabled()) {
            statusText = ChatUtils.getAccountStatusText(context);
        }
        else{
            statusText = "";
        }
        Logger.debug(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "getJabberStatusText()",
                "isSignedIn: " + isSignedIn + ", isPresenceEnabled: " + isPresenceEnabled + ", isPhoneOnly: " + isPhoneOnly + ", StatusText: " + statusText);

        return statusText;
    }

    /**
     * On the first call it caches the system manager and creates the "general_channel_group" group
     * and seven channels in one batch. Chat, request, voicemail and other channels use high or
     * default importance depending on AudioRouteState. The foreground channel is default
     * importance with sound, vibration, lights and badge off. The call channel is low importance
     * without vibration, and the lobby channel is always high importance. Later calls return the
     * cached manager.
     */
    public static NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) JabberApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("general_channel_group",
                    JabberApplication.getApplication().getString(R.string.settings_general)));
            int importance = AudioRouteState.isHighImportanceEnabled() ? NotificationManager.IMPORTANCE_HIGH :
                    NotificationManager.IMPORTANCE_DEFAULT;
            String name = JabberApplication.getApplication().getString(R.string.app_name);

            List<NotificationChannel> list = new ArrayList<>();
            NotificationChannel serviceChannel =
                    new NotificationChannel("foreground_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setSound(null, null);
            serviceChannel.enableVibration(false);
            serviceChannel.enableLights(false);
            serviceChannel.setShowBadge(false);
            serviceChannel.setDescription(JabberApplication.getApplication().getString(R.string.setting_jabber_availability_title));
            list.add(serviceChannel);

            NotificationChannel chatChannel =
                    new NotificationChannel("receive_chat_channel", JabberApplication.getApplication().getString(R.string.receive_chats_setting),
                            importance);
            chatChannel.enableLights(true);
            chatChannel.enableVibration(true);
            chatChannel.setGroup("general_channel_group");
            list.add(chatChannel);

            NotificationChannel receiveRequestsChannel =
                    new NotificationChannel("receive_request_channel",
                            JabberApplication.getApplication().getString(R.string.receive_requests_setting),
                            importance);
            receiveRequestsChannel.enableLights(true);
            receiveRequestsChannel.enableVibration(true);
            receiveRequestsChannel.setGroup("general_channel_group");
            list.add(receiveRequestsChannel);

            NotificationChannel voicemailChannel =
                    new NotificationChannel("receive_voicemail_channel",
                            JabberApplication.getApplication().getString(R.string.receive_voicemails_setting),
                            importance);
            voicemailChannel.enableLights(true);
            voicemailChannel.enableVibration(true);
            voicemailChannel.setGroup("general_channel_group");
            list.add(voicemailChannel);

            NotificationChannel receiveCallChannel =
                    new NotificationChannel("receive_call_channel",
                            JabberApplication.getApplication().getString(R.string.receive_calls_setting),
                            NotificationManager.IMPORTANCE_LOW);
            receiveCallChannel.enableLights(true);
            receiveCallChannel.enableVibration(false);
            receiveCallChannel.setGroup("general_channel_group");
            list.add(receiveCallChannel);


            NotificationChannel otherChannel =
                    new NotificationChannel("other_channel",
                            JabberApplication.getApplication().getString(R.string.others),
                            importance);
            otherChannel.enableLights(true);
            otherChannel.enableVibration(true);
            list.add(otherChannel);

            NotificationChannel lobbyChannel =
                    new NotificationChannel("admit_in_lobby",
                            JabberApplication.getApplication().getString(R.string.admit_in_lobby),
                            NotificationManager.IMPORTANCE_HIGH);
            lobbyChannel.enableLights(true);
            lobbyChannel.enableVibration(true);
            list.add(lobbyChannel);

            notificationManager.createNotificationChannels(list);
        }
        return notificationManager;
    }

    /**
     * The ringtone manager's resource id is the default for calls, voicemail, phone disconnect and
     * chat types; 1010 uses the sent-message sound, 1004 and 1022 the invitation sound, and any
     * other type 0. A result of 0 gives the system default notification URI; otherwise it becomes
     * an android.resource URI of the package and resource id. Example: 1010 with a ringtone id
     * other than 1 gives the sent_message resource URI.
     */
    private static Uri getSoundUri(Context context, int notificationType) {
        int soundId = JcfServiceManager.getInstance().getRingtoneManager().getRingtoneResId();
        int customUri = soundId;
        switch (notificationType) {
            case 1001:
            case 1008:
            case 1012:
            case 1025:
            case 1003:
            case 1023:
                break;

            case 1010:
                customUri = R.raw.sent_message;
                break;

            case 1004:
            case 1022:
                customUri = R.raw.invitation;
                break;

            default:
                customUri = 0;
        }

        Uri alertSound = (customUri == 0) ?
                Settings.System.DEFAULT_NOTIFICATION_URI :
                Uri.parse(String.format(Locale.getDefault(), "android.resource://%s/%d", context.getPackageName(), customUri));

        // a sound id of 1 selects the user's custom sound uri
        return (soundId == 1) ? JcfServiceManager.getInstance().getRingtoneManager().getNativeNotificationUri() : alertSound;
    }

    /**
     * With IM disabled the default small icon is used. Otherwise, presence gives the icon for the
     * current presence option (null presence when no option is set), phone-only mode gives the
     * telephony icon, and anything else falls back to the default.
     */
    private static int getOngoingIcon(boolean small) {
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImDisabled()) {
            return R.drawable.ic_stat_notification_small_icon;
        }

        boolean isPresenceEnabled = ContactUtils.isPresenceEnabled();
        boolean isPhoneOnly = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode();
        Logger.debug(Logger.LoggerModule.NOTIFICATION, NotificationHelper.class, "getOnGoingNotificationIcon()", "isPresenceEnabled: " + isPresenceEnabled + ", isPhonely: " + isPhoneOnly);
        int resId = R.drawable.ic_stat_notification_small_icon;
        if (isPresenceEnabled) {
            PresenceOption option = SFHelper.getPresenceService().getCurrentPresenceOption();
            Presence presence = (option != null) ? option.getPresence() : null;

            resId = small ? ContactUtils.getSmallPresenceIcon(presence) : ContactUtils.getLargePresenceIcon(presence);
        }
        else if (isPhoneOnly) {
            resId = small ? TelephonyUtil.getStatusIcon() : TelephonyUtil.getAlertIcon();
        }

        return resId;
    }

    /**
     * Same target, flags and extras as the call-progress content intent, plus ANSWER_CALL, and the
     * same request code 1029 with FLAG_CANCEL_CURRENT.
     */
    public static PendingIntent createAnswerIntent(Context context,
                                             String conversationId,
                                             boolean playRingTone) {
        Intent i = new Intent(context, CallIncomingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("CONVERSATION_ID", conversationId);
        i.putExtra("NEED_ENTER_ANIMATION", playRingTone);
        i.putExtra("ANSWER_CALL", true);
        return MAMPendingIntent.getActivity(context, 1029, i, IntentUtils.withMutabilityFlag(true, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Passing "" makes getServiceOngoingNotification2 compute the text from the current sign-in
     * and presence state.
     */
    public static Notification getDefaultOngoingNotification(Context context){
        return getServiceOngoingNotification2(context, "");
    }
}
