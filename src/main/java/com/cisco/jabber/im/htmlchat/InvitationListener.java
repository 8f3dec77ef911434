/*
 * Callback that receives one chat message change event per call.
 */
package com.cisco.jabber.im.htmlchat;

import com.cisco.jabber.service.im.ChatMsgChangedEvent;

public interface InvitationListener {

  void onChatMsgChanged(ChatMsgChangedEvent evt);
}
