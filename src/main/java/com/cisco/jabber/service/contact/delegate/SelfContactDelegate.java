/*
 * Caches the signed-in user's Contact and passes its changes on to registered SelfContactListener
 * objects. The first added listener starts listening: this object registers with the contact
 * delegate and photo manager and attaches a ContactObserver to the self contact; removing the last
 * listener undoes this and clears the singleton, so getInstance later builds a new one with a
 * freshly read contact. Client-user updates move the observer to the new contact, while info
 * changes and matching photo events also write the self URI into the contact config before
 * listeners are told.
 */
package com.cisco.jabber.service.contact.delegate;

import android.text.TextUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;

/**
 * A utility class to expose some (self) contact information upwards.
 *
 */
public class SelfContactDelegate implements ContactPhotoListener, ContactUpdateListener {

    /**
     * Built by getInstance with double-checked locking; volatile so other threads see the fully
     * constructed object. Set back to null when the last listener is removed.
     */
    private static volatile SelfContactDelegate instance;
    /**
     * Non-null only while a self contact is observed; addListener uses its absence to decide
     * whether to start listening.
     */
    private app.contacts.ContactObserver contactListener;

    public interface SelfContactListener {
        void onUserChanged();

        void onPresenceChanged();

        void onContactUpdated();
    }

    private final ArrayList<SelfContactListener> listeners = new ArrayList<>();
    private Contact selfContact;
    private final ContactPhotoManager contactManager;
    /**
     * Read once in the constructor, so later config changes are not seen by this instance.
     */
    private final boolean autoSyncEnabled;

    @Override
    public void onClientUserUpdated(com.cisco.jabber.jcf.contactservicemodule.Contact newContact) {
        Logger.log(Logger.LoggerModule.JABBER, this, "onClientUserChanged", "remove observer");
        // The old observer is released before the current contact is read, so only one observer
        // exists; listeners get onUserChanged even when the new contact is null and nothing is
        // observed.
        this.stopContactListener();
        selfContact = ContactUtils.getCurrentContact();
        Logger.log(Logger.LoggerModule.JABBER, this, "onClientUserChanged", "add observer");
        this.observeContact(selfContact);
        notifyUserChanged();
    }

    private void observeContact(Contact contact) {
        // A null contact is skipped and an existing observer is kept, so callers release the old
        // one first to switch contacts.
        if(contact == null)
        {
          return;
        }
        if (contactListener == null) {
            contactListener = new app.contacts.ContactObserver(contact) {
                @Override
                public void OnInfoChanged() {
                    syncSelfUri();
                    notifyContactUpdated();
                }
            };
        }
    }

    public String getSelfUri() {
        // Reads the client user from the contact delegate on each call instead of using the cached
        // selfContact.
        return ContactUtils.getContactUri(JcfServiceManager.getInstance().getContactManager().getContactDelegate().getClientUser());
    }

    public Contact getSelfContact() {
        return selfContact;
    }

    @Override
    public void onPhotoRetrieved(String encryptedUri, String contactUri) {
        // Acts only when the first argument equals the self contact's key; the second is stored as
        // the username in the config before the self URI is refreshed.
        if (TextUtils.equals(encryptedUri, ContactUtils.getContactKey(selfContact))) {
            saveUsername(contactUri);
            syncSelfUri();
            notifyPresenceChanged();
        }
    }

    @Deprecated
    public static SelfContactDelegate getInstance() {
        if (instance == null) {
            synchronized (SelfContactDelegate.class) {
                if (instance == null) {
                    instance = new SelfContactDelegate();
                }
            }
        }
        return instance;
    }

    public void addListener(SelfContactListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            if (contactListener == null) {
                startListen();
            }
        }
    }

    public void removeListener(SelfContactListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);

            // Dropping the last listener also clears the singleton through stopListen.
            if (listeners.size() == 0) {
                stopListen();
            }
        }
    }

    private SelfContactDelegate() {
        // The self contact and sync setting are captured here once per instance.
        selfContact = ContactUtils.getCurrentContact();
        contactManager = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        autoSyncEnabled = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isShowContactInNativeSetting();;
    }

    private void notifyUserChanged() {
        if (!listeners.isEmpty()) {
            for (SelfContactListener listener : listeners) {
                listener.onUserChanged();
            }
        }
    }

    private void notifyPresenceChanged() {
        if (!listeners.isEmpty()) {
            for (SelfContactListener listener : listeners) {
                listener.onPresenceChanged();
            }
        }
    }

    private void notifyContactUpdated() {
        if (!listeners.isEmpty()) {
            for (SelfContactListener listener : listeners) {
                listener.onContactUpdated();
            }
        }
    }

    private void stopContactListener() {
        if (contactListener != null) {
            contactListener.release();
            contactListener = null;
        }
    }

    private void syncSelfUri() {
        JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setSelfUri(getSelfUri());
    }

    private void saveUsername(String string) {
        JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setUsername(string);
    }

    private void startListen() {
        Logger.log(Logger.LoggerModule.JABBER, this, "startListen", null);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().addContactListener(this);
        contactManager.addPhotoListener(this);
        observeContact(selfContact);
    }

    private void stopListen() {
        Logger.log(Logger.LoggerModule.JABBER, this, "stopListen", null);
        contactManager.removePhotoListener(this);
        JcfServiceManager.getInstance().getContactManager().getContactDelegate().removeContactListener(this);
        this.stopContactListener();
        // A later getInstance therefore builds a new delegate instead of reusing this stopped one.
        instance = null;
    }


}
