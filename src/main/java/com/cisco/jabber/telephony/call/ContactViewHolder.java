/*
 * Row view for one contact-number entry in the call search list. bind fills in the avatar, the
 * presence dot, the title and the number lines from a GroupHolder, and a tap on the row sends the
 * contact and the shown number to the CallListener.
 */
package com.cisco.jabber.telephony.call;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.system.widgets.AvatarLayout;

import keypad.GroupHolder;

public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Contact contact;
    private TextView displayNameText;
    private AvatarLayout avatar;
    private TextView numberTypeText;
    private TextView numberText;
    private ContactSearchAdapter.CallListener callListener;

    public ContactViewHolder(View itemView) {
        super(itemView);

        avatar = (AvatarLayout) itemView.findViewById(R.id.contact_avatar);
        displayNameText = (TextView) itemView.findViewById(R.id.contact_display_name);
        numberTypeText = (TextView) itemView.findViewById(R.id.contactlist_contact_number_type);
        numberText = (TextView) itemView.findViewById(R.id.contactlist_contact_number);
    }

    private boolean isHiddenContact(GroupHolder item) {
        return ContactUtils.isContactWithoutChat(item.getContact());
    }

    /**
     * The title uses the display name first, then the number, then the unknown label, because
     * later setText calls overwrite earlier ones. The type and number lines show only when the
     * type is known and the number differs from the title. Example: number '5551234', no display
     * name and type 'Work' give the title '5551234' and hide both lines.
     */
    public void bind(GroupHolder item, boolean isPresenceEnabled, Context context, ContactSearchAdapter.CallListener listener) {
        this.callListener = listener;
        itemView.setOnClickListener(this);

        this.contact = item.getContact();
        avatar.setAvatar(item.getContact());
        // Contacts without chat never show presence, whatever the presence setting.
        if (isHiddenContact(item)) {
            avatar.updatePresenceVisibility(item.getContact(), View.INVISIBLE);
        } else if (isPresenceEnabled) {
            avatar.updatePresenceVisibility(item.getContact(), View.VISIBLE);
        } else {
            avatar.updatePresenceVisibility(item.getContact(), View.INVISIBLE);
        }

        if (TextUtils.isEmpty(item.getNumber()) && TextUtils.isEmpty(item.getContact().getDisplayName())) {
            displayNameText.setText(R.string.general_unknown_std);
        }

        if (!TextUtils.isEmpty(item.getNumber())) {
            displayNameText.setText(item.getNumber());
        }

        if (!TextUtils.isEmpty(item.getContact().getDisplayName())) {
            displayNameText.setText(item.getContact().getDisplayName());
        }

        if (TextUtils.isEmpty(item.getNumberType()) || item.getNumberType().equals(context.getString(R.string.general_unknown_std))) {
            numberTypeText.setVisibility(View.GONE);
            numberText.setVisibility(View.GONE);
        } else {
            numberTypeText.setVisibility(View.VISIBLE);
            numberTypeText.setText(context.getString(R.string.midcall_number_type, item.getNumberType()));
            if (TextUtils.isEmpty(item.getNumber()) || displayNameText.getText().toString().equals(item.getNumber())) {
                numberText.setVisibility(View.GONE);
                numberTypeText.setVisibility(View.GONE);
            } else {
                numberText.setVisibility(View.VISIBLE);
            }
        }
        // Set even when the line is hidden, because onClick reads the number from this view.
        numberText.setText(item.getNumber());
    }

    public AvatarLayout getAvatar() {
        return this.avatar;
    }

    /**
     * Relies on bind having run, since bind sets the listener and the contact.
     */
    @Override
    public void onClick(View v) {
        callListener.onCallNumber(contact, numberText.getText().toString());
    }
}
