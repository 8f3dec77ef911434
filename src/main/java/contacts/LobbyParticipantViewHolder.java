/*
 * Shows one lobby participant as a list row and reports a tap on its admit button. The constructor
 * finds the avatar, name and button views once and makes the holder the button's click listener.
 * bind loads the avatar and then calls bindName, which stores the data that onClick later hands to
 * the callback along with the RecyclerView that holds the row.
 */
package contacts;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.telephony.call.participants.LobbyParticipantData;

import app.compat.ViewUtils;
import app.contacts.TitledItem;
import app.ui.RecyclerItemCallback;

/**
 * A row of someone waiting in the lobby, with a button that lets them in.
 */
public class LobbyParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final RecyclerItemCallback<TitledItem> listener;
    private final ImageView avatarView;
    private final TextView displayNameView;
    /**
     * Null until bindName first runs, and onClick ignores taps while it is null.
     */
    private LobbyParticipantData participantData;

    public LobbyParticipantViewHolder(@NonNull RecyclerItemCallback<TitledItem> listener, @NonNull View itemView) {
        super(itemView);
        this.listener = listener;
        avatarView = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_avatar);
        displayNameView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_display_name);
        View admitButton = ViewUtils.requireViewByIdOrThrow(itemView, R.id.button_admit);
        admitButton.setOnClickListener(this);
    }

    public void bind(@NonNull LobbyParticipantData data) {
        AvatarLoader.loadContactAvatar(avatarView, data.contact);
        bindName(data);
    }

    /**
     * Also replaces the data that a later admit tap reports, so a row refreshed this way admits
     * the new participant.
     */
    public void bindName(@NonNull LobbyParticipantData data) {
        participantData = data;
        // An empty or null display name falls back to the media number, so a participant with no
        // name is shown by their number.
        displayNameView.setText(TextUtils.isEmpty(data.displayName) ? data.mediaNumber : data.displayName);
    }

    @Override
    public void onClick(View view) {
        // A row that is no longer attached to a RecyclerView drops the tap, because the callback
        // needs the list.
        if (participantData != null && itemView.getParent() instanceof RecyclerView) {
            listener.onItemAction((RecyclerView) itemView.getParent(), this, participantData);
        }
    }
}
