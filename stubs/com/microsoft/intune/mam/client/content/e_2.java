// Stand-in for the app-protection SDK's ContentResolver wrapper (decompiler name e_2) on an unmanaged device: queries go straight to the resolver.
package com.microsoft.intune.mam.client.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class e_2 {
    private e_2() {
    }

    /**
     * ContentResolver.query(uri, projection, selection, selectionArgs, sortOrder).
     */
    public static Cursor k(ContentResolver resolver, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * ContentResolver.insert(uri, values).
     */
    public static Uri e(ContentResolver resolver, Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }
}
