/*
 * Shows the management screen for the conversation whose id arrives as
 * "KEY_TEAMS_CONVERSATION_ID". onMAMCreate looks the conversation up and closes at once if none is
 * found. Otherwise it binds the views and builds the pager. Conversations that are not shared chat
 * rooms get a People tab and a Files tab, each titled with a count. Shared chat rooms get only the
 * Files page under a plain text header with the tab row hidden. EventBus handlers on the main
 * thread close the screen when the conversation's URI is posted, and refresh the file count on
 * FilesChangedEvent. The participants fragment reports count changes through
 * OnParticipantCountListener.
 */
package com.cisco.jabber.im.teams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.StringHolder;
import com.cisco.jabber.utils.ChatUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import events.FilesChangedEvent;
import app.startup.HalfDisplayActivity;
import app.ui.TabPagerAdapter;

import org.greenrobot.eventbus.ThreadMode;

public class TeamsManagementActivity extends HalfDisplayActivity
        implements TeamsParticipantsFragment.OnParticipantCountListener
{
    /**
     * Any other posted string is ignored.
     */
    @Subscribe( threadMode = ThreadMode.MAIN ) public void onEvent( StringHolder stringHolder )
    {
        if ( conversation != null && TextUtils.equals( stringHolder.value, conversation.getUri() ) )
        {
            finish();
        }
    }

    @SuppressLint( "SetTextI18n" )
    @Subscribe( threadMode = ThreadMode.MAIN ) public void onEvent( FilesChangedEvent event )
    {
        if ( conversation != null )
        {
            // Shared chat rooms show the count in the text header; otherwise tab 1 is Files,
            // because setupTabs adds People first.
            if ( conversation.isSharedChatRoom() )
            {
                filesText.setText( getString( R.string.files ) + getFilesCountSuffix() );
            }
            else
            {
                TabLayout.Tab tab = tabLayout.getTabAt( 1 );
                if ( tab != null )
                {
                    tab.setText( getString( R.string.files ) + getFilesCountSuffix() );
                }
            }
        }
    }

    @SuppressLint( "SetTextI18n" )
    private void setupTabs()
    {
        // titles is filled in the same order as the fragments, because the mediator below looks
        // titles up by page position.
        pagerAdapter = new TabPagerAdapter( this );
        List<String> titles = new ArrayList<>( 2 );
        if ( conversation != null )
        {
            String filesCountSuffix;
            if ( !conversation.isSharedChatRoom() )
            {
                tabLayout.setVisibility( View.VISIBLE );
                filesText.setVisibility( View.GONE );

                // Despite its name, this value holds the participant count here; with 5
                // participants the first title becomes "People (5)".
                filesCountSuffix = " (" + conversation.getConversationInstance().getAllParticipants().size() + ")";
                pagerAdapter.addFragment( TeamsParticipantsFragment.class );
                titles.add( getString( R.string.people ) + filesCountSuffix );
            }
            else
            {
                tabLayout.setVisibility( View.GONE );
                filesText.setVisibility( View.VISIBLE );
            }

            // Runs for both kinds of conversation, so the Files page and the text header always
            // carry the same label.
            filesCountSuffix = getFilesCountSuffix();
            pagerAdapter.addFragment( TeamsFileListFragment.class );
            titles.add( getString( R.string.files ) + filesCountSuffix );
            filesText.setText( getString( R.string.files ) + filesCountSuffix );
        }

        viewPager.setAdapter( pagerAdapter );

        // Page 0 gets titles.get(0), so for a shared chat room the single tab is the Files title.
        new TabLayoutMediator( tabLayout, viewPager, ( tab, position ) -> tab.setText( titles.get( position ) ) ).attach();
    }

    /**
     * Stores the jid under the key that onMAMCreate reads.
     */
    public static void launch( Context context, String jid )
    {
        Intent intent = new Intent( context, TeamsManagementActivity.class );
        intent.putExtra( "KEY_TEAMS_CONVERSATION_ID", jid );
        context.startActivity( intent );
    }

    private ViewPager2 viewPager;
    private TextView filesText;
    private TabLayout tabLayout;
    private IMConversation conversation;
    TabPagerAdapter pagerAdapter;

    private String getFilesCountSuffix()
    {
        String suffix = "";
        // Empty when upload and download are blocked, so the label is plain "Files"; with 4 files
        // the suffix is " (4)".
        if ( conversation != null && !ChatUtils.isUploadAndDownloadBlocked() )
        {
            suffix = " (" + conversation.getConversationInstance().getNumberOfFiles() + ")";
        }
        return suffix;
    }

    private void findViews()
    {
        viewPager = (ViewPager2) findViewById( R.id.teams_management_view_pager );
        tabLayout = (TabLayout) findViewById( R.id.teams_management_tab_layout );
        filesText = (TextView) findViewById( R.id.teams_management_files );
    }

    @Override public void onParticipantCountChanged( long participantNumber )
    {
        // Tab 0 holds People in the non-shared layout; 7 participants give "People (7)".
        TabLayout.Tab tab = tabLayout.getTabAt( 0 );
        if ( tab != null )
        {
            tab.setText( getString( R.string.people ) + " (" + participantNumber + ")" );
        }
    }

    @Override public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.space_more_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override public void onMAMCreate( Bundle savedInstanceState )
    {
        super.onMAMCreate( savedInstanceState );
        setContentView( R.layout.activity_teams_management );

        String jid = getIntent().getStringExtra( "KEY_TEAMS_CONVERSATION_ID" );
        conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation( jid );
        // Finishing here skips findViews, so the view fields stay null; the event handlers check
        // conversation first for that reason.
        if ( conversation == null )
        {
            finish();
        }
        else
        {
            findViews();
            setupTabs();
        }
    }

    @Override public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.space_more:
                if ( conversation != null )
                {
                    Intent intent = new Intent( TeamsManagementActivity.this, TeamsManagementMoreActivity.class );
                    // Passes the conversation URI, which the next screen compares with posted
                    // StringHolder values to close itself.
                    intent.putExtra( "KEY_TEAMS_CONVERSATION_ID", conversation.getUri() );
                    ContextCompat.startActivity( TeamsManagementActivity.this, intent, null );
                }
                break;
            default:
                break;
        }
        // Every item, handled or not, still goes to the superclass.
        return super.onOptionsItemSelected( item );
    }
}
