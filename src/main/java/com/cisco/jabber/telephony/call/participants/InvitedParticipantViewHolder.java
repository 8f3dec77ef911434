/*
 * Binds one invited-participant row. bind sets the name, loads the avatar from the contact, shows
 * presence and switches between a resend button and a sending label based on canResend. The holder
 * keeps the bound InvitedParticipantData, so the later ContactBindable refreshes of avatar and
 * presence and the resend click all act on it. Pressing resend forwards the row's item to the
 * RecyclerItemCallback given at construction, then logs the click and sends a telemetry event.
 */
package com.cisco.jabber.telephony.call.participants;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.utils.Logger;

import app.compat.ViewUtils;
import app.contacts.TitledItem;
import app.ui.RecyclerItemCallback;
import telemetry.TelemetryReporter;
import com.cisco.jabber.widget.update.ContactBindable;

/**
 * ViewHolder class for Invited Participants
 */
public class InvitedParticipantViewHolder
    extends RecyclerView.ViewHolder
    implements View.OnClickListener, ContactBindable {

    /**
     * Set in bind; getContact reads it, so bindPresence and the resend click need a prior bind.
     */
    public InvitedParticipantData invitedParticipant;
    private ImageView avatarView;
    private TextView displayNameView;
    private TextView presenceView;
    private Button resendButton;
    private TextView sendingView;
    private final RecyclerItemCallback<TitledItem> listener;

    InvitedParticipantViewHolder(
        RecyclerItemCallback<TitledItem> listener,
        View view
    ) {
        super(view);
        this.listener = listener;

        avatarView =
            (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.contact_avatar);
        displayNameView =
            (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.contact_display_name);
        presenceView =
            (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.presence_text);
        resendButton =
            (Button) ViewUtils.requireViewByIdOrThrow(view, R.id.btn_resend);
        sendingView =
            (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.tv_sending);

        resendButton.setOnClickListener(this);
    }

    @Override
    @Nullable
    public Contact getContact() {
        return invitedParticipant.getContact();
    }

    @Override
    public void bindAvatar(String currentUri, String photoPath) {
        // Only the photo path is used; currentUri is not checked before the avatar is replaced.
        AvatarLoader.showAvatarFile(avatarView, photoPath);
    }

    @Override
    public void bindPresence() {
        Contact curContact = getContact();
        if (curContact != null) {
            // Custom contacts and contacts without a valid address get no presence line, just as
            // when presence is disabled or there is no contact.
            boolean onlyShowSPInPresence =
                curContact.IsCustomContact() ||
                    !ContactUtils.hasValidAddress(curContact);

            if (
                com.cisco.jabber.utils.ContactUtils.isPresenceEnabled() &&
                !onlyShowSPInPresence
            ) {
                presenceView.setVisibility(View.VISIBLE);
                presenceView.setText(com.cisco.jabber.utils.ContactUtils.getStatusText(itemView.getContext(), curContact));
            } else {
                presenceView.setVisibility(View.GONE);
            }
        } else {
            presenceView.setVisibility(View.GONE);
        }
    }

    void bind(InvitedParticipantData invitedParticipantData) {
        displayNameView.setText(invitedParticipantData.getDisplayName());
        // The data is stored before the avatar and presence steps because both read the contact
        // through getContact.
        this.invitedParticipant = invitedParticipantData;
        AvatarLoader.loadContactAvatar(avatarView, getContact());
        bindPresence();
        updateButtons(invitedParticipantData);
    }

    void updateButtons(InvitedParticipantData data) {
        // Exactly one of the two is shown: the resend button when canResend is true, the sending
        // label otherwise.
        ViewUtils.setVisibleOrGone(resendButton, data.canResend());
        ViewUtils.setVisibleOrGone(sendingView, !data.canResend());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_resend) {
            // The cast needs the button's parent to be the row view placed directly in the
            // RecyclerView; a deeper layout would make it throw.
            listener.onItemAction(
                (RecyclerView) v.getParent().getParent(),
                this,
                invitedParticipant
            );
            Logger.info(
                Logger.LoggerModule.JABBER,
                this,
                "onClick",
                "invited resend button clicked"
            );
            TelemetryReporter.sendEvent("ac_invite_list_resend");
        }
    }
}
