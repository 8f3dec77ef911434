/*
 * Implements ContactItem with a blank uri and a title and subtitle that each call reads from the
 * application's string resources.
 */
package com.cisco.jabber.im.teams

import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import search.ContactItem

/**
 * Filter item that stands for all chats.
 */
internal class AllChatFilterItem : ContactItem {
    override fun getUri() = ""
    override fun getTitle() = JabberApplication.getInstance().getString(R.string.teams_chat_filter_all)
    override fun getSubtitle() = JabberApplication.getInstance().getString(R.string.teams_chat_filter_all_secondary)
}
