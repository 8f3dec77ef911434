/*
 * Binds one contact row: the avatar (or only a content description when photos are hidden by
 * config), presence, the display name and the checkbox visibility. bind stores the contact first,
 * because bindName, bindPresence and bindAvatar all read the stored field. getContact, bindAvatar
 * and bindPresence serve ContactBindable, so the avatar and presence of the stored contact can be
 * refreshed on their own. ContactItem wraps a contact as a list entry of type 3.
 */
package app.chat.ui;

import android.view.View;
import android.widget.TextView;

import com.cisco.jabber.widget.update.ContactBindable;
import app.compat.ViewUtils;
import app.selection.CheckBoxViewHolder;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.AvatarLayout;

/**
 * View holder for a contact row with avatar, name, presence and a selection checkbox.
 */
public class ContactViewHolder extends CheckBoxViewHolder implements ContactBindable {

    /**
     * Null until bind runs. bindName and bindPresence dereference it, so they need a bound,
     * non-null contact.
     */
    private Contact contact;
    private AvatarLayout avatarView;
    private TextView nameView;
    private PresenceLocationView presenceView;

    ContactViewHolder(View itemView) {
        super(itemView);

        // Views are looked up once here, and each bind reuses them.
        avatarView = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_avatar);
        nameView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.contact_display_name);
        presenceView = (PresenceLocationView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.presence_location_view);
    }

    /**
     * Sets the {@link Contact} into the ViewHolder.
     */
    private void setContact(Contact contact) {
        this.contact = contact;
    }

    private void bindName() {
        nameView.setText(contact.getDisplayName());
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    @Override
    public void bindAvatar(String avatarPath, String avatarName) {
        // The photo setting is read on every call. When photos are hidden, the content description
        // is still set from the stored contact, so the row keeps an accessible label.
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
            avatarView.setPhotoVisibility(View.VISIBLE);
            avatarView.loadAvatarFromString(avatarName);
        } else {
            avatarView.setPhotoVisibility(View.GONE);
            avatarView.setViewContentDescription(contact);
        }
    }

    @Override
    public void bindPresence() {
        // Presence is shown only when the feature is on and the contact is not custom and has a
        // valid address. Otherwise the avatar's indicator is made INVISIBLE, which keeps its
        // layout space, while the location view is removed with GONE.
        final boolean isContactValid = !contact.IsCustomContact() && ContactUtils.hasValidAddress(contact);
        if (com.cisco.jabber.utils.ContactUtils.isPresenceEnabled() && isContactValid) { // when presenceFeatureEnable, show presence
            avatarView.updatePresenceVisibility(contact, View.VISIBLE);
            presenceView.setVisibility(View.VISIBLE);
            presenceView.updateFromContact(contact);
        } else {
            avatarView.updatePresenceVisibility(contact, View.INVISIBLE);
            presenceView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the click handlers and binds all the ViewHolder's elements.
     */
    public void bind(Contact contact, boolean isSelected, View.OnClickListener handler) {
        setContact(contact);
        // A null contact is still stored, and then binding stops, so the click listener and views
        // keep whatever the previous bind set.
        if (this.contact == null) {
            return;
        }
        itemView.setOnClickListener(handler);

        loadAvatar(contact);
        bindPresence();
        bindName();
        updateSelectionState(isSelected);
    }

    private void updateSelectionState(boolean isSelected) {
        // Only the checkbox visibility and activation are changed here. The checked state itself
        // is set separately through setChecked.
        if (isSelected) {
            itemView.setActivated(false);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    void setChecked(boolean isSelected) {
        checkBox.setChecked(isSelected);
    }

    public void loadAvatar(Contact contact) {
        if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
            avatarView.setPhotoVisibility(View.VISIBLE);
            avatarView.setAvatar(contact);
        } else {
            avatarView.setPhotoVisibility(View.GONE);
            avatarView.setViewContentDescription(contact);
        }
    }

    /**
     * List item wrapping a contact.
     */
    public static class ContactItem implements TypedItem {
        private Contact contact;

        ContactItem(Contact contact) {
            this.contact = contact;
        }

        public Contact getContact() {
            return this.contact;
        }

        @Override
        public int getType() {
            // Type 3 marks contact rows, apart from 1 for rooms and 2 for group headers in this
            // package.
            return 3;
        }
    }

}
