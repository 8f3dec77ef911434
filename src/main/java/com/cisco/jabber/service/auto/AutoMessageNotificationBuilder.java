/*
 * Adds Android Auto messaging content to a notification builder supplied by the caller.
 * addConversationNotification turns a ChatNotification into an AutoMessageConversation.
 * applyConversation then sets a MessagingStyle, a visible reply action that takes remote input,
 * and an invisible mark-as-read action. Each action is a broadcast PendingIntent aimed explicitly
 * at a receiver in this package and carries the conversation id under "conversation_uri". Both
 * receivers map that id back to a live conversation through findConversation.
 */
package com.cisco.jabber.service.auto;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.IntentUtils;
import com.microsoft.intune.mam.client.app.MAMPendingIntent;

import app.notification.ChatNotification;

public class AutoMessageNotificationBuilder {

    /**
     * A null notification leaves the builder untouched, with no style and no actions added.
     */
    public static void addConversationNotification(NotificationCompat.Builder notiBuilder,
            ChatNotification conversationToNotify) {
        if (conversationToNotify != null) {
            AutoMessageConversation conversation =
                    new AutoMessageConversation(conversationToNotify.getConversationUri(),
                            conversationToNotify.getConversationTitle(), conversationToNotify.getMessageTexts());
            applyConversation(notiBuilder, conversation);
        }
    }

    private static void applyConversation(NotificationCompat.Builder builder, AutoMessageConversation conversation) {
        builder.setStyle(createMessagingStyle(conversation));

        // The conversation id must be non-null, because each action builder calls hashCode on it.
        NotificationCompat.Action replyAction = createReplyAction(conversation.getConversationId());
        builder.addAction(replyAction);

        NotificationCompat.Action markAsReadAction = createMarkAsReadAction(conversation.getConversationId());
        // Added as an invisible action, so it shows no button in the notification but is still
        // offered as an action the notification carries.
        builder.addInvisibleAction(markAsReadAction);
    }

    private static NotificationCompat.Action createMarkAsReadAction(String conversationId) {
        // conversationId.hashCode() is the request code, so each conversation gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one. The reply
        // action uses the same code, but its intent has a different component and action, so the
        // two PendingIntents stay separate.
        PendingIntent pendingIntent = MAMPendingIntent.getBroadcast(JabberApplication.getApplication(),
                conversationId.hashCode(),
                createMessageHeardIntent(conversationId),
                IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));

        return new NotificationCompat.Action.Builder(R.drawable.ic_action_mark_read,
                JabberApplication.getApplication().getString(R.string.im_chat_list_mark_as_read), pendingIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build();
    }

    private static Intent createMessageHeardIntent(String conversationId) {
        // The intent is explicit, naming AutoMessageHeardReceiver, and carries the action string
        // that receiver checks. The id goes under "conversation_uri", the key the receiver reads.
        return new Intent(JabberApplication.getApplication(), AutoMessageHeardReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("com.cisco.jabber.service.auto.ACTION_MESSAGE_HEARD")
                .putExtra("conversation_uri", conversationId);
    }

    private static Intent createReplyIntent(String conversationId) {
        // Mirrors createMessageHeardIntent but targets AutoMessageReplyReceiver with its own
        // action string. That difference is what keeps the reply PendingIntent distinct under the
        // shared request code.
        return new Intent(JabberApplication.getApplication(), AutoMessageReplyReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("com.cisco.jabber.service.auto.ACTION_MESSAGE_REPLY")
                .putExtra("conversation_uri", conversationId);
    }

    /**
     * The "self" person comes from the signed-in contact. Every message is attributed to a second
     * person named after the participant, and all messages share the conversation's single
     * timestamp.
     */
    private static NotificationCompat.MessagingStyle createMessagingStyle(AutoMessageConversation conversation) {
        String selfName;
        String selfUri;

        Contact me = ContactUtils.getCurrentContact();
        if (me != null) {
            selfName = me.getDisplayName();
            selfUri = me.getUri();
        } else {
            // When there is no current contact, the self person falls back to the name "Me" with
            // an empty key.
            selfName = "Me";
            selfUri = "";
        }

        Person person = new Person.Builder().setName(selfName).setKey(selfUri).build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(person);
        // The participant name doubles as the conversation title. For example, participant "Ann"
        // with messages ["hi", "ok"] gives title "Ann" and two messages from "Ann".
        messagingStyle.setConversationTitle(conversation.getParticipantName());

        // An empty message list produces a style with a title but no messages.
        for (String message : conversation.getMessages()) {
            Person senderPerson = new Person.Builder().setName(conversation.getParticipantName()).build();
            messagingStyle.addMessage(message, conversation.getTimestamp(), senderPerson);
        }

        return messagingStyle;
    }

    private static NotificationCompat.Action createReplyAction(String conversationId) {
        PendingIntent pendingIntent = MAMPendingIntent.getBroadcast(JabberApplication.getApplication(),
                conversationId.hashCode(), createReplyIntent(conversationId),
                IntentUtils.withMutabilityFlag(Boolean.TRUE, PendingIntent.FLAG_UPDATE_CURRENT));

        return new NotificationCompat.Action.Builder(R.drawable.ic_action_reply,
                JabberApplication.getApplication().getString(R.string.wearable_action_reply), pendingIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .addRemoteInput(createReplyRemoteInput())
                .build();
    }

    private static RemoteInput createReplyRemoteInput() {
        // "extra_remote_reply" is the key AutoMessageReplyReceiver.getReplyText reads the typed or
        // spoken text from, so the two must stay equal.
        return new RemoteInput.Builder("extra_remote_reply")
                .setLabel(JabberApplication.getApplication().getString(R.string.wearable_action_reply))
                .build();
    }

    /**
     * Package-private so both receivers can use it. It may return null, for example once a
     * conversation is no longer active, and both callers check for that.
     */
    static IMConversation findConversation(String conversationId) {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager()
                        .findActiveConversation(conversationId);
    }
}
