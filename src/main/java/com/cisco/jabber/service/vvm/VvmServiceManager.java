/*
 * Mirrors the framework voicemail service for the app's screens. The service is fetched on first
 * use, and an observer is attached at that moment; its callbacks update the loaded, syncing and
 * sign-in state and then pass the news to the change and register listeners. Listeners are always
 * called over a copy of their list, so they may subscribe or unsubscribe while they are being
 * called. Helper objects are built once on demand and registered right after construction. Sending
 * runs on the calling thread: a "sending" event is posted, the recording is read from disk, the
 * service call is made, and the outcome is posted.
 */
package com.cisco.jabber.service.vvm;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.voicemailservicemodule.Voicemail;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailFolderType;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailSendInvoker;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailService;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailServiceObserver;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.vvm.VMContact;
import com.cisco.jabber.vvm.VMListActivity;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.voicemail.VoicemailContactSearch;
import app.voicemail2.VoicemailServiceLogObserver;

/**
 * The app's side of visual voicemail. It follows the framework's voicemail service, keeps the
 * result of signing in to the voicemail system, splits the voicemails into the ones in use and
 * the deleted ones, sends recorded messages, and hands out the list, attachment and contact
 * helpers the voicemail screens work with.
 */
public class VvmServiceManager {

    /**
     * onServiceStopped fires only when updateRegisterState moves from active to inactive.
     * onVoicemailChanged fires for every service change callback and for contact refreshes.
     */
    public interface VoicemailChangeListener {
        void onServiceStopped();

        void onVoicemailChanged();
    }

    /**
     * Called on every updateRegisterState call, even when the state is unchanged. Every call made
     * from this class passes registering as false.
     */
    public interface RegisterResultListener {
        void onRegisterResult(boolean registering, VoicemailError result);
    }

    /**
     * Posted on the event bus while a recorded message is being sent, and again with the outcome.
     */
    /** What the voicemail screens show at the moment it is asked for. */
    public static class VoicemailState {
        /**
         * True only when the current activity is a VMListActivity at the moment getVoicemailState
         * is called.
         */
        public final boolean isListVisible;

        VoicemailState(boolean isListVisible) {
            this.isListVisible = isListVisible;
        }
    }

    /**
     * Each sendVoicemail call posts exactly two of these: (true, false) before the send and
     * (false, success) after it. Subscribers must check isSending first, because success is always
     * false in the first event.
     */
    public static class OutgoingVoicemailEvent {
        private final boolean sending;
        private final boolean success;

        public OutgoingVoicemailEvent(boolean sending, boolean success) {
            this.sending = sending;
            this.success = success;
        }

        public boolean isSending() {
            return sending;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "OutgoingVoicemailEvent[sending=" + sending + ", success=" + success + "]";
        }
    }

    private final JcfServiceManager serviceManager;
    private final List<VoicemailChangeListener> changeListeners = new ArrayList<>();
    private final List<RegisterResultListener> registerListeners = new ArrayList<>();
    private VoicemailService voicemailService;
    private VoicemailListManager listManager;
    private VoicemailAttachmentManager attachmentManager;
    private VvmContactDelegate contactDelegate;
    private VoicemailContactSearch contactSearch;
    /**
     * Starts as NotRegistered, so the service reads as signed out until a register result arrives.
     */
    private VoicemailError lastError = VoicemailError.NotRegistered;
    /**
     * The last sign-in state passed to updateRegisterState. It is used only to detect the change
     * from active to inactive.
     */
    private boolean active;
    /**
     * Set by the first voicemail change callback. Only clearAccount resets it.
     */
    private boolean loaded;
    /**
     * Set by syncVoicemails and cleared by a voicemail change callback or by clearAccount. It
     * stays true if the service never reports a change.
     */
    private boolean syncing;
    /**
     * Gates only sendConnectionEvent; reconnect and syncVoicemails ignore it.
     */
    private boolean autoAuthentication = true;

    private final VoicemailServiceObserver serviceObserver = new VoicemailServiceLogObserver() {
        @Override
        public void OnVoicemailsChanged(VoicemailVector added, VoicemailVector removed) {
            // The added and removed vectors are not inspected. Any change marks the data as loaded
            // and ends a pending sync before the listeners query again.
            loaded = true;
            syncing = false;
            notifyVoicemailChanged();
        }

        @Override
        public void OnUnreadVoicemailCountChanged() {
            notifyVoicemailChanged();
        }

        @Override
        public void OnDeletedVoicemailCountChanged() {
            notifyVoicemailChanged();
        }

        @Override
        public void OnRegisterResultChanged() {
            // The result is read back from the service rather than passed in, and active is
            // derived from it. For example, NotRegistered makes active false, and if the service
            // was active the change listeners get onServiceStopped.
            VoicemailError result = service().getRegisterResult();
            updateRegisterState(false, result == VoicemailError.NoError, result);
        }
    };

    public VvmServiceManager(JcfServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    /**
     * The framework service is taken on first use, and the helpers are built around it then.
     */
    private VoicemailService service() {
        // The observer is added exactly once, together with the first fetch; later calls return
        // the cached service.
        if (voicemailService == null) {
            voicemailService = SFHelper.getVoicemailService();
            voicemailService.addObserver(serviceObserver);
        }
        return voicemailService;
    }

    // ---------------------------------------------------------------- helpers

    public VoicemailListManager getVoicemailListManager() {
        // The null check means registerCallbacks runs once for the life of this manager. Passing
        // this lets the list manager call back in.
        if (listManager == null) {
            listManager = new VoicemailListManager(service(), this);
            listManager.registerCallbacks();
        }
        return listManager;
    }

    public VoicemailAttachmentManager getAttachmentManager() {
        if (attachmentManager == null) {
            attachmentManager = new VoicemailAttachmentManager(this);
            attachmentManager.registerServiceListener();
        }
        return attachmentManager;
    }

    public VvmContactDelegate getContactDelegate() {
        if (contactDelegate == null) {
            contactDelegate = new VvmContactDelegate(this);
            contactDelegate.register();
        }
        return contactDelegate;
    }

    public VoicemailContactSearch getContactSearch() {
        if (contactSearch == null) {
            // Unlike the other helpers, no registration call follows construction.
            contactSearch = new VoicemailContactSearch(this, service());
        }
        return contactSearch;
    }

    // ---------------------------------------------------------------- voicemails

    /** The voicemails in use: not deleted, newest first. */
    public List<Voicemail> getVoicemails() {
        return collect(false);
    }

    /** The deleted voicemails, still in the trash. */
    public List<Voicemail> getSecondaryVoicemails() {
        return collect(true);
    }

    /**
     * Walks the service's whole vector on every call and keeps the service's order, so each call
     * returns a fresh list reflecting the latest data.
     */
    private List<Voicemail> collect(boolean deleted) {
        List<Voicemail> result = new ArrayList<>();
        VoicemailVector all = service().getVoicemails();
        for (int i = 0; i < all.size(); i++) {
            Voicemail voicemail = all.get(i);
            if (voicemail.getDeleted() == deleted) {
                result.add(voicemail);
            }
        }
        return result;
    }

    public int getUnreadCount() {
        int count = 0;
        for (Voicemail voicemail : getVoicemails()) {
            // Sent messages are skipped, and deleted ones never reach this loop. For example, 3
            // unread inbox, 1 unread sent and 2 unread deleted messages give a count of 3.
            if (!voicemail.getRead() && voicemail.getFolderType() != VoicemailFolderType.Sent) {
                count++;
            }
        }
        return count;
    }

    /**
     * Where the audio of a voicemail's attachment is kept on this device; the player's cache
     * writes the file there, so the folder is made here.
     */
    public String getAttachmentPath(Voicemail voicemail, int index) {
        // The path is cacheDir/voicemail/<uniqueIdentifier>_<index>.wav, so attachment 1 of a
        // message with id abc maps to abc_1.wav. The result of mkdirs is ignored, which is
        // harmless when the folder already exists.
        File dir = new File(JabberApplication.getApplication().getCacheDir(), "voicemail");
        dir.mkdirs();
        return new File(dir, voicemail.getUniqueIdentifier() + "_" + index + ".wav").getPath();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /** The list counts as visible while its screen is the current, started activity. */
    public VoicemailState getVoicemailState() {
        // Computed fresh on each call and not cached.
        return new VoicemailState(JabberApplication.getCurrentActivity() instanceof VMListActivity);
    }

    /** Asks the voicemail system for the current voicemails; syncing lasts until they arrive. */
    public void syncVoicemails() {
        // The flag is set before the request so that a change callback arriving during the request
        // clears it rather than being overwritten.
        syncing = true;
        service().reconnectOnDemand(true);
    }

    /** The voicemail contacts were looked up again; the screens redraw their names. */
    public void notifyContactsRefreshed() {
        notifyVoicemailChanged();
    }

    // ---------------------------------------------------------------- signing in

    public VoicemailError getLastError() {
        return lastError;
    }

    /**
     * Records the sign-in state and tells the listeners; once the service stops being active
     * they hear that too.
     */
    public void updateRegisterState(boolean registering, boolean active, VoicemailError result) {
        // The old value is captured before it is overwritten so the active-to-inactive change can
        // be detected below.
        boolean wasActive = this.active;
        this.active = active;
        this.lastError = result;
        // Iterating a copy avoids a ConcurrentModificationException when a listener adds or
        // removes listeners from inside its callback.
        for (RegisterResultListener listener : new ArrayList<>(registerListeners)) {
            listener.onRegisterResult(registering, result);
        }
        // Calling disable twice notifies the register listeners both times, but the change
        // listeners only once, because the second call starts out inactive.
        if (wasActive && !active) {
            for (VoicemailChangeListener listener : new ArrayList<>(changeListeners)) {
                listener.onServiceStopped();
            }
        }
    }

    /**
     * A change of the network connection: the voicemail system is asked to sign in again, unless
     * automatic sign-in is switched off.
     */
    public void sendConnectionEvent(int event) {
        // The event value is only logged; every event leads to the same reconnect.
        Logger.debug(Logger.LoggerModule.VVM, this, "sendConnectionEvent", "event %d", event);
        if (autoAuthentication) {
            // Passes false, whereas reconnect and syncVoicemails pass true.
            service().reconnectOnDemand(false);
        }
    }

    // ---------------------------------------------------------------- the account

    public void setAutoAuthentication(boolean autoAuthentication) {
        this.autoAuthentication = autoAuthentication;
    }

    public boolean isRegistered() {
        // Asks the service directly, so the answer can differ from lastError after disable or
        // clearAccount, which set lastError without touching the service.
        return service().getRegisterResult() == VoicemailError.NoError;
    }

    /** Asks the voicemail system to sign in again now. */
    public void reconnect() {
        service().reconnectOnDemand(true);
    }

    /**
     * Only asks for a reconnect; it leaves autoAuthentication unchanged.
     */
    public void enable() {
        reconnect();
    }

    /** Signed out of voicemail: the screens hear that the service stopped. */
    public void disable() {
        updateRegisterState(false, false, VoicemailError.NotRegistered);
    }

    /** The account is gone: nothing is loaded any more and the service counts as signed out. */
    public void clearAccount() {
        // The flags are reset before updateRegisterState so that listeners called from it already
        // see isLoaded and isSyncing as false.
        loaded = false;
        syncing = false;
        updateRegisterState(false, false, VoicemailError.NotRegistered);
    }

    /** A newly provisioned account: its voicemails are fetched. */
    public void onVoicemailProvisioned() {
        syncVoicemails();
    }

    /** The voicemail system accepted the credentials, so the account is signed in and valid. */
    public void onVoicemailCredentialsValid() {
        // Account validity is stored in the config before any listener hears NoError.
        serviceManager.getConfigManager().getVoicemailConfigDelegate().setVoicemailAccountValid(true);
        updateRegisterState(false, true, VoicemailError.NoError);
    }

    // ---------------------------------------------------------------- sending

    /**
     * Sends the recording at path to the recipients, as a new message or a reply (invoker given) or
     * as a forward of voicemail (no invoker, recording optional). The outcome is posted as an
     * OutgoingVoicemailEvent.
     */
    public void sendVoicemail(Voicemail voicemail, String subject, String path, List<VMContact> recipients,
                              VoicemailSendInvoker invoker) {
        // Posted before the file read and the service call, so the "sending" state shows during
        // the whole blocking send.
        EventBus.getDefault().post(new OutgoingVoicemailEvent(true, false));
        List<String> addresses = new ArrayList<>();
        // Null recipients give an empty address list. Each contact contributes its getKey value.
        if (recipients != null) {
            for (VMContact contact : recipients) {
                addresses.add(contact.getKey());
            }
        }
        // readFile returns null for a null path, a path that is not a file, or a read error, and
        // that null is passed on to the service unchanged.
        boolean success = service().sendVoicemail(voicemail, subject, readFile(path), addresses, invoker);
        Logger.info(Logger.LoggerModule.VVM, this, "sendVoicemail", "invoker %s, recipients %d, success %b",
                invoker, addresses.size(), success);
        EventBus.getDefault().post(new OutgoingVoicemailEvent(false, success));
    }

    private static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // The buffer is sized from the file's length at this moment, cast to int.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // A single read may return fewer bytes than asked for, so the loop repeats until the
            // buffer is full or the stream reports its end.
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return bytes;
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.VVM, VvmServiceManager.class, "readFile", e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- listeners

    public void addVoicemailChangeListener(VoicemailChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // notification.
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void removeVoicemailChangeListener(VoicemailChangeListener listener) {
        // Removing a listener that was never added does nothing.
        changeListeners.remove(listener);
    }

    public void addRegisterResultListener(RegisterResultListener listener) {
        if (listener != null && !registerListeners.contains(listener)) {
            registerListeners.add(listener);
        }
    }

    public void removeRegisterResultListener(RegisterResultListener listener) {
        registerListeners.remove(listener);
    }

    /**
     * Reached from the observer's three change callbacks and from notifyContactsRefreshed.
     */
    private void notifyVoicemailChanged() {
        for (VoicemailChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.onVoicemailChanged();
        }
    }
}
