/*
 * Binds one in-call participant row: avatar, name, audio status icon and presenter label. Each
 * part has its own update method, so ParticipantAdapter can redraw only the part a change payload
 * names, while bind runs all four on a full bind. The row itself is the click target. A click is
 * passed to the shared RecyclerItemCallback together with the participant that updateDisplayName
 * last stored.
 */
package com.cisco.jabber.telephony.call.participants;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;

import app.compat.ViewUtils;
import app.contacts.TitledItem;
import app.ui.RecyclerItemCallback;

class InCallParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final RecyclerItemCallback<TitledItem> listener;

    private ImageView avatarView;
    private ParticipantTextView displayNameView;
    private ImageView audioStatusIcon;
    private TextView activePresenterView;

    /**
     * Set on every updateDisplayName and null for the local participant. onClick reads this to
     * know which participant to report.
     */
    public TitledItem selectedParticipant;

    InCallParticipantViewHolder(@NonNull RecyclerItemCallback<TitledItem> listener, @NonNull View itemView) {
        super(itemView);
        this.listener = listener;
        // The holder registers itself once, at creation; onClick reads whatever participant was
        // bound last, so a recycled row needs no new listener.
        itemView.setOnClickListener(this);

        // The casts assume the inflated layout holds these view types; ParticipantAdapter inflates
        // call_participant_list_item for IN_CALL rows.
        avatarView = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_avatar);
        displayNameView = (ParticipantTextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_display_name);
        audioStatusIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.audio_status_icon);
        activePresenterView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.active_presenter);
    } // InCallParticipantViewHolder

    void bind(@NonNull ParticipantData participantData) {
        AvatarLoader.loadContactAvatar(avatarView, participantData.contact);
        updateDisplayName(participantData);
        updateAudioStatus(participantData);
        updatePresenterStatus(participantData);
    } // bind

    void updateAudioStatus(@NonNull ParticipantData participantData) {
        Context context = itemView.getContext();
        // The icon's content description records which status was last applied. When it already
        // matches the new status the method does nothing, so a repeated payload leaves the icon
        // and any running animation alone. Example: Muted then Muted again keeps the first
        // drawable, while Muted then ActiveSpeaker swaps both icon and description.
        if (!TextUtils.equals(audioStatusIcon.getContentDescription(),
                context.getString((participantData.getAudioStatus().getContentDescriptionResId())))) {
            audioStatusIcon.setBackgroundResource(participantData.getAudioStatus().getIconResId());
            Drawable drawable = audioStatusIcon.getBackground();
            // An animated status background only plays once start() is called on it.
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
            audioStatusIcon.setContentDescription(context.getString(participantData.getAudioStatus().getContentDescriptionResId()));
            // Hidden for MicOn, shown for Muted and ActiveSpeaker.
            ViewUtils.setVisibleOrGone(audioStatusIcon, participantData.getAudioStatus() != CallParticipantAudioStatus.MicOn);
        }
    } // updateAudioStatus


    void updateDisplayName(@NonNull ParticipantData participantData) {
        Context context = itemView.getContext();
        displayNameView.setParticipantName(participantData.getDisplayLabel(context), participantData.isLocalParticipant, participantData.isHostRole());
        selectedParticipant = participantData.isLocalParticipant ? null : participantData; // clicks on the local participant are ignored
    } // updateDisplayName

    void updatePresenterStatus(@NonNull ParticipantData participantData) {
        ViewUtils.setVisibleOrGone(activePresenterView, participantData.participant.getPresenting());
    } // updatePresenterStatus

    @Override
    public void onClick(View v) {
        // Acts only when the row sits directly in a RecyclerView and a non-local participant is
        // bound.
        if (v.getParent() instanceof RecyclerView && selectedParticipant != null) {
            listener.onItemAction((RecyclerView) v.getParent(), this, selectedParticipant);
        }
    } // onClick
} // class InCallParticipantViewHolder
