/*
 * Mirrors the service's favourite list into favouriteContacts and tells GroupHolder listeners
 * whenever it changes. Contacts not yet among the user's contacts wait in pendingContacts. A check
 * one second after sign-in or sign-out either adds all pending contacts in one call or, if there
 * are none, schedules a sync two seconds later. That sync removes favourites whose URI no longer
 * has a contact. Each delayed action is a single lazily created Runnable that is removed before
 * being posted again, so repeated triggers merge into one run. register must run before
 * addPendingContactByUri, because it sets the buddy list delegate and registers this object as a
 * lifecycle observer.
 */
package com.cisco.jabber.service.contact.delegate;

import android.os.Handler;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.contactservicemodule.FavouriteList;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.service.contact.delegate.ContactLifecycleObserver;
import com.cisco.jabber.jcf.contactservicemodule.ContactServiceObserver;
import com.cisco.jabber.service.contact.delegate.GroupHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * check favourtites, handles favourite addition and removal
 */
public class FavouriteListManager implements ContactLifecycleObserver {
    private final List<GroupHolder> favouriteListeners = new ArrayList<>();
    /**
     * Local copy rebuilt only when the service reports a change; getFavouriteContacts returns this
     * live list.
     */
    private final List<Contact> favouriteContacts = new ArrayList<>();
    /**
     * Contacts waiting to become favourites, at most one per URI.
     */
    private final ContactVector pendingContacts = new ContactVector();
    /**
     * Bound to the looper of the thread that constructs this manager, which is where the delayed
     * actions run.
     */
    private final Handler handler = new Handler();
    private final ContactManager manager;
    private final ContactService contactService;
    private final ContactServiceObserver favouriteListObserver;
    private BuddyListContactDelegate buddyListDelegate;
    private Runnable favAction;
    private Runnable pendingFavAction;

    public FavouriteListManager(ContactManager manager, ContactService service) {
        this.manager = manager;
        contactService = service;

        // The list is reloaded before listeners are told, so they read the new contents.
        favouriteListObserver = new ContactServiceObserver() {
            @Override
            public void OnFavouriteListChanged() {
                Logger.log(Logger.LoggerModule.CONTACT, this,
                        "OnFavouriteListChanged", null);
                reloadFavouriteList();
                notifyFavouriteListeners();
            }
        };
    }

    /**
     * Runs only when signed in and a favourite list exists. Favourites with no contact for their
     * URI are removed in one call, and the resulting service change reloads the local copy.
     */
    private Runnable getFavAction() {
        if (favAction == null) {
            favAction = new Runnable() {

                @Override
                public void run() {
                    if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn() &&
                            contactService.getFavouriteList() != null) {
                        ContactVector tobeRemoved = new ContactVector();
                        for (Contact contact : favouriteContacts) {
                            if (!ContactUtils.hasContactForUri(contact.getUri())) {
                                tobeRemoved.add(contact);
                                Logger.log(Logger.LoggerModule.CONTACT, this,
                                        "mFavAction",
                                        "rm fourite contact=%s",
                                        contact.getUri());
                            }
                        }
                        if (!tobeRemoved.isEmpty()) {
                            removeContactsFromFavourites(tobeRemoved);
                        }
                    }
                }
            };
        }
        return favAction;
    }

    /**
     * When nothing is pending, the cleanup sync is scheduled. Otherwise all pending contacts are
     * added in one call and the queue emptied, and no sync is scheduled in that case.
     */
    private Runnable getPendingFavAction() {
        if (pendingFavAction == null) {
            pendingFavAction = new Runnable() {

                @Override
                public void run() {
                    if (pendingContacts.isEmpty()) {
                        Logger.log(Logger.LoggerModule.CONTACT, this,
                                "mPendingFavAction", "pending is empty sync");
                        scheduleFavSync();
                    } else {
                        Logger.log(Logger.LoggerModule.CONTACT, this,
                                "mPendingFavAction", "addContactVectorToFavouriteList");
                        addContactsToFavourites(pendingContacts);
                        pendingContacts.clear();
                    }
                }
            };

        }
        return pendingFavAction;
    }

    /**
     * If the service has no list, the local copy is left as it was. If the list has no contacts,
     * the copy becomes empty.
     */
    private void reloadFavouriteList() {
        FavouriteList favouriteList = contactService.getFavouriteList();
        if (favouriteList != null) {
            ContactVector contactVector = favouriteList.getContacts();
            favouriteContacts.clear();
            if (contactVector != null) {
                for (int i = 0; i < contactVector.size(); i++) {
                    Contact contact = contactVector.get(i);
                    favouriteContacts.add(contact);
                }
            }

        }
    }

    private void notifyFavouriteListeners() {
        for (int i = 0; i < favouriteListeners.size(); i++) {
            favouriteListeners.get(i).onFavouritesUpdated();
        }
    }

    /**
     * Each call restarts the two-second delay, so bursts of calls lead to a single sync.
     */
    private void scheduleFavSync() {
        handler.removeCallbacks(getFavAction());
        handler.postDelayed(getFavAction(), 2 * 1000);
    }

    @Override
    public void onServiceReady() {
    }

    /**
     * Sign-in and sign-out both start the pending check. After sign-out, the sync it may schedule
     * does nothing because it requires being signed in.
     */
    @Override
    public void onSignedIn() {
        checkFavouriteList();
    }

    @Override
    public void onSignedOut() {
        checkFavouriteList();
    }

    /**
     * Skipped when no favourite list exists or the URI is already a favourite.
     */
    public void addToFavouriteList(Contact contact) {
        FavouriteList favouriteList = contactService.getFavouriteList();
        if (favouriteList != null && !isFavouriteUri(contact.getUri())) {
            favouriteList.AddContact(contact);
        }
    }

    /**
     * Unlike the single-contact add, this passes every contact on without checking for existing
     * favourites.
     */
    public void addContactsToFavourites(ContactVector contactVector) {
        FavouriteList favouriteList = contactService.getFavouriteList();
        if (favouriteList != null) {
            favouriteList.AddContacts(contactVector);
        }
    }

    /**
     * A contact that already exists for its URI is added at once. Otherwise it is queued unless
     * its URI is already pending or already a favourite. Queued contacts wait for the next
     * checkFavouriteList.
     */
    public void addPendingContact(Contact contact) {
        if (ContactUtils.hasContactForUri(contact.getUri())) {
            Logger.log(Logger.LoggerModule.CONTACT, this,
                    "addPendingContactToFavouriteList", "Contact=%s isInMyContact",
                    contact.getUri());
            addToFavouriteList(contact);
        } else {
            for (int i = 0; i < pendingContacts.size(); i++) {
                Contact pending = pendingContacts.get(i);
                if (pending.getUri().equals(contact.getUri())) {
                    return;
                }
            }
            if (isFavouriteUri(contact.getUri())) {
                // ignore
            } else {
                pendingContacts.add(contact);
                Logger.log(Logger.LoggerModule.CONTACT, this,
                        "addPendingContactToFavouriteList", "Contact=%s not isInFavouriteList",
                        contact.getUri());
            }
        }
    }

    public void addPendingContactByUri(String uri) {
        addPendingContact(buddyListDelegate.findOrCreateContact(uri));
    }

    /**
     * Each call restarts the one-second delay before the pending contacts are handled.
     */
    public void checkFavouriteList() {
        Logger.log(Logger.LoggerModule.CONTACT, this, "checkFavouriteList", null);
        handler.removeCallbacks(getPendingFavAction());
        handler.postDelayed(getPendingFavAction(), 1 * 1000);

    }

    public List<Contact> getFavouriteContacts() {
        return favouriteContacts;
    }

    public void register() {
        contactService.addObserver(favouriteListObserver);
        buddyListDelegate = manager.getBuddyListDelegate();
        buddyListDelegate.registerObserver(this);
    }

    public boolean isFavourite(Contact contact) {
        return isFavouriteUri(contact.getUri());
    }

    /**
     * Compares URIs exactly and scans the whole list; every favourite must have a non-null URI.
     */
    public boolean isFavouriteUri(String uri) {
        boolean hasUri = false;
        for (Contact contact : favouriteContacts) {
            if (contact.getUri().equals(uri)) {
                hasUri = true;
            }
        }
        return hasUri;
    }

    public void addListener(GroupHolder listener) {
        if (!favouriteListeners.contains(listener)) {
            favouriteListeners.add(listener);
        }
    }

    public void removeFromFavouriteList(Contact contact) {
        FavouriteList favouriteList = contactService.getFavouriteList();
        if (favouriteList != null) {
            favouriteList.RemoveContact(contact);
        }
    }

    public void removeContactsFromFavourites(ContactVector tobeRemoved) {
        FavouriteList favouriteList = contactService.getFavouriteList();
        if (favouriteList != null) {
            favouriteList.RemoveContacts(tobeRemoved);
        }
    }

    public void removeListener(GroupHolder listener) {
        if (favouriteListeners.contains(listener)) {
            favouriteListeners.remove(listener);
        }
    }

}
