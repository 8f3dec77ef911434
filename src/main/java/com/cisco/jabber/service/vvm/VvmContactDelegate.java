/*
 * Resolves the contact behind each voicemail sender and keeps it in a process-wide cache keyed by
 * the sender display string. Listeners are told when a contact is found, when its presence changes
 * or when a photo arrives. register hooks voicemail changes and binds the contact delegates.
 * Loading the contact list triggers a full refresh that clears watches, cache and search history,
 * while list and voicemail changes trigger incremental refreshes. Named callers are looked up
 * through directory search, one sender per refresh, and each batch of results schedules the next
 * refresh 100 ms later. Callers without a name are matched by phone number in a separate delayed
 * pass. That pass also swaps cached contacts for buddy-list entries and moves presence watches to
 * them.
 */
package com.cisco.jabber.service.vvm;

import android.os.Handler;
import android.text.TextUtils;

import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;
import app.voicemail.VoicemailUtils;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.ContactSearchManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.service.contact.delegate.ContactListObserver;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VvmContactDelegate implements ContactPhotoListener, ContactPresenceListener{
	protected VvmContactDelegate(final VvmServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}
	
	public interface VvmContactListener {
		public void onContactAdded(final Contact contact);
		public void onContactChanged(final Contact contact);
		public void onContactPhotoUpdated(final String matchSenderName, final String listItemSetName);
	}
	
	/**
	 * Singleton map from sender display string to contact, shared across the process and emptied
	 * only by clear during a full refresh.
	 */
	public static class ContactCache {
		private final Map<String, Contact> contacts = new HashMap<String, Contact>();
		private static ContactCache instance = null;
		public static ContactCache getInstance() {
			synchronized (ContactCache.class) {
				if (instance == null) {
					instance = new ContactCache();
				}
			}
			return instance;
		}
		public void clear() {
			contacts.clear();
		}
		/**
		 * Linear scan comparing URIs with equals; a null argument gives false.
		 */
		public boolean containsContactWithUri(final Contact newContact) {
			if (newContact == null) return false;
			
			for (Map.Entry<String, Contact> pair : contacts.entrySet()) {
				if (pair.getValue().getUri().equals(newContact.getUri())) {
					return true;
				}
			}
			return false;
		}
		public Contact getContact(String key) {
			return contacts.get(key);
		}
		public void putContact(String key, Contact contact) {
			contacts.put(key, contact);
		}
		/**
		 * For each cached contact whose URI exists in the buddy list, the entry is switched to the
		 * buddy-list instance. The replaced instances are returned so the caller can move presence
		 * watches. A null delegate skips every entry and returns an empty list.
		 */
		public List<Contact> refreshCachedContacts(BuddyListContactDelegate delegate) {
			final List<Contact> replacedContacts = new ArrayList<Contact>();
			for (Map.Entry<String, Contact> entry : contacts.entrySet()) {

				final Contact cachedContact = entry.getValue();
				if (delegate == null || cachedContact == null) continue;

				final Contact buddyListContact = delegate.getContactByUri(cachedContact.getUri());
				if (buddyListContact == null) continue;
				
				Logger.debug(Logger.LoggerModule.VVM, this, "refreshContact", "replace contact with exist one, name:" + entry.getKey());
				replacedContacts.add(cachedContact);
				entry.setValue(buddyListContact);
			}
			return replacedContacts;
		}
	}

	/**
	 * Tracks one in-flight search term and the terms already searched, so each sender is searched
	 * at most once until reset.
	 */
	private class ContactSearchListener implements com.cisco.jabber.service.contact.delegate.ContactSearchListener {
		private String searchTerm = "";
		private final HashSet<String> searchedTerms = new HashSet<String>();
		/**
		 * Follow-up refreshes already scheduled, capped at the current voicemail count.
		 */
		private int retryCount;

		private int getVoicemailCount() {
			return serviceManager.getVoicemails().size() + serviceManager.getSecondaryVoicemails().size();
		}

		public ContactSearchListener() {
			reset();
		}

		private void reset() {
			searchedTerms.clear();
			retryCount = 0;
			searchTerm = "";
		}

		public boolean hasSearched(final String contactId) {
			return searchedTerms.contains(contactId);
		}

		/**
		 * Refuses a term already searched; otherwise records it as the term onSearchResults will
		 * match. It is marked as searched only when results arrive.
		 */
		public boolean beginSearch(final String contactId) {
			if (hasSearched(contactId)) { return false; }

			searchTerm = contactId;
			return true;
		}

		@Override
		public void onSearchResults(List<Contact> contacts, boolean hasMore, boolean fromRemote, boolean isComplete) {
			// Marked before matching, so a term with no match is not searched again until reset.
			searchedTerms.add(searchTerm);

			boolean foundMatch = false;
			for (int i = 0; i < contacts.size() && !foundMatch; i++) {
				final Contact contact = contacts.get(i);

				// The URI's local part must equal the search term. When both URIs carry a domain,
				// the domains must match: with a client user at one domain, a result at another
				// domain is skipped. When there is no client user, any result with a domain is
				// skipped. A result without "@" is never domain-checked.
				final String[] voicemailData = contact.getUri().split("@");
				final String name = voicemailData[0];
				if (voicemailData.length > 1) {
					final String domain = voicemailData[1];
					final Contact clientUsr = localContactDelegate.getClientUser();
					// skip results from a domain other than the client user's
					if (clientUsr == null
							|| (clientUsr.getUri().split("@").length > 1 && !domain
									.equals(clientUsr.getUri().split("@")[1]))) {
						continue;
					}
				}
				if (name.equals(searchTerm)) {
					Logger.debug(Logger.LoggerModule.VVM, this,"onContactSearchResultsAdded", " uri: %s", contact.getUri());
					foundMatch = true;
					// The search result is cached first and then replaced by the existing
					// buddy-list contact with the same URI if there is one. The watch and the
					// notification still use the search result.
					contactCache.putContact(name, contact);
					final Contact foundContact = contactDelegate.findExistContactByUri(contact.getUri());
					if (foundContact != null) {
						Logger.debug(Logger.LoggerModule.VVM, this,"findExistContactByUri", " uri: %s", contact.getUri());
						contactCache.putContact(name, foundContact);
					}
					
					// Cleared so later results in this batch cannot match the same term again.
					searchTerm = "";
					contactUpdater.startWatching(contact);
					notifyContactAdded(contact);
				}
			}

			// Schedules the next refresh to search the next uncached sender. With 4 voicemails,
			// retryCount runs 0 to 3, giving at most 4 follow-ups until reset sets it back to
			// zero.
			if (retryCount < getVoicemailCount()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshContacts(false);
					}
				}, 100);
				retryCount++;
			} else {
				retryCount = getVoicemailCount();
			}
		}

		@Override
		public void onSearchStopped() {
		}

		@Override
		public void onSearchStarted() {
		}
	}

	private class ContactListListener implements ContactListObserver {
		
		@Override
		public void onContactListLoaded() {
			Logger.debug(Logger.LoggerModule.VVM, this, "onContactListLoaded", "begin search contacts");
			// Full refresh, since a newly loaded list makes every cached match stale.
			refreshContacts(true);
		}

		@Override
		public void onContactListChanged() {
			Logger.debug(Logger.LoggerModule.VVM, this, "onContactListChanged", "VvmContactDelegate");
			refreshContacts(false);
		}

		@Override
		public void onContactListCleared() {
		}
	}
	
	private final ContactCache contactCache = ContactCache.getInstance();
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * this delegate.
	 */
	private final Handler handler = new Handler();
	private final List<VvmContactListener> listeners = new ArrayList<VvmContactListener>();
	private final VvmServiceManager serviceManager;
	
	/**
	 * Presence watches for matched contacts; changes come back through onContactPresenceChanged.
	 */
	private PresenceWatchList contactUpdater =
			new PresenceWatchList("VvmContactDelegate", this);
	
	final private VvmServiceManager.VoicemailChangeListener serviceListener = new VvmServiceManager.VoicemailChangeListener() {
		@Override
		public void onServiceStopped() {
		}

		@Override
		public void onVoicemailChanged() {
			refreshContacts(false);
		}
	};

	private final ContactSearchListener searchListener = new ContactSearchListener();

	private final ContactListListener listListener = new ContactListListener();
	
	/**
	 * The four delegates below are null until register runs bindDelegates, and refreshContacts
	 * relies on contactDelegate.
	 */
	private BuddyListContactDelegate contactDelegate;
	private ContactSearchManager contactSearcher;
	private ContactDelegate localContactDelegate;
	private ContactPhotoManager contactEventDelegate;

	public void addListener(final VvmContactListener listener) {
		listeners.add(listener);
	}

	/**
	 * Uses the same sender-display key under which contacts are cached.
	 */
	public Contact getContact(final Voicemail voicemail) {
		return contactCache.getContact(VoicemailUtils.getSenderDisplay(voicemail));
	}

	protected void register() {
		serviceManager.addVoicemailChangeListener(serviceListener);
		
		bindDelegates();
	}

	protected void notifyContactAdded(final Contact contact) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onContactAdded(contact);
		}
	}

	protected void notifyContactChanged(final Contact contact) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onContactChanged(contact);
		}
	}
	
	private Runnable searchRunnable;
	private Runnable refreshRunnable;
	
	/**
	 * Created once, so removeCallbacks can cancel the pending instance. A run does the
	 * phone-number pass over both lists, swaps cached contacts for buddy-list ones, moves watches
	 * from the old instances to the new, and then tells the service manager the contacts were
	 * refreshed.
	 */
	private Runnable getSearchRunnable() {
		if (searchRunnable == null) {
			searchRunnable = new Runnable() {
				@Override
				public void run() {
					List<Voicemail> voicemails = serviceManager.getVoicemails();
					for (final Voicemail voicemail : voicemails) {
						searchLocalContact(voicemail);
					}
					List<Voicemail> secondaryVoicemails = serviceManager.getSecondaryVoicemails();
					for (final Voicemail voicemail : secondaryVoicemails) {
						searchLocalContact(voicemail);
					}
					final List<Contact> replacedContacts = contactCache.refreshCachedContacts(contactDelegate);

					contactUpdater.stopWatchingAll(replacedContacts);
					for (final Contact replacedContact : replacedContacts) {
						// Looks up the buddy-list contact again by URI, the same one the cache
						// entry now holds.
						contactUpdater.startWatching(contactDelegate.getContactByUri(replacedContact.getUri()));
					}

					serviceManager.notifyContactsRefreshed();
				}
			};
		}
		
		return searchRunnable;
	}
	
	private Runnable getRefreshRunnable() {
		if (refreshRunnable == null) {
			refreshRunnable = new Runnable() {
				@Override
				public void run() {
					refreshContacts(false);					
				}
			};
		}
		
		return refreshRunnable;
	}
	
	/**
	 * Debounced: a pending run is cancelled first, so a burst of calls produces one run 3 seconds
	 * after the last call.
	 */
	public void scheduleContactRefresh() {
		handler.removeCallbacks(getSearchRunnable());
		handler.postDelayed(getSearchRunnable(), 3 * 1000);
	}
	
	public void removeListener(final VvmContactListener listener) {
		listeners.remove(listener);
	}
	public void scheduleRefresh(final Voicemail voicemail) {
		handler.removeCallbacks(getRefreshRunnable());
		// Same debounce with a 100 ms delay; the voicemail argument is not consulted.
		handler.postDelayed(getRefreshRunnable(), 100);
	}

	/**
	 * Starts a search only for the first voicemail whose caller name is non-empty, whose sender is
	 * not cached and whose term is not yet searched. Returns true when a search was started.
	 */
	private boolean startContactSearch(final List<Voicemail> voicemails) {
		final List<Voicemail> vms = voicemails;
		boolean searchError = false;
		for (final Voicemail voicemail : vms) {
			final String senderName = voicemail.getCallerName();
			final String senderDisplay = VoicemailUtils.getSenderDisplay(voicemail);
			if ((!TextUtils.isEmpty(senderName)) && (contactCache.getContact(senderDisplay) == null)
					&& (searchListener.beginSearch(senderDisplay))) { // search contact for a named caller not cached yet
				contactSearcher.searchContact(senderDisplay, false, searchListener);
				searchError = true;
				break;
			}
		}
		
		Logger.debug(Logger.LoggerModule.VVM, this, "onContactListLoaded", "search contacts res " + searchError);
		return searchError;
	}
	
	/**
	 * Compares exact strings against the client user's numbers; false when there is no client
	 * user.
	 */
	private boolean isClientNumber(String number) {
		final Contact clientUsr = localContactDelegate.getClientUser();
		if (clientUsr == null) {
			return false;
		}
		
		final PhoneNumberVector phoneNumbers = clientUsr.getPhoneNumbers();
		for (int i = 0; i < phoneNumbers.size(); i++) {
			if (phoneNumbers.get(i).getNumber().equals(number)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fetches the contact delegates from JcfServiceManager and registers this object's list,
	 * search and photo listeners on them.
	 */
	private void bindDelegates() {
		JcfServiceManager jcfManager = JcfServiceManager.getInstance();
		contactDelegate = jcfManager.getContactManager().getBuddyListDelegate();
		contactSearcher = jcfManager.getContactManager().getContactSearchManager();
		localContactDelegate = jcfManager.getContactManager().getContactDelegate();
		contactEventDelegate = jcfManager.getContactManager().getContactPhotoManager();
		
		contactDelegate.addContactListObserver(listListener);
		contactSearcher.addListener(searchListener);
		contactEventDelegate.addPhotoListener(this);
	}
	
	/**
	 * Does nothing until the buddy list has loaded. Secondary voicemails are searched only when no
	 * primary voicemail started a search.
	 */
	private void refreshContacts(final boolean fullRefresh) {
		if (contactDelegate.isContactListLoaded()) {
			if (fullRefresh) {
				contactUpdater.clearWatches();
				contactCache.clear();
				searchListener.reset();
			}
			
			if (!startContactSearch(serviceManager.getVoicemails())) {
				startContactSearch(serviceManager.getSecondaryVoicemails());
			}
		}
	}
	
	/**
	 * Voicemails without a caller name are matched by digits taken from the display string. For
	 * example, "+1 (555) 010" becomes "1555010". The client's own number maps to the client user;
	 * other numbers are looked up with an empty name. Named callers not yet cached are looked up
	 * by caller number and name. The existing buddy-list contact is preferred when there is one,
	 * and the found contact is watched.
	 */
	private void searchLocalContact(Voicemail voicemail) {
		final String senderName = voicemail.getCallerName();
		final String senderDisplay = VoicemailUtils.getSenderDisplay(voicemail);
		
		if (TextUtils.isEmpty(senderName) && !TextUtils.isEmpty(senderDisplay)) {
			String cleanPhone = senderDisplay.replaceAll("\\D+", ""); // get digits
			if (isClientNumber(cleanPhone)) {
				Logger.debug(Logger.LoggerModule.VVM, this, "searchLocalContact", "Contact client user");
				contactCache.putContact(senderDisplay, localContactDelegate.getClientUser());
			} else {
				Logger.debug(Logger.LoggerModule.VVM, this, "searchLocalContact", "Search contact with phone number:" + cleanPhone);
				final Contact contact = findContact(cleanPhone, "");
				if (contact != null) {
					contactCache.putContact(senderDisplay, contact);
				}
			}
		} else if (contactCache.getContact(senderDisplay) == null){
			// get contact by voicemail caller name
			Logger.debug(Logger.LoggerModule.VVM, this, "searchLocalContact", "Search contact with display name:" + senderName);
			final Contact contact = findContact(voicemail.getCallerNumber(), senderName);
			// A lookup without a URI is not cached, because cache checks and presence matching go
			// by URI.
			if (contact == null || TextUtils.isEmpty(contact.getUri())) return;
			
			contactCache.putContact(senderDisplay, contact);
			
			final Contact foundContact = contactDelegate.findExistContactByUri(contact.getUri());
			if (foundContact != null) {
				contactCache.putContact(senderDisplay, foundContact);
			}
			
			contactUpdater.startWatching(contact);
		}
	}
	
	/**
	 * The number is formatted by the telephony controller before the phone-number lookup; a
	 * non-empty name is passed along with it.
	 */
	private Contact findContact(String number, String name) {
		final String formattedPhone =
				JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().formatNumber(number);
		
		Contact contact = contactDelegate.findContactByPhoneNumber(formattedPhone, name);
		if (contact != null) {
			Logger.debug(Logger.LoggerModule.VVM, this,
					"updateContactByPhoneNumber", " number: %s uri: %s", formattedPhone,
					ContactUtils.getContactUri(contact));
		}
		return contact;
	}

	@Override
	public void onContactPresenceChanged(Contact contact) {
		// Forwards presence changes only for contacts whose URI is in the cache.
		if (contactCache.containsContactWithUri(contact)) {
			notifyContactChanged(contact);
		}
	}

	@Override
	public void onPhotoRetrieved(String userJid, String groupName) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onContactPhotoUpdated(userJid, groupName);
		}
	}
}
