/*
 * Fills the header of a conversation's management screen: avatar, title, presence subtitle, lock
 * icon, and call and meeting buttons. onCreate resolves the conversation from the host activity's
 * intent and gets the photo and conversation managers. onViewCreated binds the views and click
 * handling. onStart registers the photo, subject-title, presence and EventBus listeners and
 * refreshes every part; onStop removes them again. onResume asks for fresh room information. Rooms
 * where isSharedChatRoom is true are handled through their single contact from getContact:
 * presence and photo callbacks are filtered to that contact's key. Other rooms use the bookmark
 * avatar or initials and the room profile screen.
 */
package com.cisco.jabber.im.teams;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.teams.event.TeamsBookmarkChangeEvent;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.system.widgets.AvatarImageView;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.MeetingUtils;

import app.chatroom.AvatarColors;
import app.conference.ConversationManager;
import app.compat.ViewUtils;
import app.meeting.MeetingManager;
import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;
import app.startup.BaseFragment;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class TeamsManagementInfoFragment extends BaseFragment implements IMConversation.SubjectTitleListener, View.OnClickListener, ContactPhotoListener,
    ContactPresenceListener
{

    private ImageView webexButton;
    private ImageView callButton;
    private ImageView lockIcon;
    /**
     * Reports to onContactPresenceChanged; watches start in onStart and are cleared in onStop.
     */
    private PresenceWatchList lifecycleHelper = new PresenceWatchList( "TeamsManagementInfoFragment", this );
    private TextView subtitleView;
    private IMConversation conversation;
    private ContactPhotoManager contactDelegate;
    private TextView titleView;
    private AvatarLayout avatarLayout;
    private ConversationManager webexHelper;

    /**
     * A null contact changes nothing, so the presence and subtitle shown before stay on screen.
     */
    private void updateSubtitle( @Nullable Contact selected )
    {
        if ( selected == null )
            return;

        avatarLayout.updatePresence( selected );
        // Fully qualified, because the imported ContactUtils is a different class.
        final String contactSubTitle = com.cisco.jabber.utils.ContactUtils.getStatusText( getContext(), selected );

        // An empty status hides the view instead of leaving a blank line under the title.
        if ( !TextUtils.isEmpty( contactSubTitle ) )
        {
            subtitleView.setVisibility( View.VISIBLE );
            subtitleView.setText( contactSubTitle );
        }
        else
        {
            subtitleView.setVisibility( View.GONE );
        }
    }

    private void updateTitle()
    {
        if ( conversation != null )
        {
            titleView.setText( conversation.getTitle() );
        }
        else
        {
            titleView.setText( getString( R.string.teams_chat_title_undefined ) );
        }
    }

    private void updateLockIcon()
    {
        if ( conversation != null && conversation.isModerated() )
        {
            lockIcon.setVisibility( View.VISIBLE );
        }
        else
        {
            lockIcon.setVisibility( View.GONE );
        }
    }

    private void updateWebexButton()
    {
        // Hidden when there is no conversation or a meeting cannot be started with it.
        if ( conversation == null || !MeetingUtils.canStartMeetingWith( conversation ) )
        {
            webexButton.setVisibility( View.GONE );
        }
        else
        {
            webexButton.setVisibility( View.VISIBLE );
            if ( conversation.isSharedChatRoom() )
            {
                // For shared chat rooms this repeats the visibility check; other rooms use
                // MeetingManager, so their button can be visible but disabled.
                webexButton.setEnabled( MeetingUtils.canStartMeetingWith( conversation ) );
            }
            else
            {
                webexButton.setEnabled( MeetingManager.canStartFromConversation( conversation ) );
            }
            // Set after setEnabled, so the spoken description matches the current enabled state.
            webexButton.setContentDescription( getString(
                webexButton.isEnabled() ? R.string.start_webex_description : R.string.disabled_start_webex_description ) );
        }
    }

    private void startCall()
    {
        if ( conversation != null )
        {
            Contact contact = conversation.getContact();
            // With no contact the tap does nothing.
            if ( contact != null )
            {
                ContactUtils.callContactByUri( getActivity(), contact.getUri() );
            }
        }
    }

    private void updateAvatar()
    {
        if ( conversation == null )
        {
            return;
        }

        // Avatar source in order: the contact of a shared chat room, then the bookmark's stored
        // image bytes, then initials and a color taken from the title.
        if ( conversation.isSharedChatRoom() )
        {
            Contact contact = conversation.getContact();
            avatarLayout.setAvatar( contact );
        }
        else if ( conversation.getConversationInstance().getBookmark() != null && conversation.getConversationInstance().getBookmark().getAvatar() != null )
        {
            // Clears any Glide load still targeting this layout, so it cannot overwrite the bytes
            // shown next.
            Glide.with( avatarLayout ).clear( avatarLayout );

            AvatarLoader.showAvatarBytes( avatarLayout.getAvatarView(),
                conversation.getConversationInstance().getBookmark().getAvatar().getImgInfo().getData() );
        }
        else
        {
            // generate the initials avatar
            ( (AvatarImageView) avatarLayout.getAvatarView() ).setInitials(
                AvatarColors.initialOf( conversation.getTitle() ),
                AvatarColors.colorFor( conversation.getTitle() ) );
        }
    }

    private void updateCallButton()
    {
        // The call button appears only for shared chat rooms that can be called.
        if ( conversation != null && conversation.isSharedChatRoom() && conversation.canCall() )
        {
            callButton.setVisibility( View.VISIBLE );
        }
        else
        {
            callButton.setVisibility( View.GONE );
        }
    }

    private void refreshSubtitle()
    {
        if ( conversation == null )
            return;

        Contact contact = conversation.getContact();
        // Non-shared rooms, or shared ones without a contact, clear presence and hide the
        // subtitle.
        if ( !conversation.isSharedChatRoom() || contact == null )
        {
            avatarLayout.updatePresence( null );
            subtitleView.setVisibility( View.GONE );
        }
        else
        {
            updateSubtitle( contact );
        }
    }

    @Override public void onTitleChanged()
    {
        updateTitle();
    }

    @Override public void onContactPresenceChanged( Contact contact )
    {
        // Presence matters only for shared chat rooms, and only for their own contact.
        if ( conversation == null || !conversation.isSharedChatRoom() )
        {
            return;
        }

        Contact peer = conversation.getContact();
        String uri = ContactUtils.getContactKey( contact );
        String oneToOneChatParticipantUri = ContactUtils.getContactKey( peer );

        // Contacts are matched by contact key; a change for any other contact is ignored.
        if ( peer != null && TextUtils.equals( uri, oneToOneChatParticipantUri ) )
        {
            updateSubtitle( contact );
        }
    }

    @Override public void onPhotoRetrieved( String uri, String path )
    {
        if ( conversation == null || !conversation.isSharedChatRoom() )
        {
            return;
        }

        Contact peer = conversation.getContact();
        String peerUri = ContactUtils.getContactKey( peer );
        // Only the peer's photo causes a redraw, using the contact rather than the given path.
        if ( peer != null && TextUtils.equals( peerUri, uri ) )
        {
            avatarLayout.setAvatar( peer );
        }
    }

    @Override public void onSubjectChanged()
    {

    }

    @Override public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.teams_start_call:
            {
                startCall();
                break;
            }
            case R.id.teams_start_webex:
            {
                // Uses the conversation manager obtained in onCreate.
                MeetingUtils.startMeeting( requireActivity(), conversation, webexHelper );
                break;
            }
            case R.id.teams_info_container:
            {
                if ( conversation == null )
                {
                    break;
                }

                // Shared chat rooms open the contact's profile; other rooms open
                // TeamsProfileActivity by conversation URI.
                if ( conversation.isSharedChatRoom() )
                {
                    Contact contact = conversation.getContact();
                    if ( contact != null )
                    {
                        ContactUtils.openProfile( getActivity(), contact );
                    }
                }
                else
                {
                    TeamsProfileActivity.launch( getActivity(), conversation.getUri() );
                }
                break;
            }
        }
    }

    @Override public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The host activity must have been started with this extra, as
        // TeamsManagementActivity.launch does; a missing or unknown id leaves conversation null,
        // and the update methods then hide or blank their parts.
        String conversationID = getActivity().getIntent().getStringExtra( "KEY_TEAMS_CONVERSATION_ID" );
        conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation( conversationID );
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        webexHelper = JcfServiceManager.getInstance().getConversationServiceManager().getConversationManager();
    }

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.teams_info_fragment, container, false );
    }

    @Subscribe( threadMode = ThreadMode.MAIN ) public void onEvent( TeamsBookmarkChangeEvent teamsBookmark )
    {
        // Only avatar changes whose JID matches this conversation's bookmark trigger a redraw.
        if (conversation != null && teamsBookmark.getType() == TeamsBookmarkChangeEvent.Type.AVATAR
            && conversation.getConversationInstance().getBookmark() != null
            && TextUtils.equals( teamsBookmark.getJID(), conversation.getConversationInstance().getBookmark().getJID() ) )
        {
            updateAvatar();
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        if ( conversation != null )
        {
            // Runs on every resume; results arrive through the listeners registered in onStart.
            conversation.requestRoomInfo();
        }
    }

    @Override public void onStart()
    {
        super.onStart();
        // Listeners are added before the refresh below, so changes made after it are still
        // delivered.
        contactDelegate.addPhotoListener( this );
        if ( conversation != null )
        {
            conversation.addSubjectTitleListener( this );
            lifecycleHelper.startWatching( conversation.getContact() );
        }
        updateAvatar();
        refreshSubtitle();
        updateTitle();
        updateLockIcon();
        updateCallButton();
        updateWebexButton();

        // EventBus rejects a second registration of the same subscriber, so this check keeps a
        // repeated start from failing.
        if ( !EventBus.getDefault().isRegistered( this ) )
        {
            EventBus.getDefault().register( this );
        }
    }

    @Override public void onStop()
    {
        super.onStop();
        // Mirrors onStart, so no callback reaches the fragment while it is stopped.
        contactDelegate.removePhotoListener( this );

        if ( conversation != null )
        {
            conversation.removeSubjectTitleListener( this );
            lifecycleHelper.clearWatches();
        }

        if ( EventBus.getDefault().isRegistered( this ) )
        {
            EventBus.getDefault().unregister( this );
        }
    }

    @Override public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        titleView = (TextView) ViewUtils.requireViewByIdOrThrow( view, R.id.primary_text );
        subtitleView = (TextView) ViewUtils.requireViewByIdOrThrow( view, R.id.second_text );
        lockIcon = (ImageView) ViewUtils.requireViewByIdOrThrow( view, R.id.chat_lock_icon );
        avatarLayout = (AvatarLayout) ViewUtils.requireViewByIdOrThrow( view, R.id.bookmark_avatar_image );
        callButton = (ImageView) ViewUtils.requireViewByIdOrThrow( view, R.id.teams_start_call );
        webexButton = (ImageView) ViewUtils.requireViewByIdOrThrow( view, R.id.teams_start_webex );
        callButton.setOnClickListener( this );
        webexButton.setOnClickListener( this );
        // Clicks on the root view also reach onClick, where the view id selects the action.
        view.setOnClickListener( this );
    }

}
