/*
 * Tracks the contacts whose presence is being watched, keyed by contact URI, so each URI is
 * watched at most once per list. startWatching creates an observer that forwards to the listener
 * given at construction and asks the presence delegate to watch; stopWatchingAll and clearWatches
 * stop the watch and release the observer. watchCount follows the number of observers created
 * minus those released, and like the tag it appears only in log lines.
 */
package app.presence2;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import app.presence3.PresenceContactObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenceWatchList {
    // store all the contacts that are actively for presence watching.
    private int watchCount = 0;
    private HashMap<String, PresenceContactObserver> watches = new HashMap<String, PresenceContactObserver>();
    /**
     * The tag plus a *** suffix, put in front of log text so entries from different lists can be
     * told apart.
     */
    private String watchTag = "--EMPTY--";
    private ContactPresenceListener observer;


    public PresenceWatchList(@NonNull final String tag, ContactPresenceListener observer) {
        this.observer = observer;
        this.watchTag = tag.concat("***");
    }

    /**
     * Contacts whose URI is not in the map are ignored. The map entry is removed even when its
     * observer is null, but watchCount drops only for a non-null observer.
     */
    private void stopWatching(Contact contact) {
        if (null == contact)
            return;

        String uri = contact.getUri();

        if (watches.containsKey(uri)) {
            PresenceContactObserver obs = watches.get(uri);

            if (null != obs) {
                Contact c = obs.getContact();
                if (null != c)
                    JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().stopWatching(c, false);

                obs.release();

                --watchCount;
                Logger.debug(Logger.LoggerModule.CONTACT, this, "stopWatching ", "clean observer: " +
                        watchTag + contact.getDisplayName() + " " + contact.getUri() +
                        " watch count:" + watchCount);
            }

            watches.remove(uri);
        }
    }

    /**
     * Stops and releases every observer, then empties the map; an empty map only logs and returns.
     * The logged count is computed before the decrement, so it shows the value once this observer
     * is gone.
     */
    public void clearWatches() {
        if (watches.isEmpty()) {
            Logger.debug(Logger.LoggerModule.CONTACT, this, "clearWatches ", "empty in:" + watchTag);
            return;
        }

        PresenceDelegate delegate = JcfServiceManager.getInstance().getPresenceService().getContactStatus();

        for (Map.Entry<String, PresenceContactObserver> item : watches.entrySet()) {
            PresenceContactObserver obs = item.getValue();

            if (null != obs) {
                Contact contact = obs.getContact();
                if (null != contact) {
                    delegate.stopWatching(contact, false);

                    Logger.debug(Logger.LoggerModule.CONTACT, this, "clearWatches", "stop watch contact presence:" +
                            watchTag + " name:" + contact.getDisplayName() + " " + contact.getUri() +
                            " watch count:" + (watchCount - 1));
                }

                obs.release();
                --watchCount;
            }
        }

        watches.clear();
    }

    /**
     * Returns the live map, so callers that change it bypass watchCount and the service watch
     * calls.
     */
    public HashMap<String, PresenceContactObserver> getWatches() {
        return this.watches;
    }

    /**
     * Returns silently for a null contact, disabled presence, a contact without presence, or a URI
     * already in the map; only a new URI creates an observer, starts the service watch and
     * increments watchCount.
     */
    public void startWatching(final Contact contact) {
        if (contact == null)
            return;

        if (!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled())
            return;

        if (contact.getPresence() == null) {
            Logger.error(Logger.LoggerModule.CONTACT, this, "startWatch", " presence is NULL!!");
            return;
        }

        String uri = contact.getUri();

        if (!watches.containsKey(uri)) {
            PresenceContactObserver o = new PresenceContactObserver(contact, contact.getPresence(), observer);
            watches.put(uri, o);

            JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate().startWatching(contact, false);
            ++watchCount;

            Logger.debug(Logger.LoggerModule.CONTACT, this, "startWatching ", " watch contact:" +
                    contact.getDisplayName() + " watch counts:" + watchCount +
                    " uri:" + uri + " watch class:" + watchTag);
        }
    }

    /**
     * Contacts not currently watched are skipped by stopWatching; a null list throws.
     */
    public void stopWatchingAll(List<Contact> displayedList) {
        // stop watching each of the given contacts.
        for (Contact item : displayedList) {
            this.stopWatching(item);
        }
    }
}
