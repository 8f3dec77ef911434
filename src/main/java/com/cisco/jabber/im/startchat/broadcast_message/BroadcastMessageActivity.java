/*
 * Builds a compose screen from the intent's list of recipient URIs. Each URI is turned into a
 * display name for the "to" line. The Send button passes the original URI list and the typed text
 * to the instant message manager in a single call, then closes the screen.
 */
package com.cisco.jabber.im.startchat.broadcast_message;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.service.JcfServiceManager;

import java.util.ArrayList;
import java.util.List;

import app.startup.HalfDisplayActivity;

/**
 * Shows the contacts handed over as "DefaultContacts" and sends the typed text to each of them.
 */
public final class BroadcastMessageActivity extends HalfDisplayActivity
{
    @Override
    public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.activity_broadcast_message );
        // The intent must carry this list, because the loop below iterates it with no null check;
        // the URIs stay unchanged for sending, and only their display names go into names.
        List<String> recipients = getIntent().getStringArrayListExtra( "DefaultContacts" );
        List<String> names = new ArrayList<>();
        for ( String uri : recipients )
        {
            names.add( ContactUtils.getDisplayNameOrUri( uri ) );
        }
        ( (TextView) findViewById( R.id.broadcast_message_to ) ).setText( TextUtils.join( ", ", names ) );
        EditText text = findViewById( R.id.broadcast_message_text );
        findViewById( R.id.broadcast_message_send ).setOnClickListener( v -> {
            // A blank or whitespace-only message does nothing and the screen stays open; the check
            // trims, but the untrimmed text is sent, so " hi " goes out with its spaces.
            if ( !text.getText().toString().trim().isEmpty() )
            {
                JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager()
                        .sendBroadcastMessage( recipients, text.getText().toString() );
                // Closes only after a send, so one tap sends at most once.
                finish();
            }
        } );
    }
}
