/*
 * Extends the instant-message row for received messages with an avatar, a presence badge, the
 * sender's name and a timestamp. `bindMessage` runs the base binding first, then fills these in
 * unless the message is hidden. A hidden message collapses the avatar into a spacer and hides the
 * name and time container. The `ContactBindable` methods all read the sender from the currently
 * bound `message`, so they need a bind to have happened. The avatar's tag carries that sender, and
 * its click listener opens the sender's profile.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.teams.TeamsParticipantTextView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.im.data.InstantTextMsg;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.ChatUtils;
import app.compat.ViewUtils;
import app.startup.BaseFragment;

import com.cisco.jabber.widget.update.ContactBindable;

class IncomingInstantMessageViewHolder extends BaseInstantMessageViewHolder implements ContactBindable {
	@NonNull private TeamsParticipantTextView userNameText;
	@NonNull private ViewGroup nameContainer;
	@NonNull private View avatarSpace;
	@NonNull private AvatarLayout avatar;

	IncomingInstantMessageViewHolder(@NonNull ViewGroup parent, int layout_msg_row, BaseFragment fragment) {
		super(parent, layout_msg_row, fragment);
		nameContainer = findViewById(R.id.name_timestamp_container);
		userNameText = findViewById(R.id.plain_msg_user_name);
		avatarSpace = findViewById(R.id.avatar_space);
		avatar = findViewById(R.id.contactPicture);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				// The tag is reset to the sender on every bind, so the profile opened always
				// belongs to the row currently shown.
				Contact contact = (Contact) source.getTag();
				ContactUtils.openProfile(source.getContext(), contact);
			}
		});
	}

	@Override
	public Contact getContact() {
		return message.getSenderContact();
	}

	@Override
	public void bindAvatar(String accountUri, String personJid) {
		avatar.setAvatar(getContact());
	}

	@Override
	public void bindPresence() {
		// When presence is disabled, the badge is hidden rather than updated.
		if (com.cisco.jabber.utils.ContactUtils.isPresenceEnabled()) {
			avatar.updatePresence(getContact());
		} else {
			avatar.updatePresenceVisibility(getContact(), View.GONE);
		}
	}

	@Override
	void bindMessage(InstantTextMsg message, BaseFragment fragment) {
		super.bindMessage(message, fragment);

		avatar.setTag(message.getSenderContact());
		ViewUtils.setVisibleOrGone(nameContainer, !message.isHidden());

		// A hidden message swaps the avatar for a spacer view in its place.
		if (message.isHidden()) {
			avatar.setVisibility(View.GONE);
			avatarSpace.setVisibility(View.VISIBLE);
		} else {
			bindAvatar(null, null);
			bindPresence();

			avatar.setVisibility(View.VISIBLE);
			avatarSpace.setVisibility(View.GONE);

			// The sender's name is shown only in group chats, with their domain and external flag
			// passed along.
			if (message.isGroupChat()) {
				userNameText.setParticipant(message.getSenderName(),
						message.getSenderDomain(),
						message.isExternal());
				userNameText.setVisibility(View.VISIBLE);
			} else {
				userNameText.setVisibility(View.GONE);
			}

			// The timestamp is in milliseconds and is divided by 1000 for the formatter, so 5,000
			// ms becomes 5 s.
			timeText.setText(ChatDateFormatter.formatDateAndTime(fragment.getContext(), message.getUtcTimestamp() / 1000));
		}
	}
}
