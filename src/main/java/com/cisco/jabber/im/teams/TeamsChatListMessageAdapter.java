/*
 * Shows a list of MessageItemBase items as MessageItemViewHolder rows. The constructor hands
 * TeamsRowAdapter the holder factory and the binder, and setMessages swaps in the whole list.
 */
package com.cisco.jabber.im.teams;

import com.cisco.jabber.im.teams.mode.MessageItemBase;

import java.util.List;

/**
 * The messages of the Teams chat list's message filters (mentions of the user, flagged messages)
 * as rows of MessageItemViewHolder.
 */
public class TeamsChatListMessageAdapter extends TeamsRowAdapter<MessageItemViewHolder, MessageItemBase> {

    public TeamsChatListMessageAdapter() {
        super(MessageItemViewHolder::new, MessageItemViewHolder::bind);
    }

    /**
     * Replaces every row at once. A null list leaves the adapter empty.
     */
    public void setMessages(List<? extends MessageItemBase> messages) {
        replaceItems(messages);
    }
}
