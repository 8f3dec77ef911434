/*
 * Sync task that, once runSync has found an account, passes its single ContactInfo and the task's
 * context to NativeContacts.updateSelfContact.
 */
package contact.sync;

import android.accounts.Account;
import android.content.Context;

import com.cisco.jabber.service.contact.delegate.NativeContacts;

public class ContactUpdateSyncTask extends ContactSyncTask {
    private final ContactInfo contact;

    public ContactUpdateSyncTask(Context context, ContactInfo contact) {
        super(context);

        this.contact = contact;
    }

    @Override
    public void syncAccount(Account account) {
        NativeContacts.updateSelfContact(contact, getContext());
    }
}
