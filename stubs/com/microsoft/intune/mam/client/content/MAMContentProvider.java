// Stand-in for the app-protection SDK's ContentProvider base on an unmanaged device: query, insert, delete and update run the *MAM hooks.
package com.microsoft.intune.mam.client.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class MAMContentProvider extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryMAM(uri, projection, selection, selectionArgs, sortOrder);
    }

    public abstract Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertMAM(uri, values);
    }

    public abstract Uri insertMAM(Uri uri, ContentValues values);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteMAM(uri, selection, selectionArgs);
    }

    public abstract int deleteMAM(Uri uri, String selection, String[] selectionArgs);

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateMAM(uri, values, selection, selectionArgs);
    }

    public abstract int updateMAM(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
