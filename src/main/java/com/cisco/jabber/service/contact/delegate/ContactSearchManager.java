/*
 * Runs predictive contact searches through ContactService and gathers the results for each
 * listener. startSearch makes the given listener the current one, held weakly, clears its results
 * and the key map, and may start a search. The results callback, registered on sign-in, filters
 * each batch, handles duplicate keys, caps non-Teams results at 40, and pushes the whole list to
 * the current listener. The service observer relays search started and stopped to every added
 * listener and updates searching. A listener must first be added with addListener, because results
 * are appended only to lists that already exist. Sign-out unregisters the callback and resets all
 * state.
 */
package com.cisco.jabber.service.contact.delegate;

import android.text.TextUtils;
import android.util.Pair;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactSearchCompletionCallback;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactServicePredictiveSearchType;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.service.contact.delegate.ContactSearchListener;
import com.cisco.jabber.jcf.contactservicemodule.ContactServiceObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ContactSearchManager implements LifeCycleManager.PrimaryServiceListener {
    /**
     * Maps a contact key to the contact kept in the results for the current search; each new
     * search clears it.
     */
    private final Map<String, Contact> contactsByUri = new HashMap<>();
    /**
     * Only listeners added with addListener get a list here; any other listener gathers nothing.
     */
    private final Map<ContactSearchListener, ArrayList<Contact>> resultsByListener = new HashMap<>();
    /**
     * Per listener, whether more results may be available, as read by hasMoreResults. Keys are
     * held weakly.
     */
    private final WeakHashMap<ContactSearchListener, Boolean> searchingByListener = new WeakHashMap<>();
    private final List<ContactSearchListener> listeners = new ArrayList<>();
    private final ContactSearchCompletionCallback searchResultCallback = new ContactSearchCompletionCallback() {

        // Acts only for the current listener while it is still reachable. A batch with a null
        // vector is ignored entirely.
        @Override
        public void OnContactSearchResultsAdded(ContactServicePredictiveSearchType contactServicePredictiveSearchType, ContactVector contactVector, boolean isFinishedSearching, boolean isWithinSearchLimit, boolean ssoSessionReestablishmentRequired) {
            Logger.log(Logger.LoggerModule.CONTACT, this,
                    "OnContactSearchResultsAdded", "ssoSessionReestablishmentRequired = %s",ssoSessionReestablishmentRequired);
            if (searchListener != null) {
                ContactSearchListener listener = searchListener.get();
                if (listener != null && contactVector != null) {
                    Logger.log(Logger.LoggerModule.CONTACT, this,
                            "OnContactSearchResultsAdded",
                            "isFinishedSearching: " + isFinishedSearching + ", Found " + contactVector.size() + "Contacts.");
                    // The flag starts as the service's within-limit value and is forced to true if
                    // the cap below is reached.
                    searchingByListener.put(listener, isWithinSearchLimit);
                    for (int i = 0; i < contactVector.size(); i++) {
                        Contact contact = contactVector.get(i);
                        // The user's own contact, contacts without a display name, and phone-only
                        // contacts are never listed.
                        if (contactDelegate.isClientUser(contact)
                                || TextUtils.isEmpty(contact.getDisplayName()) || ContactUtils.isPhoneOnlyContact(contact)) {
                            continue;
                        }
                        // Outside Teams mode at most 40 results are kept. For example, with 35
                        // already held and a clean batch of 10, five are added and the loop stops
                        // at the sixth, marking that more exist. The check runs before duplicate
                        // handling.
                        if (!ChatUtils.isTeamsMode() && getResultCount(listener) == 40) {
                            searchingByListener.put(listener, true);
                            break;
                        }
                        String key = ContactUtils.getContactKey(contact);
                        // On a repeated key, a kept contact that is in the contact list or is
                        // recent wins. Otherwise the new contact replaces it in the map and in the
                        // results, where it goes to the end.
                        if (contactsByUri.containsKey(key)) {
                            Contact replaced = contactsByUri.get(key);
                            if (replaced != null && (replaced.IsInContactList()
                                    || ContactUtils.isRecentContact(replaced))) {
                                // no recent and contact list.
                                Logger.log(Logger.LoggerModule.CONTACT, this,
                                        "OnContactSearchResultsAdded", "No Recent and Contact list");
                                continue;
                            }
                            contactsByUri.put(key, contact);
                            removeFromResults(replaced);
                            addToResults(contact);
                        } else {
                            contactsByUri.put(key, contact);
                            addToResults(contact);
                        }
                    }
                    // searching follows the last batch, and the full current list is sent even
                    // when this batch added nothing.
                    searching = !isFinishedSearching;
                    notifyResults(ssoSessionReestablishmentRequired);
                }
            }
        }
    };
    private WeakReference<ContactSearchListener> searchListener;

    private ContactManager manager;
    private ContactService contactService;
    /**
     * Cleared by a direct search; non-direct searches run only while this is true.
     * setSearchEnabled or sign-out sets it again.
     */
    private boolean searchEnabled = true;
    private boolean skipRobotSearch = false;
    private boolean searching;
    private ContactServiceObserver searchStateObserver;

    private ContactDelegate contactDelegate;

    /**
     * Holds the type of the last search, which searchMore reuses.
     */
    private ContactServicePredictiveSearchType searchType = ContactServicePredictiveSearchType.CONTACT;

    public ContactSearchManager(ContactManager manager, ContactService service) {
        this.manager = manager;
        contactService = service;

        // The flag is set once per listener; with no added listeners, searching is left unchanged.
        searchStateObserver = new ContactServiceObserver() {
            @Override
            public void OnIsSearchingChanged() {
                for (ContactSearchListener listener : listeners) {
                    if (contactService.getIsSearching()) {
                        Logger.log(Logger.LoggerModule.CONTACT, this, "onSearchStarted",
                                null);
                        searching = true;
                        listener.onSearchStarted();
                    } else {
                        Logger.log(Logger.LoggerModule.CONTACT, this, "onSearchStopped",
                                null);
                        searching = false;
                        listener.onSearchStopped();
                    }
                }
            }
        };
    }

    /**
     * Both helpers act only on the current listener's list. They do nothing when that listener was
     * collected or never added.
     */
    private void removeFromResults(Contact contact) {
        if (searchListener != null) {
            ContactSearchListener listener = searchListener.get();
            if (resultsByListener.containsKey(listener)) {
                resultsByListener.get(listener).remove(contact);
            }
        }
    }

    private void addToResults(Contact contact) {
        if (searchListener != null) {
            ContactSearchListener listener = searchListener.get();
            if (resultsByListener.containsKey(listener)) {
                resultsByListener.get(listener).add(contact);
            }
        }
    }

    private void clearResults(ContactSearchListener listener) {
        if (resultsByListener.get(listener) != null) {
            resultsByListener.get(listener).clear();
        }
    }

    /**
     * Teams mode, with robot search allowed, picks a robot-inclusive type: the CI variant when
     * isCiContact is set, else the plain one. Every other case uses CONTACT. The service is asked
     * for 42 results, and the query must be non-null because it is trimmed.
     */
    private void searchInternal(String query, boolean isCiContact) {
        query = normalizeQuery(query);
        if (!skipRobotSearch && ChatUtils.isTeamsMode()) {
            if (isCiContact)
                searchType = ContactServicePredictiveSearchType.CICONTACT_AND_ROBOT;
            else
                searchType = ContactServicePredictiveSearchType.CONTACT_AND_ROBOT;
        } else {
            searchType = ContactServicePredictiveSearchType.CONTACT;
        }
        contactService.Search(searchType, query, 42);
    }

    /**
     * If any result lacks a display name, the whole map is emptied, not just this listener's
     * entry. Listeners then gather nothing until they are added again; the list passed in is left
     * intact.
     */
    private void clearIfNoNames(List<Contact> results) {
        boolean hasNullNames = false;
        for (Contact c : results) {
            if (TextUtils.isEmpty(c.getDisplayName())) {
                hasNullNames = true;
                break;
            }
        }
        if (hasNullNames) {
            resultsByListener.clear();
        }
    }

    /**
     * The first list holds contacts that are in the contact list, recent, address-book-only, or,
     * when address-book loading is on, address-book contacts. The second list holds the rest.
     * While AddContactActivity is current, XMPP users are left out of both. A null or empty input
     * gives two empty lists.
     */
    public static Pair<List<Contact>, List<Contact>> partitionContacts(List<Contact> toPartition) {
        boolean addressBookEnabled = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isLoadAddressBookEnabled();
        if (toPartition == null || toPartition.isEmpty()) {
            return new Pair<>(new ArrayList<Contact>(0), new ArrayList<Contact>(0));
        }

        List<Contact> addressBook = new ArrayList<>();
        List<Contact> other = new ArrayList<>();

        for (Contact contact : toPartition) {
            if (JabberApplication.getCurrentActivity() instanceof AddContactActivity && ContactUtils.isXmppUser(contact)) {
                continue;
            }

            if ((addressBookEnabled && ContactUtils.isAddressBookContact(contact))
                    || contact.IsInContactList()
                    || ContactUtils.isRecentContact(contact)
                    || ContactUtils.isAddressBookOnly(contact)) {
                addressBook.add(contact);
            } else {
                other.add(contact);
            }
        }

        return new Pair<>(addressBook, other);
    }

    /**
     * A new listener starts with an empty result list. Adding it again keeps its existing list.
     */
    public void addListener(ContactSearchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            resultsByListener.put(listener, new ArrayList<Contact>());
        }
    }

    public void searchContact(String query, boolean direct, ContactSearchListener listener) {
        startSearch(query, direct, false, listener);
    }

    /**
     * State is reset even when no search runs. A direct search always runs and then blocks
     * non-direct ones; a non-direct search runs only while searches are enabled.
     */
    public void startSearch(String query, boolean direct, boolean isCiContact, ContactSearchListener listener) {

        Logger.log(Logger.LoggerModule.CONTACT, this,
                "searchContact", "start search contact, clear cache first.");

        clearResults(listener);

        contactsByUri.clear();
        searchListener = new WeakReference<>(listener);
        searchingByListener.put(listener, false);
        if (direct) {
            searchEnabled = false;
            searchInternal(query, isCiContact);
        } else if (searchEnabled) {
            searchInternal(query, isCiContact);
        }
    }

    /**
     * Asks the service for 5 more results of the last type. The has-more flag stays false until
     * the next batch sets it.
     */
    public void searchMore(ContactSearchListener listener) {
        contactService.SearchMore(searchType, 5);
        searchingByListener.put(listener, false);
    }

    public void setSkipRobotSearch(boolean skipRobotSearch) {
        this.skipRobotSearch = skipRobotSearch;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void removeListener(ContactSearchListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        if (resultsByListener.get(listener) != null) {
            resultsByListener.remove(listener);
        }
    }

    /**
     * Drops every listener and all results and flags, and restores the default search switches.
     */
    @Override
    public void onPrimaryServiceSignedOut() {
        contactService.UnregisterContactSearchResultsAddedCallback(searchResultCallback);
        listeners.clear();
        resultsByListener.clear();
        searchingByListener.clear();
        contactsByUri.clear();
        searching = false;
        searchEnabled = true;

        skipRobotSearch = false;

        Logger.log(Logger.LoggerModule.CONTACT, this,
                "onPrimaryServiceSignedOut", null);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        contactService.RegisterContactSearchResultsAddedCallback(searchResultCallback);
    }

    /**
     * While a search is running, the listener's gathered results are discarded first, so an empty
     * list comes back. Otherwise the live list is returned, or a new empty list for a listener
     * that was never added.
     */
    public List<Contact> getSearchResults(ContactSearchListener listener) {
        if (searching) {
            clearResults(listener);
        }
        List<Contact> results = getResults(listener);

        if (results != null) {
            clearIfNoNames(results);
        } else {
            results = new ArrayList<>();
        }
        return results;
    }

    private int getResultCount(ContactSearchListener listener) {
        return resultsByListener.get(listener) != null ? resultsByListener.get(listener).size() : 0;
    }

    private List<Contact> getResults(ContactSearchListener listener) {
        return resultsByListener.get(listener);
    }

    /**
     * Passes the live result list with fixed flags, and only when the current listener is
     * reachable and has been added.
     */
    private void notifyResults(boolean ssoReestablishmentRequired) {
        if (searchListener != null) {
            ContactSearchListener listener = searchListener.get();
            if (listener != null) {
                List<Contact> results = resultsByListener.get(listener);
                if (results != null) {
                    listener.onSearchResults(results, false, true, ssoReestablishmentRequired);
                }
            }
        }
    }

    /**
     * Must run before any results arrive, since the callback asks contactDelegate whether a
     * contact is the client user.
     */
    public void register() {
        contactService.addObserver(searchStateObserver);
        contactDelegate = manager.getContactDelegate();
    }

    public boolean isSearching() {
        return searching;
    }

    private String normalizeQuery(String query) {
        return query.trim();
    }

    /**
     * An unknown or collected listener gives false.
     */
    public boolean hasMoreResults(ContactSearchListener listener) {
        if (searchingByListener.containsKey(listener)) {
            return searchingByListener.get(listener);
        }
        return false;
    }
}
