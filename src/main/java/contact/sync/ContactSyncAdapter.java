/*
 * Sync adapter whose onPerformSync does nothing. Any sync the framework starts for it finishes at
 * once and leaves the SyncResult untouched.
 */
package contact.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public final class ContactSyncAdapter extends AbstractThreadedSyncAdapter {
    public ContactSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // noop
    }
}
