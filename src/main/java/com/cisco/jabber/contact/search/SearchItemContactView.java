/*
 * Renders one contact search result: the avatar, the display name with the query match in bold, an
 * external marker in teams mode, presence when it is enabled, and a spoken description. setQuery
 * must be called before bindContact for the highlight to use the current query. Child views are
 * found in onFinishInflate, so binding requires inflation to have finished. Tapping the avatar
 * opens the contact's profile.
 */
package com.cisco.jabber.contact.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ContactUtils;

import app.compat.ViewUtils;

@SuppressLint("Instantiatable")
public class SearchItemContactView extends LinearLayout implements View.OnClickListener {

    /**
     * Text highlighted in the name; null until setQuery is called.
     */
    private String query;
    private Contact contact;
    private AvatarLayout avatarView;
    private TextView nameView;
    private PresenceLocationView presenceView;

    public SearchItemContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchItemContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindContact(Contact contact) {
        this.contact = contact;
        avatarView.setAvatar(this.contact);
        nameView.setText(
                JabberUtils.highlightMatch(this.contact.getDisplayName(), query, new StyleSpan(android.graphics.Typeface.BOLD)));
        // Contacts without a UUID get the external marker, and all others have it cleared
        // explicitly, so rebinding this view to another contact drops a marker set earlier.
        // Outside teams mode the drawables are not touched.
        if (ChatUtils.isTeamsMode()) {
            if (TextUtils.isEmpty(this.contact.getUUID())) {
                nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_contact_external, 0);
            } else {
                nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Presence is shown only when presence is enabled and the contact is not one without chat.
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled() && !com.cisco.jabber.contact.ContactUtils.isContactWithoutChat(this.contact)) {
            // show presence icon and status text if presence is enabled
            avatarView.updatePresenceVisibility(this.contact, View.VISIBLE);
            // Two ContactUtils classes are used here: the imported one supplies the status text,
            // while the one in the contact package, written with its full name, answers the chat
            // and call checks.
            String statusText = ContactUtils.getStatusText(getContext(), this.contact);
            setContentDescription(buildContentDescription(this.contact.getDisplayName(), statusText));
            presenceView.updateFromContact(this.contact);
        } else {
            // hide presence icon and status text otherwise
            avatarView.updatePresenceVisibility(this.contact, View.INVISIBLE);
            presenceView.setVisibility(GONE);
            setContentDescription(buildContentDescription(this.contact.getDisplayName(), ""));
        }
    }

    /**
     * Joins the name, the status and the click-action hint with commas. For a name Ann with status
     * Available this gives "Ann,Available," followed by the hint; with presence hidden the status
     * is empty, giving "Ann,," followed by the hint.
     */
    protected String buildContentDescription(CharSequence displayName, String statusText) {
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(displayName).append(',').append(statusText).append(',');
        // The hint names the action that a tap performs, call or chat, following the call
        // preference.
        if (com.cisco.jabber.contact.ContactUtils.isCallPreferred()) {
            contentDescription.append(getContext().getString(R.string.contact_list_click_call_content_description));
        } else {
            contentDescription.append(getContext().getString(R.string.contact_list_click_chat_content_description));
        }
        return contentDescription.toString();
    }

    @Override
    public void onClick(View v) {
        // Only the avatar is registered as a click target, so this switch handles that one id.
        switch (v.getId()) {
            case R.id.search_item_contact_avatar:
                com.cisco.jabber.contact.ContactUtils.openProfile(getContext(), contact);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(this, R.id.search_item_contact_avatar);
        nameView = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.search_item_contact_display_name);
        presenceView = (PresenceLocationView) ViewUtils.requireViewByIdOrThrow(this, R.id.presence_location_view);

        avatarView.setOnClickListener(this);
    }

    public void setQuery(String query) {
        this.query = query;
    }

}
