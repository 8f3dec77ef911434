package com.cisco.jabber.service.im;

import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;

/**
 * Told when a group chat invite is added or removed, with its chat id.
 */
public interface GroupChatInviteListener {
    /**
     * A group chat invite is removed.
     */
    void onInviteRemoved(String chatId, GroupChatInvite invite);

    /**
     * A group chat invite is added.
     */
    void onInviteAdded(String chatId, GroupChatInvite invite);
}
