/*
 * Sync task that hands a fixed list of ContactInfo values to NativeContacts.updateStatuses once
 * runSync has found an account.
 */
package contact.sync;

import android.accounts.Account;
import android.content.Context;

import com.cisco.jabber.service.contact.delegate.NativeContacts;

import java.util.List;

public class ContactListSyncTask extends ContactSyncTask {
    /**
     * The list reference is stored as given, so changes made to it before runSync are what gets
     * synced.
     */
    private final List<ContactInfo> contacts;

    public ContactListSyncTask(Context context, List<ContactInfo> contacts) {
        super(context);
        this.contacts = contacts;
    }

    @Override
    public void syncAccount(Account account) {
        NativeContacts.updateStatuses(context, contacts);
    }
}
