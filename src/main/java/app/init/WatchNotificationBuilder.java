/*
 * Adds wearable extensions to notification builders: a background, a content icon, a page
 * previewing recent messages, and reply, call, accept and decline actions. Each public build
 * method creates an extender, fills it and returns builder.extend with it. The preview page holds
 * a conversation's last 20 messages, styled with spans: sender names bold and in the URI color,
 * message content in a lighter font and its own color.
 */
package app.init;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;

import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationCompat.WearableExtender;
import androidx.core.app.RemoteInput;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.service.im.data.GroupInviteMessage;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.ImConversationUtils;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;

import java.util.List;

public class WatchNotificationBuilder {

    /**
     * Uses the chat icon extender, adds the preview page and a reply action with the caller's
     * intent, then adds a call action only if the URI has a phone number.
     */
    public static Builder buildMessageNotification(Context context, Builder builder, String uri, PendingIntent replyIntent, Bitmap background) {

        WearableExtender wearableExtender = createBaseExtender(background);

        addMessagePage(context, wearableExtender, uri);
        addReplyAction(context, wearableExtender, replyIntent);
        addCallAction(context, wearableExtender, uri);
        return builder.extend(wearableExtender);
    }

    /**
     * Clones the intent twice so each copy carries its own reply extra: true for accept, false for
     * decline. The different request codes keep the two PendingIntents apart; with equal intents
     * and FLAG_UPDATE_CURRENT they would otherwise share one, and the extras of the second would
     * replace the first.
     */
    public static Builder buildGroupInviteNotification(Context context, Builder builder, Intent intent, Bitmap background) {
        WearableExtender wearableExtender = createBaseExtender(background);

        Intent acceptIntent = (Intent) intent.clone();
        Intent declineIntent = (Intent) intent.clone();
        //Accept
        acceptIntent.putExtra("KEY_WEARABLE_GROUP_CHAT_REPLY", true);
        PendingIntent acceptReplyIntent = MAMPendingIntent.getActivity(context, 10001, acceptIntent, IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));
        wearableExtender.addAction(
                new Action.Builder(R.drawable.ic_check_circle_tucana, context.getString(R.string.imp_chat_group_accept), acceptReplyIntent).build());
        //Decline
        declineIntent.putExtra("KEY_WEARABLE_GROUP_CHAT_REPLY", false);
        PendingIntent declineReplyIntent = MAMPendingIntent.getActivity(context, 10002, declineIntent, IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));
        wearableExtender.addAction(
                new Action.Builder(R.drawable.ic_cancel_tucana, context.getString(R.string.imp_chat_group_decline), declineReplyIntent).build());
        return builder.extend(wearableExtender);
    }

    /**
     * Uses the app logo icon and no preview page; a reply action that opens the chat for the URI,
     * with request code 1003, is added only when the URI is non-empty.
     */
    public static Builder buildNotification(Context context, Builder builder, String uri, Bitmap background) {
        WearableExtender wearableExtender = createExtender(background);
        wearableExtender.setContentIcon(R.drawable.ic_logo_notification).setContentIconGravity(Gravity.START);

        addCallAction(context, wearableExtender, uri);
        if (!TextUtils.isEmpty(uri)) {
            PendingIntent replyIntent = MAMPendingIntent.getActivity(context, 1003, ChatUtils.createChatIntentForUri(context, uri), IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));
            addReplyAction(context, wearableExtender, replyIntent);
        }
        return builder.extend(wearableExtender);
    }

    public static WearableExtender createBaseExtender(Bitmap background) {
        WearableExtender wearableExtender = createExtender(background);

        wearableExtender.setContentIcon(R.drawable.icon_title_chat_normal)
                .setContentIconGravity(Gravity.START);

        return wearableExtender;
    }

    private static WearableExtender createExtender(Bitmap background) {

        WearableExtender wearableExtender = newExtender();
        if (background != null) {
            wearableExtender.setBackground(background);
        }
        return wearableExtender;
    }

    private static WearableExtender newExtender() {
        return new WearableExtender();
    }

    /**
     * Reply text comes back under the key "ANDROID_WATCH_REPLY", which the receiving code must
     * read; the resource array supplies the preset reply choices. The action is marked as a reply
     * that shows a user interface.
     */
    public static void addReplyAction(Context context, WearableExtender wearableExtender, PendingIntent replyIntent) {
        String replyLabel = context.getString(R.string.wearable_action_reply);
        String[] replyChoices = context.getResources().getStringArray(R.array.wearable_reply_choices);
        RemoteInput remoteInput = new RemoteInput.Builder("ANDROID_WATCH_REPLY")
                .setLabel(replyLabel)
                .setChoices(replyChoices)
                .build();
        Action replyAction = new Action.Builder(R.drawable.ic_reply_tucana, replyLabel, replyIntent)
                .addRemoteInput(remoteInput)
                .setSemanticAction(Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(true)
                .build();
        wearableExtender.addAction(replyAction);

    }

    /**
     * Skipped when the URI has no phone number. The request code is the hash of the URI string, so
     * each contact gets its own PendingIntent and one contact's URI extra does not overwrite
     * another's; a null URI hashes as "null".
     */
    public static void addCallAction(Context context, WearableExtender wearableExtender, String uri) {
        if (!ContactUtils.hasPhoneNumber(uri)) {
            return;
        }
        Intent callIntent = new Intent("com.cisco.im.wearable.CHOOSENUMBER").setPackage("com.cisco.im.intune")
                .putExtra("WEARABLE_CHOOSE_NUMBER_CONTACT_URI_KEY", uri);
        PendingIntent callPendingIntent =
                MAMPendingIntent.getBroadcast(context, String.valueOf(uri).hashCode(), callIntent,
                        IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));

        Action callAction =
                new Action.Builder(R.drawable.ic_call_tucana, context.getString(R.string.keypad_call), callPendingIntent).build();
        wearableExtender.addAction(callAction);
    }

    /**
     * Adds a second page whose big text is the preview of the conversation's last 20 messages.
     */
    public static WearableExtender addMessagePage(Context context, WearableExtender wearableExtender, String uri) {
        BigTextStyle style = new BigTextStyle();
        SpannableStringBuilder previewText = buildPreviewText(context, uri, 20);
        style.bigText(previewText);
        Builder pageBuilder = new Builder(context).setStyle(style);
        Notification secondPage = pageBuilder.build();
        wearableExtender.addPage(secondPage);

        return wearableExtender;
    }

    /**
     * Unlike getIMMessagesLimited, there is no check that the limit is positive: 5 messages with
     * limit 20 gives start 0. Instant messages show the sender and text; group invites, meeting,
     * file and screen capture messages go through appendMessageWithSender; every other type is
     * skipped. A blank line follows each appended message.
     */
    private static SpannableStringBuilder buildPreviewText(Context context, String uri, int limit) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        IMConversation conversation = ImConversationUtils.getConversation(uri);
        if (conversation == null)
            return builder;

        List<IChatMsg> list = conversation.getMessages();
        if (JabberUtils.isListEmpty(list))
            return builder;

        int size = list.size();
        int start = 0;
        if (limit < size) {
            start = size - limit;
        }
        for (int i = start; i < size; ++i) {
            IChatMsg msg = list.get(i);
            IChatMsg.MessageTypes type = msg.getType();
            String text = "";
            switch (type) {
                case SELF_INSTANT_MESSAGE:
                case REMOTE_INSTANT_MESSAGE: {
                    text = msg.getText(context);
                    appendMessageLine(context, builder, msg.getSender(), text);
                    builder.append("\n\n");
                }
                break;
                case GROUP_INVITE_MESSAGE: {
                    GroupInviteMessage chatMsg = (GroupInviteMessage) msg;
                    text = chatMsg.getText(context);
                    appendMessageWithSender(context, builder, chatMsg.getSender(), text);
                    builder.append("\n\n");
                }
                break;
                case IMCOMMAND_MEETING_INVITE_MESSAGE:
                case IMCOMMAND_MEETING_HANDLED_MESSAGE:
                case SEND_FILE_TRANSFER_MESSAGE:
                case RECEIVE_FILE_TRANSFER_MESSAGE:
                case SCREEN_CAPTURE_MESSAGE: {
                    appendMessageWithSender(context, builder, msg.getSender(), msg.getText(context));
                    builder.append("\n\n");
                }
                break;
                default:
                    break;
            }
        }

        return builder;
    }

    /**
     * When the text contains the sender, everything up to and including the first occurrence is
     * dropped and the sender is shown in front. Example: sender "Ann" and "Ann sent a file" gives
     * "Ann" highlighted, then " sent a file". Otherwise the whole text is highlighted.
     */
    private static void appendMessageWithSender(Context context, SpannableStringBuilder builder, String sender, String message) {
        int start = message.indexOf(sender);
        if (start > -1) {
            String content = message.substring(start + sender.length());
            appendMessageLine(context, builder, sender, content);
        } else {
            appendHighlighted(context, builder, message);
        }
    }

    /**
     * The sender is cut to 13 characters with an ellipsis and followed by two spaces; the content
     * uses the light condensed font, the content color and size 20.
     */
    private static void appendMessageLine(Context context, SpannableStringBuilder builder, String what, String msg) {
        appendHighlighted(context, builder, JabberUtils.truncateWithEllipsis(what, 13));
        builder.append("  ");
        int color = context.getResources().getColor(R.color.wear_msg_content_color);
        JabberUtils.appendWithSpans(builder, msg, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, new TypefaceSpan("RobotoCondensed-Light"), new ForegroundColorSpan(color), new AbsoluteSizeSpan(20));
    }

    /**
     * Uses the regular condensed bold font, the URI color and size 20; each span covers only the
     * appended text.
     */
    private static void appendHighlighted(Context context, SpannableStringBuilder builder, String text) {
        int color = context.getResources().getColor(R.color.wear_msg_uri_color);
        JabberUtils.appendWithSpans(builder, text, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, new TypefaceSpan("RobotoCondensed-Regular"), new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color), new AbsoluteSizeSpan(20));
    }
}
