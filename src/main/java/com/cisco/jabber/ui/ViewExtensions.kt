package com.cisco.jabber.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.compat.ActivityFinder
import app.compat.KeyboardUtils
import app.compat.ViewUtils
import app.startup.DialogUtils

/** VISIBLE when [visible], GONE otherwise. */
fun View.setVisibleOrGone(visible: Boolean) {
    ViewUtils.setVisibleOrGone(this, visible)
}

/** The child view with this id; throws when there is none. */
fun View.requireViewByIdOrThrow(@IdRes id: Int): View =
    ViewUtils.requireViewByIdOrThrow<View>(this, id)

/** Shows a snackbar on [view]; does nothing without a context or a view. */
fun Context?.showSnackbar(view: View?, @StringRes resId: Int, duration: Int) {
    if (this == null || view == null) {
        return
    }
    ActivityFinder.showSnackbar(this, view, resId, duration)
}

/** Starting to drag the list hides the soft keyboard. */
fun RecyclerView.attachScrollListener() {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                val activity = ActivityFinder.findActivity(recyclerView.context)
                if (activity != null) {
                    KeyboardUtils.hideKeyboard(activity)
                }
            }
        }
    })
}

/** A dialog with an OK button ([ok]) and a cancel button. */
fun Context.showTwoButtonDialog(
    title: CharSequence?,
    message: CharSequence?,
    @StringRes ok: Int,
    okListener: DialogInterface.OnClickListener?,
    cancelListener: DialogInterface.OnClickListener?
): Dialog = DialogUtils.showTwoButtonDialog(this, title, message, ok, okListener, cancelListener)
