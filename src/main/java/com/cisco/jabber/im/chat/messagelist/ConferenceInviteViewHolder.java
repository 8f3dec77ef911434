package com.cisco.jabber.im.chat.messagelist;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.ActivityFinder;
import app.meeting.MeetingManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.data.ConferenceInviteMessage;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.MeetingUtils;

/**
 * Shows a conference invite in one of three states: pending answer, accepted but still pending
 * (rejoin link only), or done (hidden).
 */
public class ConferenceInviteViewHolder extends BaseMessageViewHolder<ConferenceInviteMessage> {

    private TextView timeText;
    private LinearLayout inviteLayout;
    private LinearLayout buttonsLayout;
    private TextView webexContentText;
    private TextView titleText;
    private TextView rejoinLink;
    private Button okButton;
    private Button cancelButton;
    private TextView webexLink;
    private ImageView avatar;

    public ConferenceInviteViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);

        timeText = findViewById(R.id.conference_invitation_time);
        inviteLayout = findViewById(R.id.imp_chat_invite);
        buttonsLayout = findViewById(R.id.imp_conference_buttons_layout);
        webexContentText = findViewById(R.id.imp_conference_webex_invite_content);
        titleText = findViewById(R.id.imp_conference_invite_title);
        rejoinLink = findViewById(R.id.imp_conference_rejoin_link);
        okButton = findViewById(R.id.imp_conference_invite_ok);
        cancelButton = findViewById(R.id.imp_conference_invite_cancel);
        webexLink = findViewById(R.id.imp_conference_webex_invite_link);
        avatar = findViewById(R.id.imp_conference_invite_avatar);
    }

    private void rejoinConference() {
        Activity activity = ActivityFinder.findActivity(itemView);
        if (MeetingUtils.checkMeetingInstalled(activity)) {
            joinConference(message);
        }
    }

    private boolean isMeetingOwner() {
        // OK proceeds only when the conference status equals 2001; otherwise the invalid-URI
        // dialog is shown.
        return JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().getStatus() == 2001;
    }

    private void acceptInvitation(ConferenceInviteMessage message) {
        message.acceptViaBridge();
        // Rebinds the current message so the views show the state after accepting.
        bind(this.message);
    }

    private void joinConference(ConferenceInviteMessage message) {
        MeetingManager meetingManager = JcfServiceManager.getInstance().getMeetingManager();
        // The message state changes and the rebind happen only when the meeting manager reports a
        // launch, not when acceptViaWebEx returns. The listener is cleared after the first launch.
        meetingManager.setListener(new MeetingManager.LaunchListener() {
            @Override
            public void onLaunch(Context context) {
                message.setDeclined(true);
                message.setAccepted(true);
                bind(message);
                meetingManager.clearListener();
            }
        });
        message.acceptViaWebEx(ActivityFinder.findActivity(itemView));
    }

    private void onOkClicked(View v) {
        if (isMeetingOwner()) {
            acceptInvitation(message);
        } else {
            CallLauncher.showInvalidUriDialog(v.getContext());
        }
    }

    private void onCancelClicked(View v) {
        message.decline();
        bind(this.message);
    }

    @Override
    public void bind(final ConferenceInviteMessage message) {
        super.bind(message);

        timeText.setText(ChatDateFormatter.formatDateAndTime(timeText.getContext(), message.getTimestamp() / 1000));
        AvatarLoader.loadContactAvatar(avatar, message.getInviter());
        titleText.setText(message.getSenderName());

        // The listeners are reattached on every bind. They go through methods that read the
        // message field, so they act on the message bound last.
        okButton.setOnClickListener(v -> onOkClicked(v));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        ClickableSpan rejoinSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Resetting the message and rebinding shows the invite with its buttons again.
                ConferenceInviteViewHolder.this.message.reset();
                bind(ConferenceInviteViewHolder.this.message);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        SpannableString ss = new SpannableString(rejoinLink.getResources().getString(R.string.conference_rejoin_link_text));
        // The span covers the whole link string, so any tap on the text triggers it.
        ss.setSpan(rejoinSpan, 0, rejoinLink.getResources().getString(R.string.conference_rejoin_link_text).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rejoinLink.setText(ss);
        rejoinLink.setMovementMethod(LinkMovementMethod.getInstance());

        ClickableSpan joinSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                rejoinConference();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The WebEx join link appears only for unaccepted WebEx invites. In the accepted state,
        // webexContentText keeps its previous text.
        if (!message.isAccepted()) {
            inviteLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            webexContentText.setText(message.getDisplayText(webexContentText.getContext()));
            rejoinLink.setVisibility(View.GONE);
            if (message.isWebEx()) {
                SpannableString ssWebexComplete = new SpannableString(webexLink.getResources().getString(R.string.conference_webex_join_link));
                ssWebexComplete.setSpan(joinSpan, 0, webexLink.getResources().getString(R.string.conference_webex_join_link).length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                webexLink.setVisibility(View.VISIBLE);
                webexLink.setText(ssWebexComplete);
                webexLink.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                webexLink.setVisibility(View.GONE);
            }
        } else {
            if (message.isPending()) {
                inviteLayout.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                webexLink.setVisibility(View.GONE);
                rejoinLink.setVisibility(View.VISIBLE);
            } else {
                // Accepted and no longer pending: the whole invite is hidden.
                inviteLayout.setVisibility(View.GONE);
            }
        }
    }
}
