/*
 * Operations the presenter uses to draw a profile: header, avatar and presence, status, phones,
 * infos, email subtitle, call and chat controls, favourite state and out-of-office message.
 * ProfilePresenter calls them from refreshAll and from its partial refreshes, and MyProfileView
 * and EditProfileView override many of them.
 */
package com.cisco.jabber.contact.profile;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.contact.profile.Info;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;

import java.util.List;

public interface ProfileView {
    public void showAvatarMenu(Contact contact);
    public void setAvatar(int presence, Contact contact);
    public void setHeaderName(String formattedName);
    public void setContactBadge(Contact contact);
    public void setFavoriteState(ProfileDelegate.FavoriteState favoriteState);
    public void setStatusMessage(String statusMessage);
    public void setInfos(List<Info> infos);
    /**
     * ProfilePresenter.updateCallState passes 1, 2 or 3 here.
     */
    public void setCallState(int call_state);
    public void setContactDetails(Contact contact);
    public void refreshEditActions();
    public void hideCallActions();
    public void hideIm();
    public void hideActions();
    public void showEditActions();
    public void setPhones(List<Phone> phones);
    public void setOutOfOfficeMessage(String outOfOfficeMessage);
    public void refreshViews();
    public void setSubtitle(String email);
    public void hideEmail();
}
