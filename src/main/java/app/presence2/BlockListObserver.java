/*
 * Mirrors the blocked URIs from the presence service's privacy list. On each privacy-list change,
 * it diffs the new list against its own copy. For each URI that left or joined the list, it
 * notifies the presence delegate about the matching contact. register adds it as an observer of
 * the presence service, and OnPrivacyListChanged is the entry point.
 */
package app.presence2;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.global.WStringVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceServiceObserver;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BlockListObserver extends PresenceServiceObserver {
    private final PresenceService presenceService;
    /**
     * Last seen blocked set. It starts empty, so the first change reports every blocked URI as
     * newly blocked.
     */
    private final List<String> blockedUris = new ArrayList<>();

    public BlockListObserver(PresenceService presenceService) {
        this.presenceService = presenceService;
    }

    /**
     * A URI with no existing contact is still tracked but sends no notification; isBlocked is only
     * logged.
     */
    private void notifyBlockChanged(String uri, boolean isBlocked) {
        Logger.log(Logger.LoggerModule.CONTACT, this, "onBlockChanged", "blocked = %s, uri = %s", isBlocked, uri);
        PresenceDelegate presenceDelegate = JcfServiceManager.getInstance().getPresenceService().getContactStatus();
        Contact contact = SFHelper.getContactService().FindExistingContactByUri(uri);
        if (contact != null) {
            presenceDelegate.notifyContactBlockChanged(contact);
        }
    }

    private void updateBlockedUris(List<String> uris) {
        Logger.log(Logger.LoggerModule.CONTACT, this, "onBlockChanged", "pre = %s, cur = %s", blockedUris, uris);
        // Walks backwards so removals leave the unvisited indices valid. E.g. previous [a,b,c] and
        // current [b]: c and a are removed and reported unblocked, and nothing is added.
        for (int i = blockedUris.size() - 1; i >= 0; i--) {
            String uri = blockedUris.get(i);
            if (!uris.contains(uri)) {
                blockedUris.remove(uri);
                notifyBlockChanged(uri, false);
            }
        }
        for (String uri : uris) {
            if (!blockedUris.contains(uri)) {
                blockedUris.add(uri);
                notifyBlockChanged(uri, true);
            }
        }
    }

    /**
     * Copies the vector in reverse order; a null vector yields an empty list, which unblocks every
     * tracked URI.
     */
    private List<String> toUriList(WStringVector vector) {
        List<String> uris = new ArrayList<>();
        if (vector != null) {
            for (int i = (int) (vector.size() - 1); i >= 0; i--) {
                uris.add(vector.get(i));
            }
        }
        return uris;
    }

    @Override
    public void OnPrivacyListChanged() {
        // When the privacy list is null, the stored set is left unchanged.
        if (presenceService.getPrivacyList() != null) {
            updateBlockedUris(toUriList(presenceService.getPrivacyList().getBlocked()));
        }
    }

    public void register() {
        presenceService.addObserver(this);
    }
}
