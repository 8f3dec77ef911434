package com.cisco.jabber.service.im;

import android.content.Context;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.service.JcfServiceManager;

import app.chat.messages.InformationMessageVisitor;

public final class ImConversationUtils {
    /**
     * Compared with a message's interface name to detect information messages without a cast.
     */
    private static final String infoMessageClassName = InformationMessage.class.getSimpleName();

    /**
     * Determines if a given Chat session is of a given type.
     *
     * @param conversation the conversation.
     * @param type         the {@link IMConversationType} in question.
     * @return true if the provided conversation is non-null and of the provided type.
     */
    public static boolean isConversationType(final InstantMessageConversation conversation, final IMConversationType type) {
        // A null conversation never matches, so isGroupChat, isP2PChat and isPersistentGroupChat
        // return false for null.
        return (conversation != null) && (conversation.getConversationType() == type);
    }

    /**
     * Maps a command code to localized text naming the remote party. Codes not listed give an
     * empty string. Meeting invite and CMR meeting invitation share one text.
     */
    public static String getCommandText(final long commandCode, final String remoteDisplayName) {
        String commandText;
        if (commandCode == InstantMessageCommandCode.IMCMD_SCREENCAPTURE_FILES_INFO.swigValue()) {
            commandText = JabberApplication.getApplication().getResources().getString(R.string.filetransfer_receive_screencapture, remoteDisplayName);
        } else if (commandCode == InstantMessageCommandCode.IMCMD_MEETING_INVITE.swigValue() || commandCode == InstantMessageCommandCode.IMCMD_CMR_MEETING_INVITATION.swigValue()) {
            commandText = JabberApplication.getApplication().getResources().getString(R.string.meeting_invite_msg, remoteDisplayName);
        } else if (commandCode == InstantMessageCommandCode.IMCMD_ESCALATE_TO_VIDEO_BRIDGE.swigValue()) {
            commandText = JabberApplication.getApplication().getResources().getString(R.string.conference_invitation, remoteDisplayName);
        } else if (commandCode == InstantMessageCommandCode.IMCMD_MEETING_DECLINE.swigValue()) {
            commandText = JabberApplication.getApplication().getResources().getString(R.string.remote_decline_meeting, remoteDisplayName);
        } else if (commandCode == InstantMessageCommandCode.IMCMD_MEETING_ACCEPT.swigValue()) {
            commandText = JabberApplication.getApplication().getResources().getString(R.string.remote_accept_meeting, remoteDisplayName);
        } else {
            commandText = "";
        }
        return commandText;
    }

    /**
     * Get the conversation object for a specific conversation Id
     */
    public static IMConversation getConversation(final String conversationId) {
        return JcfServiceManager.getInstance().getImServiceManager().getConversation(conversationId);
    }

    /**
     * Checks if input chat is group chat or not
     *
     * @param chat  The chat.
     * @return true if chat is group chat, otherwise return false.
     */
    public static boolean isGroupChat(final InstantMessageConversation chat) {
        return ImConversationUtils.isConversationType(chat, IMConversationType.GROUP_CHAT);
    }

    /**
     * Checks if input message is historical and not a server logging message.
     *
     * @param message The conversation message to be check
     * @return true if the message is historical and not a server logging message.
     */
    public static boolean isDisplayableHistorical(ConversationMessage message, Context context) {
        // The message must be non-null; the server logging check runs first.
        return !isServerLoggingMessage(message, context) && message.getIsHistorical();
    }

    /**
     * Checks if input chat is P2P chat or not
     *
     * @param chat chat
     * @return true if chat is P2P chat, otherwise return false.
     */
    public static boolean isP2PChat(final InstantMessageConversation chat) {
        return ImConversationUtils.isConversationType(chat, IMConversationType.P2P_CHAT);
    }

    /**
     * Checks if input chat is PersistentGroup chat or not
     *
     * @param chat  The chat.
     * @return true if chat is PersistentGroup chat, otherwise return false.
     */
    public static boolean isPersistentGroupChat(final InstantMessageConversation chat) {
        return ImConversationUtils.isConversationType(chat, IMConversationType.PERSISTENT_GROUP_CHAT);
    }

    /**
     * Checks if input message is of type information message and the information type is IMServerLoggingEnabled.
     *
     * @param message conversation message
     * @return true if message is of information type IMServerLoggingEnabled, otherwise false.
     */
    public static boolean isServerLoggingMessage(ConversationMessage message, Context context) {
        boolean result = false;

        // Only information messages are visited, and for all others the result stays false. The
        // visitor fills in informationType.
        if (message.getInterfaceName().equals(infoMessageClassName)) {
            InformationMessageVisitor visitor = new InformationMessageVisitor(context);
            message.AcceptVisitor(visitor);
            if (visitor.informationType == InformationMessageType.IMServerLoggingEnabled) {
                result = true;
            }
        }
        return result;
    }
}
