// Stand-in for the app-protection SDK's BlobStoreManager.Session behavior interface: the session calls the app implements.
package com.microsoft.intune.mam.client.blobstore;

import android.app.blob.BlobStoreManager;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public interface BlobStoreManagerSessionBehavior {
    void abandon(BlobStoreManager.Session session) throws IOException;

    void allowPackageAccess(BlobStoreManager.Session session, String packageName, byte[] certificate) throws IOException;

    void allowPublicAccess(BlobStoreManager.Session session) throws IOException;

    void allowSameSignatureAccess(BlobStoreManager.Session session) throws IOException;

    void close(BlobStoreManager.Session session) throws IOException;

    void commit(BlobStoreManager.Session session, Executor executor, Consumer<Integer> resultCallback) throws IOException;

    long getSize(BlobStoreManager.Session session) throws IOException;

    boolean isPackageAccessAllowed(BlobStoreManager.Session session, String packageName, byte[] certificate) throws IOException;

    boolean isPublicAccessAllowed(BlobStoreManager.Session session) throws IOException;

    boolean isSameSignatureAccessAllowed(BlobStoreManager.Session session) throws IOException;

    ParcelFileDescriptor openRead(BlobStoreManager.Session session) throws IOException;

    ParcelFileDescriptor openWrite(BlobStoreManager.Session session, long offsetBytes, long lengthBytes) throws IOException;
}
