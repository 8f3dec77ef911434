/*
 * Wraps one Contact with its URI and display name as seen when the holder was made, plus an
 * observer that turns contact callbacks into buddy list delegate notifications. Holders are equal
 * by URI ignoring case, so they can sit in sets and maps keyed on the contact. The observer
 * fetches the contact manager's buddy list delegate when it is built, so that delegate must exist
 * first. unregisterObserver releases the observer.
 */
package com.cisco.jabber.service.contact.delegate;

import android.text.TextUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import app.contacts.ContactObserver;

public class ContactHolder {
    public ContactRecordObserver observer;
    public Contact contact;
    public String uri;
    public String displayName;
    public boolean isSelected;
    public int index;

    public ContactHolder(Contact contact) {
        this.contact = contact;
        uri = ContactUtils.getContactUri(contact);
        displayName = contact.getDisplayName();
        observer = new ContactRecordObserver();
    }

    private ContactHolder getSelf() {
        return this;
    }

    void unregisterObserver() {
        observer.release();
    }

    /**
     * Case-insensitive on uri: holders for "Alice@x" and "alice@x" are equal.
     */
    @Override
    public boolean equals(Object o) {
        return (null != o) && (o instanceof ContactHolder) ?
                uri.equalsIgnoreCase(((ContactHolder) o).uri) : false;
    }

    /**
     * Hashes the lowercased characters with a multiplier of 31, so the two holders above also
     * share a hash and equals stays consistent with hashCode.
     */
    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < uri.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(uri.charAt(i)));
        }
        return h;
    }

    class ContactRecordObserver extends ContactObserver {
        private BuddyListContactDelegate buddyListDelegate;
        /**
         * Flags remembered from the last check, so a change from false to true can be detected.
         */
        private boolean wasAddressBookContact;
        private boolean wasDirectoryContact;

        private ContactRecordObserver() {
            super(contact);
            wasAddressBookContact = contact.IsAddressBookContact();
            wasDirectoryContact = contact.IsDirectoryContact();
            buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        }

        // true when the contact has newly become an address book or directory contact
        private boolean checkNewRecordAdded() {
            // For example, a contact that was not in the address book and now is returns true
            // once; the snapshot is updated, so the next call returns false.
            boolean wasAddressBook = wasAddressBookContact;
            boolean wasDirectory = wasDirectoryContact;
            wasAddressBookContact = contact.IsAddressBookContact();
            wasDirectoryContact = contact.IsDirectoryContact();
            boolean recordChanged = (!wasAddressBook && wasAddressBookContact) || (!wasDirectory && wasDirectoryContact);
            if (recordChanged) {
                Logger.log(Logger.LoggerModule.CONTACT, this, "newRecordAdded", null);
            }
            return recordChanged;
        }

        @Override
        public void OnDisplayNameChanged() {
            // Callbacks are dropped while the buddy list delegate is inactive.
            if (!buddyListDelegate.isActive()) {
                return;
            }

            Logger.log(Logger.LoggerModule.CONTACT, this, "OnDisplayNameChanged", null);
            buddyListDelegate.notifyDisplayNameChanged(getSelf());
            buddyListDelegate.notifyContactNameChanged(getSelf());
            buddyListDelegate.notifyContactChanged(getSelf());
        }

        @Override
        public void OnInfoChanged() {
            if (!buddyListDelegate.isActive()) {
                return;
            }

            boolean urlchanged = false;
            boolean nameChanged = false;
            String uri = ContactUtils.getContactUri(contact);
            // The old URI goes along with the new one so the delegate can re-key this holder; the
            // uri field itself is not changed here.
            if (!TextUtils.equals(uri, ContactHolder.this.uri)) {
                buddyListDelegate.updateContactUri(ContactHolder.this.uri, uri, getSelf());
                urlchanged = true;
            }

            String displayName = contact.getDisplayName();
            if (!TextUtils.equals(ContactHolder.this.displayName, displayName)) {
                ContactHolder.this.displayName = displayName;
                buddyListDelegate.notifyDisplayNameChanged(getSelf());
                buddyListDelegate.notifyContactNameChanged(getSelf());
                nameChanged = true;
            }

            // checkNewRecordAdded stays first in the condition so it runs on every call and keeps
            // its snapshot current even when the URI or name changed.
            if (checkNewRecordAdded() || urlchanged || nameChanged) {
                Logger.log(Logger.LoggerModule.CONTACT, this, "OnInfoChanged", "contact=%s", contact.getUri());
                buddyListDelegate.notifyContactChanged(getSelf());
            }
            // notifyContactUpdated is sent on every info change, even when none of the tracked
            // values changed.
            buddyListDelegate.notifyContactUpdated(getSelf());
        }

        @Override
        public void release() {
            super.release();
        }
    }
}
