/*
 * Shows the user's own profile, with info and phone rows as plain text, the favourite toggle
 * hidden and no email click handling. Its InfoItem and PhoneItem rows are the ones EditProfileView
 * extends, and the two holder factories choose the row type for each entry. The header carries the
 * own-profile title. The avatar gets a presence pill on phones but not on tablets.
 */
package com.cisco.jabber.contact.profile;

import android.view.View;
import android.view.ViewGroup;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.profile.Info;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.utils.ChatUtils;
import app.startup.DynamicUIUtil;

import app.compat.AccessibilityUtils;

public class MyProfileView extends ProfileViewHolder {
    MyProfileView(View root, ProfileListener presenter) {
        super(root, presenter);
    }

    public class InfoItem extends InfoHolder {
        public InfoItem(ViewGroup parent, Info t) {
            super(parent, t);
        }

        public void bind(Info t) {
            bindText(t);
            bindIcon(t.type);
        }
    }

    /**
     * Left empty, so no click handling is set up for the email.
     */
    @Override
    public void setEmailClickListener(final String value) {
    }

    @Override
    public void setFavoriteState(ProfileDelegate.FavoriteState favoriteState) {
        toolbarFavorite.setVisibility(View.GONE);
    }

    public class PhoneItem extends PhoneHolder {
        public PhoneItem(ViewGroup parent, Phone t) {
            super(parent, t);
        }

        public void bind(final Phone t) {
            // A long press reports the number to the listener and consumes the event by returning
            // true.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    presenter.onPhoneLongClick(t.number);
                    return true;
                }
            });
            leftIcon.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(t.number);
            AccessibilityUtils.readAsDigits(text);
            // Numbers for which isP2p holds get no second line; all others show their stringId
            // label there.
            if (t.isP2p())
                secondTitle.setVisibility(View.GONE);
            else {
                secondTitle.setVisibility(View.VISIBLE);
                secondTitle.setText(t.stringId);
            }
        }
    }

    @Override
    public ItemHolder createInfoHolder(ViewGroup parent, Info t) {
        return new InfoItem(parent, t);
    }

    @Override
    public ItemHolder createPhoneHolder(ViewGroup parent, Phone t) {
        return new PhoneItem(parent, t);
    }

    @Override
    public void setAvatar(int presence, Contact contact) {
        // On tablets the pill is hidden; on phones it shows the presence value, which
        // setImageResource treats as a drawable resource id.
        if (DynamicUIUtil.isTabletDevice()) {
            headAvatar.setAvatar(contact);
            headPresencePill.setVisibility(View.GONE);
        } else {
            headAvatar.setAvatar(contact);
            headPresencePill.setVisibility(View.VISIBLE);
            headPresencePill.setImageResource(presence);
        }
        // The presence area's accessibility text is read from the location view only after that
        // view has updated from the contact.
        headPresenceLocation.updateFromContact(contact);
        headPresenceArea.setContentDescription(headPresenceLocation.getCurrentString());
    }

    @Override
    public void setHeaderName(String formattedName) {
        toolbarTitle.setText(R.string.myprofile_title);
        headName.setText(formattedName);
    }

    @Override
    public void refreshViews() {
        // In the shown code, ProfilePresenter calls this only on tablets when the contact has a
        // non-empty People Insights URL.
        showPeopleInsightsCard();
        hideInsightsButtons();
    }
}
