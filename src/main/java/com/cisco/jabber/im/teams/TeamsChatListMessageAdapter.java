package com.cisco.jabber.im.teams;

import com.cisco.jabber.im.teams.mode.MessageItemBase;

import java.util.List;

/**
 * The messages of the Teams chat list's message filters (mentions of the user, flagged messages)
 * as rows of BookmarkViewHolder2.
 */
public class TeamsChatListMessageAdapter extends TeamsRowAdapter<BookmarkViewHolder2, MessageItemBase> {

    public TeamsChatListMessageAdapter() {
        super(BookmarkViewHolder2::new, BookmarkViewHolder2::bind);
    }

    public void setMessages(List<? extends MessageItemBase> messages) {
        replaceItems(messages);
    }
}
