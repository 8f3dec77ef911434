package com.cisco.jabber.im.startchat.broadcast_message;

import android.os.Bundle;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

/**
 * Only sets the broadcast-message layout; nothing is read from the intent or the saved bundle.
 */
public final class BroadcastMessageActivity extends HalfDisplayActivity
{
    @Override
    public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.activity_broadcast_message );
    }
}
