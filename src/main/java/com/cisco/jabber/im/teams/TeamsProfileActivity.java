/*
 * Opens a half-display screen that holds a TeamsProfileFragment. launch() starts the activity with
 * the conversation id in the intent extra KEY_TEAMS_CONVERSATION_ID. onMAMCreate then puts the
 * fragment into content_frame, but only on the first creation.
 */
package com.cisco.jabber.im.teams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

/**
 * Shows a space's profile (TeamsProfileFragment) for the conversation in KEY_TEAMS_CONVERSATION_ID.
 */
public class TeamsProfileActivity extends HalfDisplayActivity
{
    public static void launch( Activity activity, String conversationId )
    {
        Intent intent = new Intent( activity, TeamsProfileActivity.class );
        // The key is a string literal here rather than a shared constant, so it has to match,
        // character for character, wherever this extra is read.
        intent.putExtra( "KEY_TEAMS_CONVERSATION_ID", conversationId );
        activity.startActivity( intent );
    }

    @Override public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.frame_content );

        // After recreation the fragment manager restores the fragment.
        if ( savedInstanceState == null )
        {
            // commitAllowingStateLoss lets the commit go through even after the activity state has
            // been saved, instead of throwing.
            getSupportFragmentManager().beginTransaction().replace( R.id.content_frame, new TeamsProfileFragment() ).commitAllowingStateLoss();
        }
    }
}
