/*
 * Shows a group chat invitation row with the inviter's name, styled text, time and avatar, and
 * lets the user accept or reject it. bind stores the message's GroupChatInvite as the tag of both
 * buttons, so the click path reads the invite from the tapped view instead of the holder's
 * message. Both buttons use this holder as their listener: onClick dispatches on the view id to
 * handleInvite, and any other id falls back to the base row click. handleInvite does nothing while
 * disconnected; otherwise it accepts and opens the chat, or rejects, and then cancels the invite's
 * notification.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.notification.NotificationHelper;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.service.im.data.GroupInviteMessage;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

public class GroupInviteViewHolder extends BaseMessageViewHolder<GroupInviteMessage> {

    private TextView titleText;
    private TextView contentText;
    private Button cancelButton;
    private Button okButton;
    private ImageView iconView;
    private TextView timeText;

    public GroupInviteViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);

        titleText = findViewById(R.id.imp_chat_invite_title);
        contentText = findViewById(R.id.imp_chat_invite_txt);

        cancelButton = findViewById(R.id.imp_chat_invite_cancel);
        okButton = findViewById(R.id.imp_chat_invite_ok);
        iconView = findViewById(R.id.imp_chat_invite_icon);
        timeText = findViewById(R.id.group_invitation_time);

        // Registering the holder routes button taps through the overridden onClick below rather
        // than the base row handler.
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void bind(final GroupInviteMessage message) {
        super.bind(message);

        titleText.setText(message.getInviterName());
        contentText.setText(message.getStyledMessage(contentText.getContext()));
        // The timestamp is divided by 1000 before formatting, so 5000 becomes 5 and any remainder
        // is dropped.
        timeText.setText(ChatDateFormatter.formatDateAndTime(contentText.getContext(), message.getTimestamp() / 1000));

        GroupChatInvite groupInvite = message.getInvite();

        AvatarLoader.loadContactAvatar(iconView, groupInvite.getInviter());

        // Rebinding replaces the tags, so a recycled row acts on the invite it currently shows.
        cancelButton.setTag(groupInvite);
        okButton.setTag(groupInvite);
    }

    private void handleInvite(Context context, GroupChatInvite groupInvite, boolean accept) {
        // When the helper reports no connection, the invite is neither accepted nor rejected and
        // the notification stays.
        if (ChatUtils.checkNotConnectedAndToast(context)) {
            return;
        }
        Logger.log(Logger.LoggerModule.IM, this, "acceptOrRejectGroupInvite",
                "Inviter : %s, Accept: %s", groupInvite.getUri(), accept);
        if (accept) {
            groupInvite.Accept();
            // After accepting, the chat is opened by the invite's URI.
            ChatUtils.startChatByUri(context, groupInvite.getUri());
        } else {
            groupInvite.Reject();
        }
        // Runs for both accept and reject; the notification is identified by the hash code of the
        // inviter's URI.
        NotificationHelper.cancelGroupInvitation(groupInvite.getInviter().getUri().hashCode());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.imp_chat_invite_cancel:
                // The cast relies on bind having set the tag.
                handleInvite(v.getContext(), (GroupChatInvite) v.getTag(), false);
                break;
            case R.id.imp_chat_invite_ok:
                handleInvite(v.getContext(), (GroupChatInvite) v.getTag(), true);
                break;
            default:
                // Ids other than the two buttons, such as the row itself, get the base click
                // event.
                super.onClick(v);
        }
    }

}
