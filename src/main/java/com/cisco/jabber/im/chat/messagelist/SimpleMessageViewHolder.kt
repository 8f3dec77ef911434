package com.cisco.jabber.im.chat.messagelist

import android.view.ViewGroup
import com.cisco.jabber.service.im.data.NewMessageMarker

/**
 * Simple message viewholder to display unread separators.
 */
class SimpleMessageViewHolder(parent: ViewGroup, resId: Int) : BaseMessageViewHolder<NewMessageMarker>(parent, resId)
