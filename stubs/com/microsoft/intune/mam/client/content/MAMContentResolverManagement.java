// Stand-in for the app-protection SDK's ContentResolver wrapper on an unmanaged device: each call goes straight to the resolver.
package com.microsoft.intune.mam.client.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class MAMContentResolverManagement {
    private MAMContentResolverManagement() {
    }

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static Uri insert(ContentResolver resolver, Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }

    public static int delete(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
        return resolver.delete(uri, selection, selectionArgs);
    }

    public static ContentProviderResult[] applyBatch(ContentResolver resolver, String authority,
            ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        return resolver.applyBatch(authority, operations);
    }

    public static InputStream openInputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        return resolver.openInputStream(uri);
    }

    public static AssetFileDescriptor openAssetFileDescriptor(ContentResolver resolver, Uri uri, String mode)
            throws FileNotFoundException {
        return resolver.openAssetFileDescriptor(uri, mode);
    }
}
