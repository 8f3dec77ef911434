/*
 * A read-only content provider. Every query, whatever its URI, projection, selection or sort
 * order, gets a one-row cursor whose single state column holds a CallState name read from the
 * telephony controller. Insert, update and delete throw.
 */
package com.cisco.jabber.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.cisco.jabber.service.JcfServiceManager;

/**
 * Tells other apps whether a call is ringing or in progress. Any query returns one row with the
 * column "state" holding idle, ringing or active. The provider is read-only.
 */
public class JabberCallStateContentProvider extends ContentProvider {
    public static final String COLUMN_STATE = "state";

    public enum CallState {
        idle,
        ringing,
        active
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because the call state is read only when a query comes in.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Read fresh on each query, so the answer is never cached. A null from the controller is
        // reported as idle.
        CallState state = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getCallState2();
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_STATE});
        cursor.addRow(new Object[]{(state == null ? CallState.idle : state).name()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
