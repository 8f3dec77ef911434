/*
 * Shows a count as the row title: first is a plurals resource id, and second both picks the plural
 * form and fills it in.
 */
package com.cisco.jabber.im.teams

import android.view.View
import com.cisco.jabber.im.teams.mode.IntPairItem

class ParticipantEntryViewHolder(itemView: View) : TitleViewHolder(itemView) {
    fun bind(entry: IntPairItem) {
        getTitleView().text = itemView.context.resources.getQuantityString(
            entry.first,
            entry.second,
            entry.second
        )
    }
}
