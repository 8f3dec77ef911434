/*
 * Sync task that, once runSync has found an account, gives a contact's uri, name and bitmap to
 * NativeContacts.updatePhoto.
 */
package contact.sync;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;

import com.cisco.jabber.service.contact.delegate.NativeContacts;

public class PhotoSyncTask extends ContactSyncTask {
    private final String uri;
    private final String name;
    private Bitmap photo;

    public PhotoSyncTask(Context context, String uri, String name, Bitmap photo) {
        super(context);

        this.uri = uri;
        this.name = name;
        this.photo = photo;
    }

    @Override
    public void syncAccount(Account account) {
        // With a null bitmap the sync does nothing; it does not clear a stored photo.
        if (photo != null) {
            NativeContacts.updatePhoto(context, uri, name, photo);
        }
    }
}
