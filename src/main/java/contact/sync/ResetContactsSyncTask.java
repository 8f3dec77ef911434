/*
 * Sync task that reads the account's dirty contacts, sets their presence to 0 and empties their
 * avatar uri, and writes them back through NativeContacts.updateStatuses. When
 * NativeContacts.updating is set, it also clears the self presence.
 */
package contact.sync;

import android.accounts.Account;
import android.content.Context;

import com.cisco.jabber.service.contact.delegate.NativeContacts;

import java.util.List;

public class ResetContactsSyncTask extends ContactSyncTask {
    public ResetContactsSyncTask(Context context) {
        super(context);
    }

    @Override
    public void syncAccount(Account account) {
        List<ContactInfo> infos = NativeContacts.getDirtyContacts(context, account);
        // A null list skips the status write, but the self-presence check below still runs.
        if (infos != null) {
            for (ContactInfo info : infos) {
                info.setPresenceState(0);
                info.setAvatarUri("");
            }

            NativeContacts.updateStatuses(context, infos);
        }

        if (NativeContacts.updating) {
            NativeContacts.clearSelfPresence(context);
        }
    }
}
