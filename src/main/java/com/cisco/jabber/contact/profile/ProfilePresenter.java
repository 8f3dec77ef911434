/*
 * Connects a ProfileDelegate to a ProfileView: it reads the contact's data from the delegate,
 * pushes it to the view, and passes saves and actions back to the delegate. refreshAll fills every
 * part of the view. Once registerListener has attached the presenter, the ProfileCallback events
 * refresh only the parts that changed. For the user's own profile it shows the edit lists of
 * phones and infos; for anyone else it shows filtered lists and asks the delegate for a refresh at
 * construction. Saving a phone can also resend call forwarding through the telephony line.
 */
package com.cisco.jabber.contact.profile;

import android.text.TextUtils;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.profile.Info;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.utils.ChatUtils;
import app.startup.DynamicUIUtil;

import com.cisco.jabber.service.contact.profile.ProfileCallback;

public class ProfilePresenter implements ProfileCallback {
    private ProfileView view;
    private final ProfileDelegate profileDelegate;
    /**
     * Fixed at construction; it chooses between the edit and display lists and decides whether the
     * constructor refreshes the profile.
     */
    private boolean isSelf;
    /**
     * Taken once from the telephony service manager in the constructor; savePhone reads its
     * forwarding state.
     */
    private TelephonyLineDelegate telephonyLine;

    public ProfilePresenter(ProfileView view, ProfileDelegate profileDelegate, boolean self) {
        this.view = view;
        this.profileDelegate = profileDelegate;
        isSelf = self;
        telephonyLine = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        if (!isSelf) {
            profileDelegate.refreshProfile();
        }
    }

    private void updateCallState() {
        // Returns without touching the view when no delegate was given.
        if (profileDelegate == null)
            return;
        // The first test that passes wins: isFavorite gives 1, otherwise isMobileCallForwarded
        // gives 2, otherwise 3. For example, a delegate whose canEditDetails is false and canCall
        // is true yields 2.
        if (isFavorite()) {
            view.setCallState(1);
        } else if (isMobileCallForwarded()) {
            view.setCallState(2);
        } else {
            view.setCallState(3);
        }
    }

    private void updateOutOfOfficeMessage() {
        view.setOutOfOfficeMessage(profileDelegate.getOutOfOfficeMessage());
    }

    private void updatePeopleInsights() {
        String url = profileDelegate.getContact().getPeopleInsightsProfileURL();
        // The view is refreshed only on tablets and only for a non-null, non-empty URL; on phones
        // this method never calls refreshViews.
        if (DynamicUIUtil.isTabletDevice() && url != null && !url.isEmpty()) {
            view.refreshViews();
        }
    }

    public void refresh() {
        profileDelegate.openChatWindow();
    }

    public boolean commitEditIfPresent() {
        boolean saved = false;
        // Only an EditProfileView holds edits; for any other view nothing is saved and false is
        // returned.
        if (view instanceof EditProfileView) {
            ((EditProfileView) view).saveEdits(this);
            saved = true;
        }
        return saved;
    }

    public void saveEmail(String email) {
        profileDelegate.saveProfileEmail(email);
    }

    public void saveInfo(Info i, String value) {
        profileDelegate.saveProfileInfo(i, value);
    }

    /**
     * After saving, the forward number is resent only when the edited phone's type matches the
     * line's forwarding state (HOME with Home, MOBILE with Mobile) and the line's forward number
     * differs from the new value. The number resent is the one the line already forwards to; for
     * example, with forwarding to 555 and a new mobile value of 777, callForwardToNumber receives
     * 555.
     */
    public void savePhone(Phone p, String value) {
        profileDelegate.saveProfilePhone(p, value);

        // Re-apply call forwarding when the forwarded number differs from the edited one
        if (p.type == Phone.Type.HOME && telephonyLine.getCallForwardState() == TelephonyCallForwardState.Home) {
            if (!TextUtils.equals(telephonyLine.getCallForwardNumber(), value)) {
                telephonyLine.callForwardToNumber(telephonyLine.getCallForwardNumber());
            }
        } else if (p.type == Phone.Type.MOBILE) {
            if (telephonyLine.getCallForwardState() == TelephonyCallForwardState.Mobile) {
                if (!TextUtils.equals(telephonyLine.getCallForwardNumber(), value)) {
                    telephonyLine.callForwardToNumber(telephonyLine.getCallForwardNumber());
                }
            }
        }
    }

    public void discardChanges() {
        profileDelegate.markAsRecentContact();
    }

    /**
     * The calls run in this order. Because EditProfileView's setContactDetails and setSubtitle
     * read its presenter, setPresenter must be called on that view before this.
     */
    public void refreshAll() {
        refreshHeader();
        refreshContact();
        refreshAvatar();
        refreshStatusMessage();
        refreshActions();
        refreshPhones();
        refreshInfos();
        refreshSubtitle();
        refreshFavoriteState();
        refreshCall();
        refreshChat();
        updateCallState();
        updatePeopleInsights();
        updateOutOfOfficeMessage();
    }

    public void requestAvatarChange() {
        profileDelegate.startEditing();
    }

    public void registerListener() {
        // Attaches this presenter as the delegate's ProfileCallback, whose events drive the
        // partial refreshes below; unregisterListener detaches it again.
        profileDelegate.attachListener(this);
    }

    public void unregisterListener() {
        profileDelegate.detachListener();
    }

    public void toggleFavorite() {
        profileDelegate.toggleFavorite();
    }

    public void removeContact() {
        profileDelegate.removeContact();
    }

    /**
     * Besides the avatar, a photo change also refreshes the out-of-office message.
     */
    @Override
    public void onPhotoChanged() {
        refreshAvatar();
        updateOutOfOfficeMessage();
    }

    @Override
    public void onPresenceChanged() {
        refreshContact();
    }

    @Override
    public void onContactsRefreshed() {
        refreshFavoriteState();
    }

    @Override
    public void onContactListChanged() {
        // A list change can alter the favourite state and with it the call state, which
        // updateCallState derives from isFavorite.
        refreshFavoriteState();
        updateCallState();
    }

    @Override
    public void onInfoChanged() {
        // Any info change redraws the whole view.
        refreshAll();
    }

    /**
     * The call buttons: canStartChat tells whether the contact has a number to call, showAvatarMenu
     * shows the buttons and hideEmail hides them.
     */
    public void refreshCall() {
        if (profileDelegate.canStartChat())
            view.showAvatarMenu(profileDelegate.getContact());
        else
            view.hideEmail();
    }

    public void refreshChat() {
        if (profileDelegate.isPresenceSupported())
            view.setContactBadge(profileDelegate.getContact());
        else
            view.hideIm();
    }

    public void refreshHeader() {
        view.setHeaderName(profileDelegate.getName());
    }

    public void refreshSubtitle() {
        view.setSubtitle(profileDelegate.getEmail());
    }

    public void refreshFavoriteState() {
        view.setFavoriteState(profileDelegate.getFavoriteState());
    }

    /**
     * The own profile gets getEditInfos and other contacts getDisplayInfos; refreshPhones likewise
     * uses every phone for self and getFilteredPhoneNumbers(false) for others.
     */
    public void refreshInfos() {
        if (isSelf)
            view.setInfos(profileDelegate.getEditInfos());
        else
            view.setInfos(profileDelegate.getDisplayInfos());
    }

    public void refreshPhones() {
        if (isSelf)
            view.setPhones(profileDelegate.getPhones());
        else
            view.setPhones(profileDelegate.getFilteredPhoneNumbers(false));
    }

    public void refreshContact() {
        view.setContactDetails(profileDelegate.getContact());
    }

    public void refreshAvatar() {
        // When canSetPhoto is false, the call actions are hidden and setAvatar is never called.
        if (profileDelegate.canSetPhoto()) {
            view.setAvatar(profileDelegate.getPresenceType(), profileDelegate.getContact());
        } else
            view.hideCallActions();
    }

    public void refreshStatusMessage() {
        view.setStatusMessage(profileDelegate.getTitle());
    }

    public void refreshActions() {
        // With canInvite, isUserEditableProfile chooses between showEditActions and
        // refreshEditActions; without it the actions are hidden.
        if (profileDelegate.canInvite())
            if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isUserEditableProfile())
                view.showEditActions();
            else
                view.refreshEditActions();
        else
            view.hideActions();
    }

    public void resume() {
        profileDelegate.cancelEditing();
    }

    public void pause() {
        profileDelegate.commitEditing();
    }

    /**
     * Each of these predicates forwards to one delegate method with a different name;
     * updateCallState and EditProfileView call them by the names used here.
     */
    public boolean isFavorite() {
        return profileDelegate.canEditDetails();
    }

    public boolean isEditable() {
        return profileDelegate.isSyncedEnabled();
    }

    public boolean isLinked() {
        return profileDelegate.isVisibleInRecent();
    }

    public boolean isCallable() {
        return profileDelegate.canEditEmail();
    }

    public boolean isMobileCallForwarded() {
        return profileDelegate.canCall();
    }
}
