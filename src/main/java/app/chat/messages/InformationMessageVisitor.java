/*
 * Turns an information message into display text. Visit records the message type and the
 * participant's contact, display name and uri in public fields, chooses a localized string by
 * type, and appends a formatted timestamp. Callers create the visitor with a Context for resources
 * and read the public fields after the visit. The fields are not reset at the start of visit, so
 * values from an earlier visit stay wherever the new message does not overwrite them.
 */
package app.chat.messages;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVisitor;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ChatDateFormatter;

/**
 * Builds the display text for an information message based on its type.
 */

public class InformationMessageVisitor extends ConversationMessageVisitor {

    private final Context context;

    /**
     * Starts empty. On a new visitor, a type that matches no branch leaves text as a space
     * followed by the timestamp.
     */
    public String text = "";
    public String displayName ="";
    public String uri = "";
    public InformationMessageType informationType;
    public Contact contact;

    public InformationMessageVisitor(Context context) {
        this.context = context;
    }

    @Override
    public void visit(InformationMessage message) {
        informationType = message.getInformationType();
        // Both contact fields depend on the participant being present; a message without one
        // leaves contact, displayName and uri as they were.
        if (message.getParticipant() != null)
            contact = message.getParticipant().getContact();

        // The message type is assumed non-null here, because toString is called on it for logging.
        Logger.debug(Logger.LoggerModule.IM, this, "visit", "information msg type = %s", informationType.toString());

        if (message.getParticipant() != null) {
            Contact contact = message.getParticipant().getContact();
            if (contact != null) {
                displayName = contact.getDisplayName();
                uri = contact.getUri();
            }
        }

        if (informationType == InformationMessageType.SendingFailure) {
            String sendFailureMsg;
            String chatTitle = message.getChatTitle();
            // Names the participant in the failure text. The display name is the empty string when
            // the message had no participant contact and the visitor is new.
            sendFailureMsg = context.getString(R.string.imp_chat_p2p_unable_send,displayName);
            if (TextUtils.isEmpty(chatTitle)) {
                text = sendFailureMsg;
            } else {
                if (!TextUtils.isEmpty(sendFailureMsg)) {
                    // With a chat title, the formatted text loses its last character and gains ":
                    // " plus the title. For example, "abc." with title "Team" becomes "abc: Team".
                    // An empty formatted text is skipped because the substring end would be -1.
                    text = sendFailureMsg.substring(0, sendFailureMsg.length() - 1) + ": " + chatTitle;
                }
            }
        } else if (informationType == InformationMessageType.SendingGroupChatFailure) {
            String chatTitle = message.getChatTitle();
            // Reuses the one-to-one failure string, filling it with the chat title instead of the
            // display name.
            text = context.getString(R.string.imp_chat_p2p_unable_send, chatTitle);

        } else if (informationType == InformationMessageType.SendIMPolicyFailure) {
            text = context.getString(R.string.imp_chat_p2p_policy_failure);

        } else if (informationType == InformationMessageType.GroupChatInviteDeclined) {
            text = context.getString(R.string.imp_chat_p2p_groupchat_invitation_declined, displayName);
        } else if (informationType == InformationMessageType.RemotePolicyFailure ||
                informationType == InformationMessageType.RemotePolicyFailureForDomain ||
                informationType == InformationMessageType.RemotePolicyFailureForSecuritySelf ||
                informationType == InformationMessageType.RemotePolicyFailureForSecurityPeer) {
            text = context.getString(R.string.imp_chat_p2p_remote_policy,displayName);
        } else if (informationType == InformationMessageType.IMToBlockedUser) {
            text = context.getString(R.string.imp_chat_p2p_blocked_user);
        } else if ((informationType == InformationMessageType.SendingFailure_InvalidContent)) {
            text = context.getString(R.string.imp_chat_invalid_content);
        } else if ((informationType == InformationMessageType.GroupChatSessionConflict)) {
            text = context.getString(R.string.imp_chat_groupchat_session_conflict);;
        } else if ((informationType == InformationMessageType.IMServerLoggingEnabled)) {
            text = context.getString(R.string.imp_chat_server_logging_enabled);
        } else if ((informationType == InformationMessageType.GroupChatRoomExpired)){
            text = context.getString(R.string.imp_chat_groupchat_room_expired);
        } else if (informationType == InformationMessageType.RoomCreated) {
            text = context.getString(R.string.room_created_message, displayName);
        } else if (informationType == InformationMessageType.ConversationTitleUpdatedMessage) {
            text = context.getString(R.string.conversation_title_changed, displayName, message.getChatTitle());
        } else if (informationType == InformationMessageType.NoMoreMessages) {
            text = context.getString(R.string.no_more_message);
        } else if (informationType == InformationMessageType.RoomAvatarUpdated) {
            text = context.getString(R.string.room_avatar_changed, displayName);
        }

        //Append the time to the message.
        text += " " + ChatDateFormatter.formatDateAndTime(context, message.getUtcTimeStamp() / 1000);
    }
}
