/*
 * Passes its four arguments unchanged to DialogUtils.showProgressDialog and returns the
 * ProgressDialog that call gives back. Kotlin callers get named parameters and a nullable
 * listener. @JvmStatic lets Java call it as DialogUtil.showProgressDialog.
 */
package ui

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import app.startup.DialogUtils

/**
 * Dialog helpers for Kotlin callers that pass their arguments by name.
 */
object DialogUtil {
    /**
     * Shows a progress dialog that only its cancel button closes; listener gets that click.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun showProgressDialog(
        context: Context,
        title: String,
        msg: CharSequence,
        listener: DialogInterface.OnClickListener?,
    ): ProgressDialog {
        return DialogUtils.showProgressDialog(context, title, msg, listener)
    }
}
