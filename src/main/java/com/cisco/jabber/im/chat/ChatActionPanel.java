/*
 * Renders the chat header panel, with avatar, title, presence line and action buttons, and routes
 * their clicks to a single PanelActionListener. bindConversation chooses between a Teams-mode
 * layout and the P2P, group or persistent-chat layouts. It fills the title and presence views and
 * inflates the matching ViewStub, which also wires the drop-down and call buttons to this panel's
 * onClick. slideInAndShow and slideOutAndHide move the panel vertically by its own height and
 * toggle its visibility. dropDownView is set only once a stub is inflated, so getDropDownView
 * returns null before binding.
 */
package com.cisco.jabber.im.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ui.binding.ChatTitlePanelBinding;

import com.cisco.im.intune.R;
import com.cisco.jabber.fte.AnchoredFteOverlay;
import com.cisco.jabber.fte.EcmTooltip;
import com.cisco.jabber.fte.SpaceInfoTooltip;
import com.cisco.jabber.im.teams.TeamsParticipantTextView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.ContactUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

public class ChatActionPanel extends FrameLayout implements View.OnClickListener {
    private ImageView avatarView;
    private ImageView meetingButton;
    /**
     * Assigned only when one of the layout stubs is inflated; it stays null before that, or when
     * the conversation type matches no branch.
     */
    private ImageView dropDownView;
    private PresenceLocationView presenceView;
    private TeamsParticipantTextView titleView;
    /**
     * Receives every click; while it is null, onClick ignores clicks.
     */
    private PanelActionListener panelClickListener;

    public ChatActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating in the constructor makes the binding fields exist before bindConversation is
        // called.
        inflateViews();
    }

    public void inflateViews() {
        // attachToParent is true, so the title panel layout is added as a child of this
        // FrameLayout.
        ChatTitlePanelBinding binding = ChatTitlePanelBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
        this.avatarView = binding.selectedChatPresenceIcon;
        this.meetingButton = binding.selectedChatAnnouncementIcon;
        this.titleView = binding.selectedChatContactName;
        this.presenceView = binding.selectedChatContactStatus;
    }

    public void slideInAndShow() {

        // Starts one full panel height above its resting position (-1.0 relative to self) and
        // moves down to rest; setFillAfter keeps the final frame.
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(500);
        slide.setFillAfter(true);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is switched on when the animation starts, not before startAnimation.
                ChatActionPanel.this.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        startAnimation(slide);
    }

    public void slideOutAndHide() {
        // The reverse of the slide-in: moves from rest to one panel height upward.
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f);

        slide.setDuration(500);
        slide.setFillAfter(true);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is hidden only after the animation ends so the slide stays visible;
                // GONE also frees the panel's layout space.
                ChatActionPanel.this.setVisibility(View.GONE);
            }
        });
        startAnimation(slide);
    }

    /**
     * Teams mode sets up the meeting button, the header and its single layout stub. Otherwise the
     * header text is bound first and then the stub for the conversation type is inflated.
     */
    public void bindConversation(IMConversation conversation) {
        if (ChatUtils.isTeamsMode()) {
            bindMeetingButton(conversation);
            bindTeamsHeader(conversation);
            bindTeamsLayout(conversation);
        } else {
            bindP2pOrGroupChat(conversation);
            inflateChatLayout(conversation);
        }
    }

    /**
     * Inflating a ViewStub replaces it in the hierarchy, so each stub can inflate only once. The
     * null checks make a second call for the same stub do nothing, and the listeners from the
     * first call stay in place. A type other than the three listed inflates nothing.
     */
    private void inflateChatLayout(IMConversation conversation) {
        IMConversationType conversationType = conversation.getType();
        if (conversationType == IMConversationType.P2P_CHAT) {
            ViewStub stub = findViewById(R.id.chat_p2p_layout);
            if (stub != null) {
                stub.inflate();
                // start_phone lives inside the P2P stub, so it can only be found after inflation.
                View phoneButton = findViewById(R.id.start_phone);
                if (conversation.canCall()) {
                    phoneButton.setVisibility(View.VISIBLE);
                    phoneButton.setOnClickListener(this);
                } else {
                    phoneButton.setVisibility(View.GONE);
                }
                // Each of the three stub layouts must provide chat_menu_drop_down, because the
                // view is used straight away.
                dropDownView = findViewById(R.id.chat_menu_drop_down);
                dropDownView.setOnClickListener(this);
            }
        } else if (conversationType == IMConversationType.GROUP_CHAT) {
            ViewStub groupStub = findViewById(R.id.chat_group_layout);
            if (groupStub != null) {
                groupStub.inflate();
                findViewById(R.id.show_chat_participants).setOnClickListener(this);
                dropDownView = findViewById(R.id.chat_menu_drop_down);
                dropDownView.setOnClickListener(this);
            }
        } else if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
            ViewStub persistentChatGroupStub = findViewById(R.id.persistent_chat_group_layout);
            if (persistentChatGroupStub != null) {
                persistentChatGroupStub.inflate();
                dropDownView = findViewById(R.id.chat_menu_drop_down);
                dropDownView.setOnClickListener(this);
            }
        }
    }

    private void bindP2pOrGroupChat(IMConversation conversation) {
        IMConversationType conversationType = conversation.getType();
        titleView.setText(ChatUtils.getConversationTitle(conversation));
        if (conversationType == IMConversationType.P2P_CHAT) {
            Contact contact = ChatUtils.getIMConversationContact(conversation);
            if (contact != null) {
                presenceView.updateFromContact(contact);
                avatarView.setImageResource(ContactUtils.getPresenceIconRes(contact));
            }
        } else if (conversationType == IMConversationType.GROUP_CHAT) {
            // Counts the remote participants plus the local user. For example, 3 remote
            // participants give 4, which is passed both as the plural quantity and as the format
            // argument.
            long num = conversation.getRemoteParticipants().size() + 1L;
            Resources resources = getContext().getResources();
            String activeString = resources.getQuantityString(R.plurals.imp_chat_active_members, (int) num, (int) num);
            avatarView.setVisibility(View.GONE);
            presenceView.setPlainText(activeString);
        } else if (conversationType == IMConversationType.PERSISTENT_GROUP_CHAT) {
            // Persistent rooms show their access-type text in place of presence.
            String roomType = conversation.getRoomAccessTypeText();
            avatarView.setVisibility(View.GONE);
            presenceView.setPlainText(roomType);
        }
    }

    private void bindTeamsHeader(IMConversation conversation) {
        titleView.setText(ChatUtils.getConversationTitle(conversation));
        avatarView.setVisibility(View.GONE);
        // Shared chat rooms show the other contact's presence and tag the title with that
        // contact's URI and domain; all other rooms hide the presence line.
        if (conversation.isSharedChatRoom()) {
            Contact contact = conversation.getContact();
            presenceView.updateFromContact(contact);
            if (contact != null) {
                String jid = contact.getUri();
                String domain = contact.getExternalDomain();
                boolean isExternal = JabberUtils.isExternalContactMismatch(contact);
                titleView.setParticipant(jid, domain, isExternal);
            }
        } else {
            presenceView.setVisibility(View.GONE);
        }
    }

    private void bindMeetingButton(IMConversation conversation) {
        // The button shows only for a room conversation in announcement mode; the click listener
        // is attached in both cases.
        if (conversation.isRoomConversation() && conversation.isAnnouncementMode()) {
            meetingButton.setVisibility(View.VISIBLE);
        } else {
            meetingButton.setVisibility(View.GONE);
        }
        meetingButton.setOnClickListener(this);
    }

    private void bindTeamsLayout(IMConversation conversation) {
        final ViewStub persistentChatGroupStub = findViewById(R.id.persistent_chat_group_layout);
        if (persistentChatGroupStub != null) {
            persistentChatGroupStub.inflate();
            dropDownView = findViewById(R.id.chat_menu_drop_down);
            dropDownView.setOnClickListener(this);

            View callView = findViewById(R.id.teams_chat_call);
            if (conversation.isSharedChatRoom() && conversation.canCall()) {
                callView.setVisibility(View.VISIBLE);
                callView.setOnClickListener(this);
            } else {
                callView.setVisibility(View.GONE);
            }

            // The tooltips are created only on the first inflation of the stub. If the space-info
            // tooltip exists, the ECM tooltip, which may be null, is chained after it; otherwise
            // the ECM tooltip is shown on its own.
            final AnchoredFteOverlay spaceInfoTooltip = SpaceInfoTooltip.create(this.getContext(), R.id.chat_menu_drop_down);
            final AnchoredFteOverlay ecmTooltip = EcmTooltip.create(getContext());
            if (spaceInfoTooltip != null) {
                spaceInfoTooltip.chain(ecmTooltip);
                spaceInfoTooltip.showInActivity();
            } else if (ecmTooltip != null) {
                ecmTooltip.showInActivity();
            }
        }

        // Runs on every bind, unlike the stub block above. The external-participant view shows
        // only for rooms that are not shared chat rooms and have an external participant.
        View externalUserView = findViewById(R.id.teams_chat_external_user);
        if (!conversation.isSharedChatRoom() && conversation.getConversationInstance().getHasExternalParticipant()) {
            externalUserView.setVisibility(View.VISIBLE);
            externalUserView.setOnClickListener(this);
        } else {
            externalUserView.setVisibility(View.GONE);
        }
    }

    public ImageView getDropDownView() {
        return dropDownView;
    }

    @Override
    public void onClick(View v) {
        if (panelClickListener != null) {
            // Dispatches by view id, and start_phone and teams_chat_call share one callback.
            // onPanelClosed is not called from this switch.
            switch (v.getId()) {
                case R.id.selected_chatsession_announcement_icon:
                    panelClickListener.onAnnouncementClick();
                    break;
                case R.id.chat_menu_drop_down:
                    Logger.info(Logger.LoggerModule.IM, "ChatActionPanel", "onClick#showPChatRoomInfo", "[Jabber].[UI_ACTION].[CLICK]");
                    panelClickListener.onDropDownClick();
                    break;
                case R.id.start_phone:
                case R.id.teams_chat_call:
                    Logger.info(Logger.LoggerModule.IM, "ChatActionPanel", "onClick#startPhone", "[Jabber].[UI_ACTION].[CLICK]");
                    panelClickListener.onStartPhoneClick();
                    break;
                case R.id.show_chat_participants:
                    Logger.info(Logger.LoggerModule.IM, "ChatActionPanel", "onClick#showChatParticipants", "[Jabber].[UI_ACTION].[CLICK]");
                    panelClickListener.onShowParticipantsClick();
                    break;
                case R.id.teams_chat_external_user:
                    panelClickListener.onExternalUserClick();
                    break;
            }
        }
    }

    /**
     * Passing null turns click handling off.
     */
    public void setOnPanelClickListener(PanelActionListener listener) {
        panelClickListener = listener;
    }

    /**
     * Callbacks for the header's actions, implemented by the screen that hosts the panel.
     */
    public interface PanelActionListener {
        void onPanelClosed();

        void onAnnouncementClick();

        void onShowParticipantsClick();

        void onStartPhoneClick();

        void onExternalUserClick();

        void onDropDownClick();
    }
}
