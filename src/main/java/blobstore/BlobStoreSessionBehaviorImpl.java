/*
 * Adapts an Android R blob-store session to the MAM session-behavior interface by forwarding each
 * call to the matching method of the session passed in. The class holds no fields, so one instance
 * can serve any number of sessions. Call-order rules, return values and IOExceptions all come from
 * BlobStoreManager.Session itself.
 */
package blobstore;

import android.annotation.TargetApi;
import android.app.blob.BlobStoreManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.microsoft.intune.mam.client.blobstore.BlobStoreManagerSessionBehavior;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * A default implementation of {@link BlobStoreManagerSessionBehavior}. Delegates to
 * {@link BlobStoreManager.Session}.
 */
@TargetApi(Build.VERSION_CODES.R)
public class BlobStoreSessionBehaviorImpl implements BlobStoreManagerSessionBehavior {

    /**
     * Abandoning discards the data written to the session, and the session cannot be reopened
     * afterward.
     */
    @Override
    public void abandon(@NonNull BlobStoreManager.Session session) throws IOException {
        session.abandon();
    }

    @Override
    public void allowPackageAccess(@NonNull BlobStoreManager.Session session, @NonNull String packageName, @NonNull byte[] certificate) throws IOException {
        session.allowPackageAccess(packageName, certificate);
    }

    @Override
    public void allowPublicAccess(@NonNull BlobStoreManager.Session session) throws IOException {
        session.allowPublicAccess();
    }

    @Override
    public void allowSameSignatureAccess(@NonNull BlobStoreManager.Session session) throws IOException {
        session.allowSameSignatureAccess();
    }

    /**
     * Unlike abandon, closing lets the session be reopened later, as long as it was neither
     * committed nor abandoned.
     */
    @Override
    public void close(@NonNull BlobStoreManager.Session session) throws IOException {
        session.close();
    }

    /**
     * The commit outcome is not a return value; it arrives later as an integer result code passed
     * to the consumer on the given executor.
     */
    @Override
    public void commit(@NonNull BlobStoreManager.Session session, @NonNull Executor executor, @NonNull Consumer<Integer> Consumer) throws IOException {
        session.commit(executor, Consumer);
    }

    @Override
    public long getSize(@NonNull BlobStoreManager.Session session) throws IOException {
        return session.getSize();
    }

    @Override
    public boolean isPackageAccessAllowed(@NonNull BlobStoreManager.Session session, @NonNull String packageName, @NonNull byte[] certificate) throws IOException {
        return session.isPackageAccessAllowed(packageName, certificate);
    }

    @Override
    public boolean isPublicAccessAllowed(@NonNull BlobStoreManager.Session session) throws IOException {
        return session.isPublicAccessAllowed();
    }

    @Override
    public boolean isSameSignatureAccessAllowed(@NonNull BlobStoreManager.Session session) throws IOException {
        return session.isSameSignatureAccessAllowed();
    }

    @Override
    public @NonNull ParcelFileDescriptor openRead(@NonNull BlobStoreManager.Session session) throws IOException {
        return session.openRead();
    }

    /**
     * Offset and length go to the session unchanged, with no range checking here.
     */
    @Override
    public @NonNull ParcelFileDescriptor openWrite(@NonNull BlobStoreManager.Session session, long offsetBytes, long lengthBytes) throws IOException {
        return session.openWrite(offsetBytes, lengthBytes);
    }
}
