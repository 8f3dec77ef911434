/*
 * Wraps a group chat invite as a chat message item: sender, id and time all come from the invite
 * and its inviter contact, the text is a fixed invite string, and equals and hashCode both use the
 * invite guid, so the same invite counts as one item in hashed collections.
 */
package com.cisco.jabber.service.im.data;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;

public final class GroupInviteMessage implements IChatMsg {

    private final GroupChatInvite invite;

    public GroupInviteMessage(GroupChatInvite invite) {
        this.invite = invite;
    }

    @Override
    public String getSenderUri() {
        // Requires a non-null inviter; there is no fallback here, unlike the conference invite.
        return invite.getInviter().getUri();
    }

    @Override
    public String getSenderName() {
        return invite.getInviter().getDisplayName();
    }

    @Override
    public String getMessageId() {
        // The invite guid doubles as message id, matching what equals and hashCode compare.
        return invite.getGuid();
    }

    @Override
    public long getTimestamp() {
        return invite.getUTCTimeReceived();
    }

    @Override
    public String getMessageText(Context context) {
        return ChatUtils.getGroupChatInviteText();
    }

    @Override
    public boolean equals(Object another) {
        return (another instanceof GroupInviteMessage) && ((GroupInviteMessage) another)
                .invite.getGuid().equals(invite.getGuid());
    }

    public Contact getInviter() {
        return invite.getInviter();
    }

    public String getInviterName() {
        return getInviter().getDisplayName();
    }

    @Override
    public IChatMsg.MessageTypes getType() {
        return MessageTypes.GROUP_INVITE_MESSAGE;
    }

    public GroupChatInvite getInvite() {
        return invite;
    }

    @Override
    public int hashCode() {
        return invite.getGuid().hashCode();
    }

    public CharSequence getStyledMessage(Context context) {
        // Applies a bold span where the inviter's display name matches within the invite text.
        return JabberUtils.highlightMatch(getMessageText(context), invite
                .getInviter().getDisplayName(), new StyleSpan(Typeface.BOLD));
    }
}
