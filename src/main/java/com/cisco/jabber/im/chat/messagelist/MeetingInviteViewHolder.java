/*
 * Shows a meeting invitation row and handles declining and accepting it. bind fills time, avatar,
 * sender and text, shows the invitation layout, hides the handle layout and tags both buttons with
 * the message. Decline reads the invite from the button tag, marks it handled, sends a decline
 * command to the conversation and removes it from the invitation list. Accept uses the holder's
 * bound message. A converged invite opens the meeting and is removed at once. Otherwise, when
 * checkMeetingInstalled passes, a listener is set on the MeetingManager and the meeting is opened.
 * The accept command and removal then wait for joinMeeting.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.ActivityFinder;
import app.compat.ViewUtils;
import app.meeting.MeetingManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.im.htmlchat.InvitationList;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.data.MeetingInviteChatMsg;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.MeetingUtils;

public class MeetingInviteViewHolder extends BaseMessageViewHolder<MeetingInviteChatMsg> {

    /**
     * Looked up once per holder at construction and used to remove each handled invite.
     */
    private InvitationList invitationDelegate = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getHtmlChatManager();
    private TextView timeText;
    private TextView titleText;
    private TextView contentText;
    private Button cancelButton;
    private Button okButton;
    private View invitationLayout;
    private View handleLayout;
    private ImageView iconView;

    public MeetingInviteViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);

        timeText = findViewById(R.id.group_invitation_time);
        titleText = findViewById(R.id.imp_chat_invite_title);
        contentText = findViewById(R.id.imp_chat_invite_txt);

        cancelButton = findViewById(R.id.imp_chat_invite_cancel);
        okButton = findViewById(R.id.imp_chat_invite_ok);

        // These two layouts are looked up with the same throwing helper that findViewById uses.
        invitationLayout = ViewUtils.requireViewByIdOrThrow(itemView, R.id.invitationLayout);
        handleLayout = ViewUtils.requireViewByIdOrThrow(itemView, R.id.inviteHandleLayout);

        iconView = findViewById(R.id.imp_chat_invite_icon);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetingInviteChatMsg invite = (MeetingInviteChatMsg) v.getTag();
                // The invite is marked handled and not auto-accepted before the decline command is
                // sent.
                invite.setHandled(true);
                invite.setAutoAccept(false);
                // The display text is passed for all three text arguments of the command.
                JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().sendInstantMessageCommand(invite.getConversationUri(),
                        InstantMessageCommandCode.IMCMD_MEETING_DECLINE,
                        invite.getDisplayText(v.getContext()),
                        invite.getDisplayText(v.getContext()),
                        invite.getDisplayText(v.getContext()));

                // Removal is keyed by the invite's id and time.
                invitationDelegate.removeMessage(invite.getId(), invite.getTime());


            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept uses the holder's message while decline uses the button tag; bind sets
                // both to the same message.
                onAcceptClicked();
            }
        });


    }

    private void onAcceptClicked() {
        acceptMeeting(this.message);
    }

    private void acceptMeeting(final MeetingInviteChatMsg invite) {
        // Converged invites skip the listener and send no accept command.
        if (invite.isConverged()) {
            invite.openMeeting(itemView.getContext());
            invite.setHandled(true);
            invite.setAutoAccept(true);
            invitationDelegate.removeMessage(invite.getId(), invite.getTime());
        } else {
            // The hosting activity is found from the row view for the check below.
            Activity activity = ActivityFinder.findActivity(itemView);
            if (MeetingUtils.checkMeetingInstalled(activity)) {
                final MeetingManager meetingManager = JcfServiceManager.getInstance().getMeetingManager();
                // The listener is set before openMeeting, so the accept is sent only when the
                // manager calls back with a context.
                meetingManager.setListener(context -> joinMeeting(invite, meetingManager, context));
                invite.openMeeting(itemView.getContext());
            }
        }
    }

    private void joinMeeting(final MeetingInviteChatMsg invite, final MeetingManager meetingManager, Context context) {
        invite.setHandled(true);
        invite.setAutoAccept(true);
        // Mirrors the decline command with the accept code and three copies of the display text.
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().sendInstantMessageCommand(invite.getConversationUri(),
                InstantMessageCommandCode.IMCMD_MEETING_ACCEPT,
                invite.getDisplayText(context),
                invite.getDisplayText(context),
                invite.getDisplayText(context));

        invitationDelegate.removeMessage(invite.getId(), invite.getTime());
        // The listener is cleared once the accept has been sent and the invite removed.
        meetingManager.clearListener();
    }

    @Override
    public void bind(final MeetingInviteChatMsg message) {
        super.bind(message);

        timeText.setText(ChatDateFormatter.formatDateAndTime(timeText.getContext(), message.getTimestamp() / 1000));
        AvatarLoader.loadContactAvatar(iconView, message.getContact());

        // Every bind resets the two layouts, so a recycled row starts with the invitation shown
        // and the handle layout hidden.
        ViewUtils.setVisibleOrGone(invitationLayout, true);
        ViewUtils.setVisibleOrGone(handleLayout, false);

        okButton.setTag(message);
        cancelButton.setTag(message);

        titleText.setText(message.getSenderName());
        contentText.setText(message.getDisplayText(contentText.getContext()));

    }
}
