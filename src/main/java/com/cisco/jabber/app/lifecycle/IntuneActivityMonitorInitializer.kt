/*
 * A content provider used only for its onCreate hook, which the platform runs at process start
 * before Application.onCreate, so the activity monitor is registered before any activity is
 * created. The query and change methods are stubs that return null or 0.
 */
package com.cisco.jabber.app.lifecycle

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.microsoft.intune.mam.client.content.MAMContentProvider

class IntuneActivityMonitorInitializer : MAMContentProvider() {
    override fun onCreate(): Boolean {
        // The platform has set the context by the time it calls onCreate, hence the non-null
        // assertion.
        val context = context!!
        IntuneActivityMonitor.register(context)
        // Returning true reports a successful load, although no data is ever served.
        return true
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun queryMAM(
        uri: Uri, projection: Array<String>?, s: String?,
        args: Array<String>?, s1: String?
    ): Cursor? {
        return null
    }

    override fun insertMAM(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun deleteMAM(uri: Uri, s: String?, args: Array<String>?): Int {
        return 0
    }

    override fun updateMAM(
        uri: Uri, contentValues: ContentValues?, s: String?,
        args: Array<String>?
    ): Int {
        return 0
    }
}
