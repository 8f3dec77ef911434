/*
 * Half-screen activity hosting the start-chat layout, titled for creating a space in Teams mode
 * and for starting a chat otherwise.
 */
package com.cisco.jabber.im.startchat;

import android.os.Bundle;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.ChatUtils;

import app.startup.HalfDisplayActivity;

public class StartChatActivity extends HalfDisplayActivity
{
  @Override
  public void onMAMCreate(Bundle savedInstanceState)
  {
    super.onMAMCreate(savedInstanceState);
    setContentView(R.layout.activity_start_chat);
    if (ChatUtils.isTeamsMode())
    {
      this.setTitle(R.string.teams_create_space_title);
    }
    else
    {
      this.setTitle(R.string.start_chat_title);
    }
  }
}
