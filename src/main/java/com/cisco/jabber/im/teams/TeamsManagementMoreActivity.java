/*
 * Hosts TeamsManagementMoreFragment in a plain content frame and closes when a StringHolder
 * carrying the intent's conversation value is posted on EventBus.
 */
package com.cisco.jabber.im.teams;

import android.os.Bundle;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.im.StringHolder;

import app.startup.HalfDisplayActivity;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class TeamsManagementMoreActivity extends HalfDisplayActivity
{
    @Subscribe( threadMode = ThreadMode.MAIN ) public void onEvent( StringHolder stringHolder )
    {
        // Compares the raw intent value, unlike the space-policy screen, which resolves it first.
        if ( TextUtils
            .equals( stringHolder.value, getIntent().getStringExtra( "KEY_TEAMS_CONVERSATION_ID" ) ) )
        {
            finish();
        }
    }

    @Override public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.frame_content );

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so no second copy is added.
        if ( savedInstanceState == null )
        {
            TeamsManagementMoreFragment fragment = new TeamsManagementMoreFragment();
            getSupportFragmentManager().beginTransaction().replace( R.id.content_frame, fragment ).commitAllowingStateLoss();
        }
    }
}
