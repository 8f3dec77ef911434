package com.cisco.jabber.service.im;

import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;

/**
 * Receives the user's answer to a group chat invite, with its chat id.
 */
public interface GroupChatInviteListener {
    /**
     * A group chat invite is accepted by the user.
     */
    void onInviteAccepted(String chatId, GroupChatInvite invite);

    /**
     * A group chat invite is declined by the user.
     */
    void onInviteDeclined(String chatId, GroupChatInvite invite);
}
