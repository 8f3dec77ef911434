/*
 * Callbacks a profile view raises for user actions such as edit, call, delete, favourite, email
 * and phone selection, and for name or contact changes. In these files the views call onEditClick
 * from the avatar edit button and onPhoneLongClick from a long press on a phone row.
 */
package com.cisco.jabber.contact.profile;

import android.view.View;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;

public interface ProfileListener {
    void onEditClick();

    void onPhoneCall(String num);

    void onDeleteClick();

    void onCancelClick();

    void onBackClick();

    void onAvatarClick(View v);

    void onFavoriteClick(ProfileDelegate.FavoriteState favoriteState, View v);

    void onEmailClick(String email);

    void onPhoneSelected(Phone t);

    void onPhoneLongClick(final String num);

    void onNameChanged(String name);

    void onContactChanged(Contact contact);

    void onAddFavorite();

    void onContactSelected(Contact contact);
}
