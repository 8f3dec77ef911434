/*
 * Keeps a contact group named "_BotGroup" in step with the bot URIs the admin configured. When the
 * IMP connection is CONNECTED, either at start or through an EventBus event, a refresh runs 2
 * seconds later on the handler. That refresh syncs the group if it exists, or creates it and
 * leaves the sync to onGroupListChanged once the group appears. After a refresh runs while
 * connected, the manager unregisters from EventBus, so later reconnects in the same sign-in do
 * nothing. onPrimarySignedOut cancels pending work and removes both registrations.
 */
package com.cisco.jabber.service.contact;

import android.os.Handler;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactGroup;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.utils.Logger;

import java.util.HashSet;
import java.util.Set;

import com.cisco.jabber.service.contact.delegate.ContactGroupListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BotContactManager implements ContactGroupListener {
    private static final String BotGroups = "_BotGroup";
    /**
     * Set when AddGroup was requested but the group has not been seen yet; onGroupListChanged
     * consumes it and onPrimarySignedOut clears it.
     */
    private boolean botGroupPending = false;
    private BuddyListContactDelegate buddyListDelegate;
    /**
     * Bound to the looper of the thread that builds this manager, so every refresh runs there;
     * clearing it cancels a queued refresh.
     */
    private Handler handler = new Handler();
    private ContactService contactService;

    BotContactManager() {
    }

    /**
     * Never returns null: a null or empty config result becomes a fresh empty set, so callers can
     * use size and contains directly.
     */
    private Set<String> getAdminConfiguredBots() {
        Set<String> botSet = JcfServiceManager.getInstance().getConfigManager().
                getContactConfigDelegate().getAdminConfiguredBots();
        Logger.log(Logger.LoggerModule.CONTACT, this, "getAdminConfiguredBots",
                "get admin configured bots:" + (botSet == null ? 0 : botSet.size()));
        return (botSet == null || botSet.size() == 0) ? new HashSet<String>() : botSet;
    }

    private ContactService getContactService() {
        if (contactService == null) {
            contactService = SFHelper.getContactService();
        }
        return contactService;
    }

    /**
     * Debounces: a refresh already queued is dropped, so several CONNECTED events within 2 seconds
     * lead to one refresh 2 seconds after the last.
     */
    private void scheduleRefresh() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onConnectedDelayed();
            }
        }, 2000);
    }

    private void onConnectedDelayed() {
        Logger.log(Logger.LoggerModule.CONTACT, this, "onIMPConnectedDelayed", "");
        // Checks the state again because it may have changed during the delay; if not connected,
        // the EventBus registration stays and the next CONNECTED event tries again.
        if (JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState() ==
                IMPConnectionState.CONNECTED) {
            ContactGroup group = getContactService().FindGroupByName(BotGroups);
            if (group != null) {
                syncBotContacts(group);
            } else if (getAdminConfiguredBots().size() > 0) {
                // The new group's contacts are synced once it shows up in onGroupListChanged
                getContactService().AddGroup(BotGroups);
                botGroupPending = true;
            }
            // Dropping the registration here limits each start call to one refresh; start
            // registers again on the next sign-in.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }


    /**
     * Makes the group hold exactly the admin URIs. For example, with admin set {a, b} and members
     * {b, c}, c is removed, b stays and a is added. With no admin bots every member is removed.
     */
    private void syncBotContacts(ContactGroup group) {
        if (group == null) {
            return;
        }
        ContactVector contacts = group.getContacts();
        if (contacts == null) {
            return;
        }
        long count = contacts.size();
        Set<String> botUriSet = getAdminConfiguredBots();
        Set<String> remainBotSet = new HashSet<String>(botUriSet);
        for (int i = 0; i < count; i++) {
            Contact contact = contacts.get(i);
            if (contact == null) {
                continue;
            }
            if (!botUriSet.contains(contact.getUri())) {
                group.RemoveContact(contact);
            } else {
                remainBotSet.remove(contact.getUri());
            }
        }
        Logger.log(Logger.LoggerModule.CONTACT, this, "refreshBotContact", "add remain contact:" +
                remainBotSet.toString());

        for (String uri : remainBotSet) {
            Contact contact = getContactService().FindOrCreateContactByUri(uri);
            if (contact != null) {
                group.AddContact(contact);
            }
        }
    }

    @Override
    public void onContactsChanged() {

    }

    @Override
    public void onGroupListChanged() {
        Logger.log(Logger.LoggerModule.CONTACT, this, "onGroupListChanged", "");
        // Acts only after onConnectedDelayed asked for the group; if it is still not found the
        // flag stays set and the next group list change tries again.
        if (botGroupPending) {
            ContactGroup group = getContactService().FindGroupByName(BotGroups);
            if (group != null) {
                syncBotContacts(group);
                botGroupPending = false;
            }
        }
    }

    @Override
    public void onContactsRemoved() {

    }

    /**
     * Called on primary sign-in. Registering before the state check means a CONNECTED event that
     * comes later still schedules the refresh, while a session already connected schedules it
     * directly.
     */
    void start() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState() ==
                IMPConnectionState.CONNECTED) {
            scheduleRefresh();
        }

        buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        buddyListDelegate.addListener(this);
    }

    void onPrimarySignedOut() {
        Logger.log(Logger.LoggerModule.CONTACT, this, "onPrimaryServiceSignedOut", "Robot: on primary signed out");
        handler.removeCallbacksAndMessages(null);
        botGroupPending = false;
        if (buddyListDelegate != null) {
            buddyListDelegate.removeListener(this);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread; every state other than CONNECTED is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState event) {
        Logger.log(Logger.LoggerModule.CONTACT, this, "onEvent", "connection state changed");
        if (event == IMPConnectionState.CONNECTED) {
            scheduleRefresh();
        }
    }
}
