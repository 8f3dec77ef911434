/*
 * Shows the space policy text of the conversation named in the intent and closes when that
 * conversation's URI is posted on EventBus.
 */
package com.cisco.jabber.im.teams;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.StringHolder;

import app.startup.HalfDisplayActivity;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class TeamsManagementSpacePolicyActivity extends HalfDisplayActivity
{

    @Subscribe( threadMode = ThreadMode.MAIN ) public void onEvent( StringHolder stringHolder )
    {
        // The intent value goes through TeamsNotifications.resolveConversationUri before
        // comparing, so the posted URI is matched against the resolved form.
        if ( TextUtils.equals( stringHolder.value, TeamsNotifications
            .resolveConversationUri( getIntent().getStringExtra( "KEY_TEAMS_CONVERSATION_ID" ) ) ) )
        {
            finish();
        }
    }

    @Override public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.teams_management_space_policy_content );

        TextView textView = (TextView) findViewById( R.id.space_policy_content );
        String uri = getIntent().getStringExtra( "KEY_TEAMS_CONVERSATION_ID" );
        IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation( uri );

        // An unknown conversation shows empty text and the screen stays open.
        textView.setText( conversation == null ? "" : conversation.getConversationInstance().GetSpacePolicy() );
    }
}
