/*
 * Mirrors Jabber contacts, presence, avatars and the self contact into an Android native account,
 * doing all native writes on this low-priority HandlerThread's looper. Callers and listener
 * callbacks build ContactSyncTask objects, and postTask queues their runSync on workHandler, which
 * exists only once the looper is prepared. Within this class only a RESET sync from
 * syncAllContacts sets syncReady, and isSyncReady also needs the native account, so update,
 * presence, photo and self-contact tasks are dropped until then. Presence changes are batched in
 * pendingContacts and flushed 3 seconds after the first queued change through a second handler;
 * cancelling or cleaning clears the ready flag again.
 */
package com.cisco.jabber.service.contact.delegate;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import contact.sync.AccountHelper;

import app.presence2.ContactPresenceCallback;

import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMState;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.contact.delegate.sync.SyncContactsTask;
import com.cisco.jabber.service.lifecycle.OverallLifecycle;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;

import contact.sync.ContactInfo;
import contact.sync.ContactListSyncTask;
import contact.sync.ContactSyncTask;
import contact.sync.ContactUpdateSyncTask;
import contact.sync.PhotoSyncTask;
import contact.sync.ResetContactsSyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A thread for syncing with native contact accounts
 * <p>
 */

public final class NativeContactSyncThread extends HandlerThread implements ContactSyncListener,
        ContactListListener, AvatarChangeListener, ContactPhotoChangeListener {

    private final Context context;
    /**
     * Created in onLooperPrepared on this thread's looper and null until the thread has started,
     * so every postTask and cancelPendingTasks call depends on start() having run first.
     */
    private Handler workHandler;
    private Handler callbackHandler;
    /**
     * Guarded by this; set true only by a RESET sync and set false by cancelAllTasks,
     * startCleanNativeAccounts and startSyncClearAllPresence(true).
     */
    private boolean syncReady;
    private ContactPresenceCallback contactListener;
    /**
     * Presence changes waiting for the next flush; the presence callback adds to it and
     * flushPendingContacts empties it.
     */
    private final List<ContactInfo> pendingContacts;
    private BuddyListContactDelegate contactDelegate;
    /**
     * Global switch read by postTask; while it is true every task is dropped before being queued.
     */
    public static Boolean syncDisabled = false;

    private final ContactManager contactService;

    public NativeContactSyncThread(ContactManager contactService) {
        // Runs at the lowest thread priority; the owner still has to call start() before anything
        // is posted.
        super("SyncWithNativeContact", Process.THREAD_PRIORITY_LOWEST);

        context = JabberApplication.requireInstance();
        pendingContacts = new ArrayList<>();
        this.contactService = contactService;
    }

    /**
     * Queues a task that creates the native account for username with an empty second argument;
     * failures are only logged, so callers cannot tell whether the account exists and rely on
     * isSyncReady checking it later.
     */
    private void startSetupAccount(final String username) {
        Logger.log(Logger.LoggerModule.CONTACT, this, "startSetupAccountTask", "Submitting startSetupAccountTask task");
        postTask(new ContactSyncTask(context) {
            @Override
            public void syncAccount(Account account) {
            }

            @Override
            public void runSync() {
                // Locks on the anonymous task object, not on this thread.
                synchronized (this) {
                    try {
                        AccountHelper.addAccount(context, username, "", null);
                    } catch (Exception e) {
                        Logger.log(Logger.LoggerModule.CONTACT, this, "startSetupAccountTask", "account added, error:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Removes all native accounts: clears the ready flag and drops queued enabled tasks first,
     * then queues the removal as a disabled task, which postTask appends with a plain post instead
     * of placing it at the head of the queue.
     */
    private void startCleanNativeAccounts() {
        Logger.log(Logger.LoggerModule.CONTACT, this, "startCleanNativeAccountTask", "Submitting startCleanNativeAccountTask task");
        ContactSyncTask task = new ContactSyncTask(context) {

            @Override
            public void syncAccount(Account account) {
            }

            @Override
            public void runSync() {
                AccountHelper.removeAccounts(getContext());
                Logger.log(Logger.LoggerModule.CONTACT, this, "startCleanNativeAccountTask", "Sync Done!");
            }
        };
        setSyncReady(false);
        // Force cancel present task
        cancelPendingTasks();
        task.enabled = false;
        postTask(task);
    }

    /**
     * The second argument is the URI the bitmap is loaded for and the first becomes the photo id
     * of the PhotoSyncTask; the load finishes asynchronously, so the three gates are checked
     * before loading, while postTask still applies its own checks when the bitmap arrives.
     */
    private void syncContactAvatar(String decryptedUri, String encryptedUri, final String photoUrl) {
        if (isContactSyncEnabled() && isSyncReady() && isPresenceSyncEnabled()) {
            final String uri = encryptedUri;
            final String photoId = decryptedUri;
            AvatarLoader.loadAvatarIntoCallback(uri, new AvatarBitmapTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    postTask(new PhotoSyncTask(context, photoId, uri, bitmap));
                }
            });
        }
    }

    private void startSyncContactPresence(List<ContactInfo> contacts) {
        Logger.log(Logger.LoggerModule.CONTACT, this, "startSyncContactPresenceTask",
                "Submitting startSyncContactPresenceTask : %s, isReady: %s", isContactSyncEnabled(), isSyncReady());
        if (isContactSyncEnabled() && isSyncReady()) {
            // Copies the list because flushPendingContacts clears pendingContacts right after this
            // returns, while the task runs later on the work thread.
            final ArrayList<ContactInfo> tmpList = new ArrayList(contacts);
            postTask(new ContactListSyncTask(context, tmpList));
        }
    }

    private void syncSelfContact(ContactInfo contact) {
        if (isContactSyncEnabled() && isSyncReady()) {
            postTask(new ContactUpdateSyncTask(context, contact));
        }
    }

    private void postTask(final ContactSyncTask task) {
        // A null task, the global syncDisabled flag or missing contacts permissions drop the task
        // silently.
        if (task == null || syncDisabled || !PermissionUtils.hasPermissions(context, PermissionUtils.contactsPermissions)) {
            return;
        }

        // Enabled tasks are posted with token 0 and uptime 0, which puts them at the head of the
        // queue ahead of normally posted tasks, and that token is what cancelPendingTasks matches;
        // disabled tasks are appended in order with no token.
        if (task.enabled) {
            workHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    task.runSync();
                }
            }, 0, 0);
        } else {
            workHandler.post(new Runnable() {
                public void run() {
                    task.runSync();
                }
            });
        }
    }

    private void cancelPendingTasks() {
        // Removes only queued runnables whose token is the boxed 0, that is those posted for
        // enabled tasks; a task already running and disabled tasks posted without a token stay.
        workHandler.removeCallbacksAndMessages(0);
    }

    private void syncAllContacts() {
        // Needs bindContactDelegate to have run, since contactDelegate is read here.
        Collection<ContactHolder> contactHolders = contactDelegate.getContactHolders();
        final List<ContactInfo> infos = new ArrayList<>(contactHolders.size());
        for (ContactHolder holder : contactHolders) {
            // Holders with no contact or with an address-book-only contact are skipped, so three
            // holders where one is address-book-only give two ContactInfo entries.
            if (null != holder.contact) {
                if (!ContactUtils.isAddressBookOnly(holder.contact)) {
                    infos.add(ContactInfo.fromContact(holder.contact));
                }
            }
        }

        Credentials credentials = JcfServiceManager.getInstance().getSystemServiceManager().getCredentials();
        // Without a non-empty username nothing is set up or synced.
        if (null != credentials && !TextUtils.isEmpty(credentials.getUsername())) {
            String username = credentials.getUsername();
            if (!AccountHelper.hasAccount(context)) {
                startSetupAccount(username);
            }

            // The account task goes to the work thread while the RESET sync runs 500 ms later on
            // the main thread; because isSyncReady also checks the account, the RESET task is
            // posted only if the account exists by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSyncContacts(infos, SyncContactsTask.SyncEvent.RESET);
                }
            }, 500);
        }
    }

    private void startSyncContacts(List<ContactInfo> contacts, SyncContactsTask.SyncEvent event) {
        if (isContactSyncEnabled()) {
            // A RESET sets syncReady before the check; if the account is still missing the flag
            // stays set but nothing is posted, and UPDATE events, which never set the flag, keep
            // being dropped until the account appears.
            if (SyncContactsTask.SyncEvent.RESET == event) {
                setSyncReady(true);
            }

            if (isSyncReady()) {
                // Copied so the queued task does not share the caller's list.
                final ArrayList<ContactInfo> tmpList = new ArrayList(contacts);
                postTask(new SyncContactsTask(context, tmpList, event));
            }
        }
    }

    @Override
    public void onSyncRequested() {
        // The full sync runs only while OverallLifecycle reports it is not initialized and contact
        // sync is enabled; otherwise the request is ignored.
        final boolean launchedByFcm = OverallLifecycle.isInitialized();
        Logger.log(Logger.LoggerModule.CONTACT, this, "SyncWithNativeContact", "isNeedSync(): " +
                isContactSyncEnabled() + ",isLaunchedByFcm:" + launchedByFcm);

        if (!launchedByFcm && isContactSyncEnabled()) {
            syncAllContacts();
        }
    }

    @Override
    public void onContactsDeleted() {
    }

    @Override
    public void onContactsUpdated(List<ContactInfo> contacts) {
        startSyncContacts(contacts, SyncContactsTask.SyncEvent.UPDATE);
    }

    @Override
    public void onSyncComplete() {
    }

    @Override
    public void onAvatarChanged(String buddyUri, String avatarPath, String createTime) {
        syncContactAvatar(buddyUri, avatarPath, createTime);
    }

    @Override
    public void onPhotoRetrieved(String jid, String contactUri, String photoPath) {
        syncContactAvatar(jid, contactUri, photoPath);
    }

    public void onContactChanged(Contact contact) {
        // Wraps one changed contact as a one-element UPDATE sync; a null contact is ignored.
        if (contact != null) {
            List<ContactInfo> infos = new ArrayList<>();
            infos.add(ContactInfo.fromContact(contact));
            startSyncContacts(infos, SyncContactsTask.SyncEvent.UPDATE);
        }
    }


    public void cancelAllTasks() {
        Logger.log(Logger.LoggerModule.CONTACT, this, "cancelAllTaks", null);
        // Clearing the flag first means later update, presence, photo and self-contact requests
        // are refused until the next RESET, in addition to queued enabled tasks being removed.
        setSyncReady(false);
        cancelPendingTasks();
    }


    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Runs on this thread once its looper exists, the earliest point a handler for it can be
        // built.
        workHandler = new Handler(getLooper());
    }

    /**
     * Must run before startSync or onSyncRequested reach syncAllContacts, which reads
     * contactDelegate; also registers this object for sync and avatar callbacks.
     */
    public void bindContactDelegate() {
        contactDelegate = contactService.getBuddyListDelegate();

        contactDelegate.addSyncListener(this);
        contactDelegate.addAvatarListener(this);
    }

    public boolean isPresenceSyncEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPresenceSyncEnabled();
    }

    public boolean isContactSyncEnabled() {
        // Native contact sync counts as enabled when the config shows contacts in native settings.
        return JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isShowContactInNativeSetting();
    }

    public boolean isSyncReady() {
        synchronized (this) {
            // The account check is repeated on each call, so removing the account makes this false
            // even with the flag still set.
            return syncReady && AccountHelper.hasAccount(context);
        }
    }

    public void setSyncReady(boolean syncReady) {
        synchronized (this) {
            this.syncReady = syncReady;
        }
    }

    public void startSync() {
        // With sync enabled this runs a full RESET sync; otherwise it removes the native accounts.
        if (isContactSyncEnabled()) {
            syncAllContacts();
        } else{
            startCleanNativeAccounts();
        }
    }

    public void startSyncClearAllPresence(boolean clearReadyFlag) {
        if (!NativeContacts.enabled) {
            return;
        }
        Logger.log(Logger.LoggerModule.CONTACT, this, "startSyncClearAllPresence", "Submitting startSyncClearAllPresence : %s", isContactSyncEnabled());
        if (isContactSyncEnabled()) {
            if (clearReadyFlag) {
                setSyncReady(false);
            }
            // Posted as a disabled task, so it is appended behind queued work and
            // cancelPendingTasks does not remove it; passing false keeps the ready state, as the
            // offline path of the presence callback does.
            ContactSyncTask task = new ResetContactsSyncTask(context);
            task.enabled = false;
            postTask(task);
        }
    }

    private Handler getCallbackHandler() {
        // Created lazily with the looper of the thread that first calls it, so the flush runs on
        // that thread; message 0 flushes and any other message is consumed and ignored.
        if (null == callbackHandler) {
            callbackHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        case 0:
                            flushPendingContacts();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
        return callbackHandler;
    }

    private void flushPendingContacts() {
        // When NativeContacts.enabled is false the batch is neither sent nor cleared.
        if (!NativeContacts.enabled) {
            return;
        }

        startSyncContactPresence(pendingContacts);
        pendingContacts.clear();
    }

    private void doSyncSelfContact() {
        // Runs only while NativeContacts.updating is set and a client user exists; syncSelfContact
        // still needs sync enabled and ready.
        if (!NativeContacts.updating) {
            return;
        }
        Contact contact = contactService.getContactDelegate().getClientUser();
        if (contact != null) {
            Logger.log(Logger.LoggerModule.CONTACT, this, "SyncWithNativeContact", "Syncing self contact - doSyncSelfContact: %s", contact.getUri());
            syncSelfContact(ContactInfo.fromContact(contact));
        }
    }

    private ContactPresenceCallback getContactListener() {
        // Built once and cached so unregisterContactListener removes the same instance that was
        // registered.
        if (null == contactListener) {
            contactListener = new ContactPresenceCallback() {
                @Override
                public void onContactPresenceChanged(Contact contact) {
                    // Hidden contacts skip batching: an offline one clears all native presence
                    // without touching syncReady, and in either case the self contact is
                    // re-synced.
                    if (ContactUtils.isHidden(contact)) {
                        if (contact.getPresence().getInstantMessagingState() == IMState.Offline) {
                            startSyncClearAllPresence(false);
                        }
                        doSyncSelfContact();
                        return;
                    }

                    ContactInfo info = ContactInfo.fromContact(contact);
                    // Only the first change in a window schedules the flush, so five changes
                    // within 3 seconds produce one ContactListSyncTask with five entries.
                    pendingContacts.add(info);
                    // batch presence updates: flush pending contacts after a 3 second delay
                    if (!getCallbackHandler().hasMessages(0)) {
                        getCallbackHandler().sendEmptyMessageDelayed(0, 3000L);
                    }
                }
            };
        }

        return contactListener;
    }


    public void registerContactListener() {
        // Does nothing when NativeContacts.enabled is false; repeated calls pass the same cached
        // callback.
        if (!NativeContacts.enabled) {
            return;
        }
        JcfServiceManager.getInstance().getPresenceService().getContactStatus().addContactListener(getContactListener());
    }

    public void unregisterContactListener() {
        if (!NativeContacts.enabled) {
            return;
        }
        // Skipped when no callback was ever created, since none can have been registered.
        if (null != contactListener) {
            JcfServiceManager.getInstance().getPresenceService().getContactStatus().removeContactListener(contactListener);
        }
    }

}
