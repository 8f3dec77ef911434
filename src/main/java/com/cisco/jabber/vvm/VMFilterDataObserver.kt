/*
 * Announces the adapter's item count on the RecyclerView whenever the whole data set is reported
 * changed.
 */
package com.cisco.jabber.vvm

import androidx.recyclerview.widget.RecyclerView
import app.compat.AccessibilityUtils

/**
 * Tells accessibility services how many voicemail filters the list shows after each full change.
 */
class VMFilterDataObserver(
    private val recyclerView: RecyclerView,
    private val adapter: RecyclerView.Adapter<*>
) : RecyclerView.AdapterDataObserver() {
    /**
     * Only full changes are announced; item range notifications keep the base class behaviour and
     * stay silent.
     */
    override fun onChanged() {
        super.onChanged()
        AccessibilityUtils.announceItemCount(recyclerView, adapter.itemCount)
    }
}
