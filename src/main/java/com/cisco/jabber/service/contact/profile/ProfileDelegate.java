/*
 * Wraps one Contact for a profile screen. It reads the contact's fields and answers what the
 * screen may show or do, using flags fixed at construction plus live lookups in the buddy list,
 * favourites and configuration. Edits run between StartChanges and either CommitChanges or
 * RollbackChanges. attachListener registers this object with the favourites, buddy list, photo
 * manager, presence watch list and a contact observer, and funnels their events to a single
 * ProfileCallback; detachListener undoes that. The callbacks dereference the listener, so events
 * must only arrive between attach and detach.
 */
package com.cisco.jabber.service.contact.profile;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactPropertyType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.FavouriteListManager;
import com.cisco.jabber.service.contact.delegate.GroupInfo;
import com.cisco.jabber.service.contact.delegate.NativeContactSyncThread;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.ContactHelper;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.contacts.ContactObserver;
import com.cisco.jabber.service.contact.delegate.ContactGroupListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.GroupHolder;

import com.cisco.jabber.service.contact.profile.ProfileCallback;

import java.util.List;

import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;

public final class ProfileDelegate implements ContactGroupListener, GroupHolder, ContactPhotoListener, ContactPresenceListener {

	public enum FavoriteState {
		NONE,
		DISABLED,
		FAVORITE,
		UN_FAVORITE;
	}

	private final boolean isLocal;
	private final boolean isHidden;
	private final boolean isSelf;
	private final boolean isSynced;
	/**
	 * Holds the negation of the contact configuration's capability flag, so it is true when that
	 * capability is off.
	 */
	private final boolean isFeatureEnabled;
	private final boolean isPresenceEnabled;

	private final ContactPhotoManager contactDelegate;
	private final BuddyListContactDelegate buddyListDelegate;
	private final FavouriteListManager favoriteDelegate;
	private final NativeContactSyncThread recentContactDelegate;
	private final SettingsDelegate configDelegate;
	private final ContactConfigDelegate configProperties;
	private final ContactDelegate statusDelegate;

	/**
	 * Reports presence changes of watched contacts back to onContactPresenceChanged.
	 */
	private final PresenceWatchList observer = new PresenceWatchList("ProfileDelegate", this);

	private final Context context;

	private final Contact contact;

	/**
	 * Guards attachListener, so repeated attaches neither replace the callback nor register with
	 * the sources twice.
	 */
	private boolean listening;
	private ProfileCallback listener;

	private ContactObserver infoListener;

    @Override
    public void onContactPresenceChanged(Contact contact) {

        // check that the contact isn't null
        if (contact == null) return;

        // Events for other contacts are ignored. The listener is called without a null check, so
        // it must be attached.
        if (contact.getUri().equals(getContactUri())){
            Logger.debug(Logger.LoggerModule.CONTACT, this, "ProfileDelegate::onContactPresenceChanged", null);
            listener.onPresenceChanged();
        }
    }

    @Override
    public void onFavouritesUpdated() {
        // Like the other callbacks, this assumes attachListener has stored a listener.
        listener.onContactsRefreshed();
    }

    private void syncPhoneNumbers() {
		// Rewrites every phone number with its own current type and value; a null or empty number
		// is written as the empty string. The list is fetched again on each pass.
		for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
			PhoneNumber phone = contact.getPhoneNumbers().get(i);
			if (TextUtils.isEmpty(phone.getNumber())) {
				contact.UpdatePhoneNumber(phone, phone.getType(), "");
				continue;
			}
			contact.UpdatePhoneNumber(phone, phone.getType(), phone.getNumber());
		}
	}

	public ProfileDelegate(Context context, ContactManager controller, Contact contact) {
		this.context = context;
		this.isSelf = ContactUtils.isContactWithoutChat(contact);
		// isSelf, isHidden and isSynced are computed from the contact passed in, even when the
		// stored contact is replaced below by the current contact.
		this.isLocal = JcfServiceManager.getInstance().getContactManager().getContactDelegate().isClientUser(contact);
		this.isFeatureEnabled = !JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isCapabilityEnabled();
		this.isHidden = ContactUtils.isXmppUser(contact);
		this.isSynced = ContactUtils.isAddressBookContact(contact);
		this.isPresenceEnabled = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled();

		if(this.isLocal) {
			this.contact = ContactUtils.getCurrentContact();
		} else {
			this.contact = contact;
		}
		this.contactDelegate = controller.getContactPhotoManager();
		this.buddyListDelegate = controller.getBuddyListDelegate();
		this.favoriteDelegate = controller.getFavouriteListManager();
		this.recentContactDelegate = controller.getRefreshDelegate();
		this.configDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
		this.configProperties = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate();
		this.statusDelegate = JcfServiceManager.getInstance().getContactManager().getContactDelegate();
	}

	private boolean isCustomContact() {
		return contact.IsCustomContact();
	}

	private boolean isFavorite() {
		return favoriteDelegate.isFavourite(contact);
	}

	private boolean isRegistered(){
		return ContactUtils.hasContactForUri(getContactUri());
	}

	private boolean isInBuddyList(){
		return buddyListDelegate.containsContact(getContactUri());
	}

	/**
	 * True only for a contact that is neither one without chat nor the client user.
	 */
	private boolean isEditableContact() {
		return !isSelf && !isRecentContact();
	}

	public static ProfileDelegate forContact(Contact contact){
		return JcfServiceManager.getInstance().getContactManager().getProfileDelegate(contact);
	}


	private void addToFavorites() {
		favoriteDelegate.addToFavouriteList(contact);
	}

	private void removeFromFavorites() {
		favoriteDelegate.removeFromFavouriteList(contact);
	}

	/**
	 * Takes the contact out of the groups that list it; directory groups keep theirs.
	 */
	public void removeContact() {
		// A contact held in several groups is removed from each non-directory group; if it sits
		// only in directory groups, nothing changes.
		for (GroupInfo info : buddyListDelegate.getGroups(buddyListDelegate.findContactHolder(getContactUri()))) {
			if (!info.group.getIsDirectoryGroup()) {
				info.group.RemoveContact(contact);
			}
		}
	}

	private void subscribeToPresence() {
		// The client user is never put on the watch list.
		if (!isLocal) {
			observer.startWatching(contact);
		}
	}

	private void unsubscribeFromPresence(){
		observer.clearWatches();
	}

	private void notifyProfileChanged() {
		// Only contacts other than the client user that ContactUtils finds registered by URI are
		// passed to the refresh delegate.
		if (!isRecentContact() && isRegistered()) {
			recentContactDelegate.onContactChanged(contact);
		}
	}

	public String getContactUri() {
		return contact.getUri();
	}

	public boolean canEditDetails() {
		boolean restricts = !JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isUserEditableProfile();
		// When isFeatureEnabled is false, the two middle clauses hold, so the result needs an
		// editable contact that is not in the buddy list and not hidden. When it is true, the
		// contact must also not be an address book contact and the profile must be user-editable.
		return isEditableContact() && !isInBuddyList()
				&& (!isFeatureEnabled || !isSynced)
				&& (!isFeatureEnabled || !restricts)
				&& !isHidden();
	}

	public boolean isFeatureEnabledRemotely() {
		return configProperties.isUserEditableProfile();
	}

	public boolean isSyncedEnabled() {
		return isRecentContact() && isFeatureEnabledRemotely();
	}

	public boolean canStartChat() {
		// Needs at least one phone entry, counting P2P when available, in addition to a contact
		// that is not a bot and not hidden.
		return !contact.getIsBot() && !JabberUtils.isListEmpty(getPhoneNumbers(true))  && !isHidden();
	}

	public boolean isPresenceSupported() {
		// Also needs isFeatureEnabled to be false, meaning the capability is on.
		return this.isPresenceEnabled && isEditableContact() && !isFeatureEnabled;
	}

	public boolean isVisibleInRecent() {
		return isRecentContact() && isFeatureEnabledRemotely();
	}

	public boolean canEditEmail() {
		return contact.IsPropertyEditable(ContactPropertyType.EmailAddress);
	}

	public boolean canSetPhoto() {
		return !isSelf && ContactHelper.isAvatarUploadEnabled();
	}

	public boolean canCall() {
		return isEditableContact() && isInBuddyList() && !isFeatureEnabled && !isHidden();
	}

	/**
	 * Same as isLocal, so isSyncedEnabled and isVisibleInRecent always give the same answer.
	 */
	public boolean isRecentContact() {
		return isLocal;
	}

	public boolean canInvite() {
		boolean inviteAllowed = JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().isMeetingsEnabled();
		// Meetings must be enabled in both the settings delegate and the meeting configuration.
		return isEditableContact() && !contact.getIsBot() && configDelegate.isMeetingsEnabled() && !isFeatureEnabled && inviteAllowed;
	}
	 
	public boolean isHidden() {
		return isHidden;
	}

	public boolean canEditPhoneNumbers() {
		boolean restricts = !JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isUserEditableProfile();
		// Unlike canEditDetails, this tests ContactUtils registration instead of buddy-list
		// membership, and it also refuses custom contacts.
		return isEditableContact() && !isRegistered()
				&& (!isFeatureEnabled || !isSynced)
				&& (!isFeatureEnabled || !restricts)
				&& !isCustomContact()
				&& !isHidden();
	}

	public void refreshProfile() {
		contact.RefreshFullProfile(true);
		contactDelegate.forceRefreshPhoto(contact);
	}

	public void openChatWindow() {
		buddyListDelegate.startChat(ContactUtils.getContactKey(contact));
	}

	public void saveProfileEmail(String email) {
		Logger.debug(Logger.LoggerModule.PROFILE, this, "saveProfileEmail", "Saving Email as %s", email);
		contact.setEmailAddress(email);
	}

	@Override
	public void onContactsRemoved() {
	}

	public void saveProfileInfo(Info info, String value) {
		Logger.debug(Logger.LoggerModule.PROFILE, this, "saveProfileInfo", "Saving info. Type: %s. Old info: %s. New info: %s", info.type, info.value, value);
		// ADDRESS has no setter and falls to default, so saving it changes nothing; CITY is stored
		// through setLocation.
		switch (info.type) {
			case NAME: {
				contact.setDisplayName(value);
				break;
			}
			case TITLE: {
				contact.setTitle(value);
				break;
			}
			case COMPANY: {
				contact.setCompanyName(value);
				break;
			}
			case STREET: {
				contact.setStreetAddress(value);
				break;
			}
			case STATE: {
				contact.setState(value);
				break;
			}
			case CITY: {
				contact.setLocation(value);
				break;
			}
			case POST_CODE: {
				contact.setPostalCode(value);
				break;
			}
			default:
				break;
		}
	}

	public void saveProfilePhone(Phone p, String value) {
		// Matches the Phone back to the contact's PhoneNumber; when none matches, the edit is only
		// logged.
		PhoneNumber phone = ContactPhones.findPhoneNumber(contact, p);
		if (phone != null) {
			PhoneNumberType type = ContactPhones.toPhoneNumberType(p);
			Logger.debug(Logger.LoggerModule.PROFILE, this, "saveProfilePhone", "Saving Phone. Type: %s. Old phone number: %s. New phone number: %s", type.toString(), phone.getNumber(), value);
			contact.UpdatePhoneNumber(phone, type, value);
		} else {
			Logger.debug(Logger.LoggerModule.PROFILE, this, "saveProfilePhone", "Cannot find corresponding phone number object to save. Phone number to save is: Type: %s, Old Number is: %s, New Number is: %s", p.type, p.number, value);
		}
	}

	@Override
	public void onGroupListChanged() {
	}

	public void markAsRecentContact() {
		// Skipped for the client user.
		if(!isRecentContact()){
			getContact().SetAsRecentContact();
		}
	}

	public void setAvatar(String path) {
		statusDelegate.setClientUserAvatar(path);
	}

	@Override
	public void onContactsChanged() {
		Logger.debug(Logger.LoggerModule.CONTACT, this, "onContactListChanged", "ProfileDelegate");
		listener.onContactListChanged();
	}

	/**
	 * Opens the edit and then rewrites the phone numbers through syncPhoneNumbers; finish with
	 * commitEditing or cancelEditing.
	 */
	public void startEditing() {
		contact.StartChanges();
		syncPhoneNumbers();
	}

	public void cancelEditing() {
		contact.RollbackChanges();
	}

	public void attachListener(ProfileCallback listener) {
		// A second attach while listening is ignored and keeps the first callback. For a self
		// contact only the callback is stored and no source is registered.
		if(!listening) {
			listening = true;
			this.listener = listener;

			if(!isSelf) {
				favoriteDelegate.addListener(this);
				buddyListDelegate.addListener(this);
				contactDelegate.addPhotoListener(this);
				subscribeToPresence();
				if(infoListener == null) {
					// Built once and kept in infoListener so that detachListener can release it.
					// On an info change it first hands the contact to the refresh delegate through
					// notifyProfileChanged, then tells the callback.
					infoListener = new ContactObserver(contact) {
						@Override
						public void OnInfoChanged() {
							notifyProfileChanged();
							ProfileDelegate.this.listener.onInfoChanged();
						}
					};
				}
			}
		}
	}

	public void commitEditing() {
		contact.CommitChanges();
	}

	public void detachListener() {
		// For a self contact this returns without change, so listening stays true and later
		// attachListener calls are ignored.
		if(!isSelf && listening) {
			listening = false;
			this.listener = null;

			favoriteDelegate.removeListener(this);
			buddyListDelegate.removeListener(this);
			contactDelegate.removePhotoListener(this);
			unsubscribeFromPresence();
			if(infoListener != null) {
				infoListener.release();
				infoListener = null;
			}
		}
	}

	@Override
	public void onPhotoRetrieved(String contactKey, String photoPath) {
		// Photo updates are matched by contact key rather than by URI.
		if (TextUtils.equals(contactKey, ContactUtils.getContactKey(contact))) {
			Logger.debug(Logger.LoggerModule.CONTACT, this, "onPhotoChanged", null);
			listener.onPhotoChanged();
		}
	}


	///////////////////////////////////// getters of profile data ////////////////////////

	/**
	 *
	 * @return
	 * 		the address of this contact.
	 */
	public String getAddress() {
		return contact.getFullAddress();
	} 

	/**
	 *
	 * @return
	 * 		The list of phones of this contact.
	 */
	public List<Phone> getPhones() {
		return ContactPhones.getAllEditPhones(contact);
	}

	public void toggleFavorite() {
		if(getFavoriteState() == FavoriteState.FAVORITE){
			// getFavoriteState is evaluated again for this branch; the NONE and DISABLED states
			// leave favourites unchanged.
			removeFromFavorites();
		}else if(getFavoriteState() == FavoriteState.UN_FAVORITE){
			addToFavorites();
		}
	}

	public List<Phone> getPhoneNumbers(boolean withP2p) {
		return ContactPhones.getPhonesWithP2pIfAvailable(contact, withP2p);
	}

	public List<Phone> getFilteredPhoneNumbers(boolean withP2p) {
		return ContactPhones.getPhonesWithP2p(contact, withP2p);
	}

	public String getCity() {
		return contact.getLocation();
	}

	public String getCompany() {
		return contact.getCompanyName();
	}

	public Contact getContact() {
		return contact;
	}

	public String getName() {
		return contact.getDisplayName();
	}

	public List<Info> getEditInfos() {
		return ProfileInfoBuilder.getEditInfos(this, context);
	}

	public String getEmail() {
		return contact.getEmailAddress();
	}


	public FavoriteState getFavoriteState() {
		// A client user, a self contact, or the capability being off gives NONE. Otherwise a
		// buddy-list contact is FAVORITE or UN_FAVORITE depending on favourite membership, and any
		// other contact is DISABLED.
		return (isFeatureEnabled || isLocal || isSelf) ? FavoriteState.NONE : isInBuddyList() ? isFavorite() ? FavoriteState.FAVORITE : FavoriteState.UN_FAVORITE : FavoriteState.DISABLED;
	}

	public List<Info> getDisplayInfos() {
		return ProfileInfoBuilder.getDisplayInfos(this);
	}

	public String getOutOfOfficeMessage() {
		return contact.getPresence().getOutOfOfficeString();
	}

	public String getPostalCode() {
		return contact.getPostalCode();
	}

	public int getPresenceType() {
		return ChatUtils.getPresenceType(contact);
	}

	public String getState() {
		return contact.getState();
	}

	public String getStreetAddress() {
		return contact.getStreetAddress();
	}

	public String getTitle() {
		return contact.getTitle();
	}
}
