/*
 * Renders an incoming message row with the sender's avatar, an optional sender name, caption text
 * with tappable spans, and a time. It implements ContactBindable so avatar and presence can be
 * refreshed from the sender contact, and bind itself calls both refresh methods. Sender name and
 * presence are handled only for conversations that are not P2P chats. The avatar's tag holds the
 * sender contact, which the avatar click listener reads to open that contact's profile.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.chat.SpanLinkMovementMethod;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.im.data.ScreenCaptureChatMsg;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatDateFormatter;
import com.cisco.jabber.utils.ChatUtils;

import com.cisco.jabber.widget.update.ContactBindable;

class IncomingMessageViewHolder extends BaseMessageViewHolder<ScreenCaptureChatMsg> implements ContactBindable {

    private AvatarLayout avatar;
    private TextView contentText;
    private TextView userNameText;
    private TextView timeText;

    IncomingMessageViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);
        avatar = findViewById(R.id.contactPicture);
        contentText = findViewById(R.id.message_content);
        userNameText = findViewById(R.id.user_name);
        timeText = findViewById(R.id.message_time);

        // The listener takes the contact from the tag set in bind, not from the message field.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Contact contact = (Contact) v.getTag();
                ContactUtils.openProfile(v.getContext(), contact);
            }
        });
    }

    @Override
    public Contact getContact() {
        // Reads the bound message, so every ContactBindable method needs bind to have run.
        return message.getSenderContact();
    }

    @Override
    public void bindAvatar(String imageUrl, String thumbnailImageUrl) {
        // Both URL arguments are ignored and the avatar comes from the contact alone, which is why
        // bind passes nulls.
        avatar.setAvatar(getContact());
    }

    @Override
    public void bindPresence() {
        // In P2P chats presence is left as it was.
        if (message.getConversationType() != IMConversationType.P2P_CHAT) {
            if (ChatUtils.isConnected()) {
                avatar.updatePresence(getContact());
            } else {
                // While disconnected the presence indicator is hidden rather than updated.
                avatar.updatePresenceVisibility(getContact(), View.GONE);
            }
        }
    }

    @Override
    public void bind(ScreenCaptureChatMsg message) {
        super.bind(message);

        if (message.getConversationType() != IMConversationType.P2P_CHAT) {
            userNameText.setVisibility(View.VISIBLE);
        } else {
            userNameText.setVisibility(View.GONE);
        }

        bindAvatar(null, null);

        bindPresence();
        avatar.setTag(message.getSenderContact());

        // Relies on the visibility set above, so the name is written only when it is shown.
        if (ViewUtils.isVisible(userNameText)) {
            userNameText.setText(message.getSenderName());
        }
        // The movement method lets link spans in the caption receive taps.
        contentText.setMovementMethod(SpanLinkMovementMethod.getInstance());
        contentText.setText(message.getCaptionText());
        // The view shows the caption, while accessibility gets the message's full display text.
        contentText.setContentDescription(message.getDisplayText(contentText.getContext()));
        timeText.setText(ChatDateFormatter.formatDateAndTime(timeText.getContext(), message.getTimestamp() / 1000));
        // Gives the message this row's TextView; after recycling, the same view is handed to
        // whichever message is bound next.
        message.setTextView(contentText);
    }

}
