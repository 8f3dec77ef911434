/*
 * Wraps a RecyclerView row whose title TextView, looked up once by id, can be set or handed back
 * to callers.
 */
package com.cisco.jabber.im.teams

import android.view.View
import android.widget.TextView
import com.cisco.im.intune.R
import androidx.recyclerview.widget.RecyclerView

open class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.title)

    fun setTitle(title: String) {
        titleView.setText(title)
    }

    fun getTitleView(): TextView {
        return titleView
    }
}
