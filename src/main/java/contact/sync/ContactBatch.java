/*
 * Collects ContentProviderOperation objects and applies them together against the contacts
 * provider. Callers queue operations with add, read size to learn the index the next operation
 * will take, and call execute to run the whole queue at once. execute then empties the queue, so
 * the same instance can gather a new batch.
 */
package contact.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public final class ContactBatch {
    private final ContentResolver resolver;
    private final ArrayList<ContentProviderOperation> operations;

    public ContactBatch(ContentResolver cr) {
        resolver = cr;
        operations = new ArrayList<>();
    }

    public void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /**
     * Returns one entry per provider result, in batch order. Update and delete results carry a
     * count instead of a uri, so their entries are null. An empty queue or a caught failure gives
     * an empty list.
     */
    public List<Uri> execute() {
        List<Uri> list = new ArrayList<>();
        if (!operations.isEmpty()) {
            try {
                ContentProviderResult[] results = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.applyBatch(resolver, ContactsContract.AUTHORITY, operations);
                if (results.length > 0) {
                    for (ContentProviderResult result : results) {
                        list.add(result.uri);
                    }
                }
            } catch (OperationApplicationException | RemoteException | SQLiteException e) {
                Logger.error(Logger.LoggerModule.CONTACT, this, "execute", "storing contact data failed");
            }

            // The queue is cleared after success and after a caught failure alike, so a failed
            // batch is dropped rather than retried. Any back-reference index taken from size
            // before this point no longer matches the queue.
            operations.clear();
        }

        return list;
    }

    public int size() {
        return operations.size();
    }
}
