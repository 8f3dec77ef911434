/*
 * Builds and owns the contact delegates around one ContactService taken from SFHelper, which
 * becomes the component's payload. initialize creates the delegates and registers their observers.
 * onServiceReady then attaches them to system service events and to primary sign-in and sign-out.
 * The sign-in and sign-out callbacks start and tear down per-session work, such as the sync
 * thread's contact listener and the bot group manager. Other code reaches the delegates through
 * the getters, two of which build their object on first call.
 */
package com.cisco.jabber.service.contact;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.AdAddDelegate;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.ContactSearchManager;
import com.cisco.jabber.service.contact.delegate.DirectorySearchDelegate;
import com.cisco.jabber.service.contact.delegate.FavouriteListManager;
import com.cisco.jabber.service.contact.delegate.NativeContactSyncThread;
import com.cisco.jabber.service.contact.delegate.RecentContactsProvider;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import app.config.ConfigManager;
import app.service.ServiceComponent;

/**
 * This is the Contact service component
 */
public class ContactManager extends ServiceComponent<ContactService> implements LifeCycleManager.PrimaryServiceListener {
    private FavouriteListManager favouriteListManager;

    private BuddyListContactDelegate buddyListDelegate;
    private ContactPhotoManager contactPhotoManager;
    private ContactDelegate contactDelegate;
    private NativeContactSyncThread refreshDelegate;
    private ContactSearchManager contactSearchManager;
    private DirectorySearchDelegate searchDelegate;
    private AdAddDelegate adAddDelegate;
    private RecentContactsProvider recentContactsManager;
    /**
     * Created in initialize and driven from the sign-in and sign-out callbacks below.
     */
    private BotContactManager botContactManager;

    public ContactManager(JcfServiceManager manager) {
        super(manager);
    }

    /**
     * Resets the contact migration config values.
     */
    private void setContractsMigrationFlags() {
        // Both flags are written as false on every primary sign-out.
        serviceManager.getConfigManager().setConfigValue("NeedContractsMigrate", ConfigManager.boolToString(false));
        serviceManager.getConfigManager().setConfigValue("NeedContractsHideMigrateTip", ConfigManager.boolToString(false));
    }

    @Override
    protected void initialize() {
        botContactManager = new BotContactManager();
        contactPhotoManager = new ContactPhotoManager(this);

        // payload has to be set before the delegates below, because several of them take it in
        // their constructors.
        payload = SFHelper.getContactService();
        contactDelegate = new ContactDelegate(payload);
        buddyListDelegate = new BuddyListContactDelegate(this);
        favouriteListManager = new FavouriteListManager(this, payload);
        contactSearchManager = new ContactSearchManager(this, payload);
        searchDelegate = new DirectorySearchDelegate(payload);
        refreshDelegate = new NativeContactSyncThread(this);

        buddyListDelegate.register();
        favouriteListManager.register();
        contactPhotoManager.initContactLookup();
        contactSearchManager.register();
        searchDelegate.registerStateObserver();
        refreshDelegate.bindContactDelegate();
        // Starts the sync thread only if it is not already running, so a repeated initialize does
        // not start it a second time.
        if (!refreshDelegate.isAlive()) {
            refreshDelegate.start();
        }
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // The buddy list delegate hears system service events; the contact, contact search and
        // directory search delegates and this manager hear primary sign-in and sign-out.
        serviceManager.getSystemServiceManager().addSystemServiceListener(buddyListDelegate);
        serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(contactDelegate);
        serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(contactSearchManager);
        serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(searchDelegate);
        serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
        // Photo changes reach the sync thread through this change listener.
        contactPhotoManager.addChangeListener(refreshDelegate);
    }

    public void dumpLogs() {
        payload.DumpLogsToFile();
    }

    /**
     * Undoes onPrimaryServiceSignedIn: the contact listener registered there is removed and the
     * bot manager drops its refresh and listeners. Contact groups are cleared only when the
     * contact capability is enabled.
     */
    @Override
    public void onPrimaryServiceSignedOut() {
        contactPhotoManager.reset();
        buddyListDelegate.unregister();
        if (serviceManager.getConfigManager().getContactConfigDelegate().isCapabilityEnabled()) {
            contactDelegate.clearContactGroups();
        }

        refreshDelegate.cancelAllTasks();
        refreshDelegate.startSyncClearAllPresence(false);
        refreshDelegate.unregisterContactListener();
        setContractsMigrationFlags();
        botContactManager.onPrimarySignedOut();
    }

    /**
     * Built on the first call only, so its observers are registered with the services exactly
     * once; later calls return the same instance.
     */
    public AdAddDelegate getAdAddDelegate() {
        if (adAddDelegate == null) {
            adAddDelegate = new AdAddDelegate();
            adAddDelegate.registerObservers();
        }

        return adAddDelegate;
    }

    public DirectorySearchDelegate getSearchDelegate() {
        return searchDelegate;
    }

    public BuddyListContactDelegate getBuddyListDelegate() {
        return buddyListDelegate;
    }

    public ContactPhotoManager getContactPhotoManager() {
        return contactPhotoManager;
    }

    public ContactDelegate getContactDelegate() {
        return contactDelegate;
    }

    public FavouriteListManager getFavouriteListManager() {
        return favouriteListManager;
    }

    /**
     * Returns a new ProfileDelegate for the given contact on every call; nothing is cached.
     */
    public ProfileDelegate getProfileDelegate(Contact contact) {
        return new ProfileDelegate(context, this, contact);
    }

    /**
     * The bot manager's start looks up the buddy list delegate through the service manager, so it
     * relies on initialize having built that delegate already.
     */
    @Override
    public void onPrimaryServiceSignedIn() {
        refreshDelegate.registerContactListener();
        contactDelegate.checkForMigration();
        botContactManager.start();
    }

    /**
     * Built on the first call over the same ContactService payload and reused afterwards.
     */
    public RecentContactsProvider getRecentContactsManager() {
        if (recentContactsManager == null) {
            recentContactsManager = new RecentContactsProvider(payload);
        }
        return recentContactsManager;
    }

    public ContactSearchManager getContactSearchManager() {
        return contactSearchManager;
    }

    public NativeContactSyncThread getRefreshDelegate() {
        return refreshDelegate;
    }

}
