/*
 * Presents a conference escalation invite as a chat message item, with equals and hashCode keyed
 * by the invite guid. Two flags, accepted and declined, record the user's answer and select the
 * text: with accepted false the invite notification text is shown; after decline (accepted true,
 * declined false) the decline text with the inviter name; after acceptViaBridge (both true) an
 * empty string. The accept methods look up the conversation wrapper by the numeric conversation id
 * and either escalate and cancel the notification or, when no wrapper exists, remove the invite
 * from the invitation list.
 */
package com.cisco.jabber.service.im.data;

import android.app.Activity;
import android.content.Context;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.htmlchat.InvitationList;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationInvite;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MeetingUtils;

import app.conference.ConversationWrapper;
import app.notification.NotificationHelper;

public class ConferenceInviteMessage implements IChatMsg {

    private boolean accepted;
    private boolean declined;
    /**
     * Numeric conversation id, used both to find the conversation wrapper and, cast to int, as the
     * notification id.
     */
    private long conversationId;
    private ConferenceEscalationInvite invite;
    /**
     * Fetched once at construction from the instant message manager; used to drop the invite when
     * no wrapper is found.
     */
    private InvitationList htmlChat;

    public ConferenceInviteMessage(long conversationId, ConferenceEscalationInvite invite) {
        this.htmlChat = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getHtmlChatManager();
        this.conversationId = conversationId;
        this.invite = invite;
        accepted = false;
        declined = false;
    }

    private String getInviterDisplayName() {
        Contact inviter = getInviter();
        // Empty string when no contact comes back, instead of failing on a null contact.
        return inviter != null ? inviter.getDisplayName() : "";
    }

    @Override
    public String getSenderUri() {
        Contact inviter = getInviter();
        return inviter != null ? inviter.getUri() : "";
    }

    @Override
    public String getSenderName() {
        return getInviterDisplayName();
    }

    @Override
    public String getMessageId() {
        return "";
    }

    @Override
    public long getTimestamp() {
        return invite.getUTCTimeReceived();
    }

    @Override
    public String getMessageText(Context context) {
        String inviterDisplayName = getInviterDisplayName();
        if (isAccepted()) {
            // isPending is just the negation of declined, so this branch is reached after
            // decline() and not after acceptViaBridge().
            if (isPending()) {
                return String.format(context.getString(R.string.conference_decline_invitation),
                                     inviterDisplayName);
            }
            return "";
        } else {
            return ChatUtils.getInviteNotificationText(isWebEx());
        }
    }

    @Override
    public boolean equals(Object another) {
        // Equality and hashCode both use the guid, so two wrappers of the same invite count as one
        // in hashed collections.
        return (another instanceof ConferenceInviteMessage) && ((ConferenceInviteMessage) another)
                .invite.getGuid().equals(invite.getGuid());
    }

    public void acceptViaBridge() {
        // Both flags set, so getMessageText returns an empty string afterwards.
        accepted = true;
        declined = true;

        final ConversationWrapper wrapper = JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(conversationId);
        Logger.log(Logger.LoggerModule.CONVERSATION, this, "acceptInviteViaBridge", "accept conference invite via bridge, conversation id: %s", String.valueOf(conversationId));
        if (wrapper != null) {
            wrapper.escalateToConference(ConferenceEscalationType.Bridge);
            // The long id is cast to int to serve as the notification id.
            NotificationHelper.cancelConferenceInvitation((int) conversationId);
        } else {
            // With no wrapper to escalate, the invite is removed from the invitation list instead.
            htmlChat.removeConferenceInvite(conversationId);
        }
    }

    public void acceptViaWebEx(Activity activity) {
        // Unlike acceptViaBridge this leaves both flags unchanged, so the message text stays the
        // invite text.
        final ConversationWrapper wrapper = JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(conversationId);
        Logger.log(Logger.LoggerModule.CONVERSATION, this, "acceptInviteViaWebEx", "accept conference invite via webex, conversation id: %s", String.valueOf(conversationId));
        if (wrapper != null) {
            MeetingUtils.startCmrWithDelegate(activity, wrapper);
            NotificationHelper.cancelConferenceInvitation((int) conversationId);
        } else {
            htmlChat.removeConferenceInvite(conversationId);
        }
    }

    @Override
    public IChatMsg.MessageTypes getType() {
        return MessageTypes.LOCAL_CONFERENCE_INVITE_MESSAGE;
    }

    public void decline() {
        // accepted true with declined false makes isPending true, which selects the decline text
        // in getMessageText.
        accepted = true;
        declined = false;
    }

    @Override
    public int hashCode() {
        return invite.getGuid().hashCode();
    }

    public long getConversationId() {
        return conversationId;
    }

    public Contact getInviter() {
        String uri = invite.getConferenceInviteFrom();
        // Looks up, or creates, a contact for the invite's sender URI; this runs on every call,
        // with no caching.
        return JcfServiceManager.getInstance().getContactManager().getContactDelegate().findOrCreateContactByUri(uri, "", false);
    }

    public boolean isWebEx() {
        return invite.getTypeOfEscalatedConference() == ConferenceEscalationType.WebEx;
    }

    public boolean isPending() {
        return declined ? false : true;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void reset() {
        // Back to the constructed values, so getMessageText returns the invite text again.
        accepted = false;
        declined = false;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
