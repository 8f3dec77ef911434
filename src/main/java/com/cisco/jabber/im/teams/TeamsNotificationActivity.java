/*
 * Hosts NotificationSettingTeamsModeFragment in a content frame.
 */
package com.cisco.jabber.im.teams;

import android.os.Bundle;

import com.cisco.im.intune.R;
import com.cisco.jabber.setting.NotificationSettingTeamsModeFragment;

import app.startup.HalfDisplayActivity;

public class TeamsNotificationActivity extends HalfDisplayActivity
{
    @Override public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.frame_content );

        // Added only on first creation, because after recreation the fragment manager restores the
        // existing fragment.
        if ( savedInstanceState == null )
        {
            NotificationSettingTeamsModeFragment fragment = new NotificationSettingTeamsModeFragment();
            getSupportFragmentManager().beginTransaction().replace( R.id.content_frame, fragment ).commitAllowingStateLoss();
        }
    }
}
