/*
 * Half-screen activity showing the XMPP start-chat layout under a fixed title.
 */
package com.cisco.jabber.im.startchat;

import android.os.Bundle;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

public final class StartXmppChatActivity extends HalfDisplayActivity
{
  @Override
  public void onMAMCreate(Bundle savedInstanceState)
  {
    super.onMAMCreate(savedInstanceState);

    setContentView(R.layout.activity_start_xmpp_chat);

    setTitle(R.string.start_xmpp_chat_activity_title);
  }
}
