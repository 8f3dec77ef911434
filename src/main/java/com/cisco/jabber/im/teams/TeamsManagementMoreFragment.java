/*
 * Settings screen for one conversation, with switches for favorite, lock (moderated), announcement
 * mode and mute, plus text actions to start a chat, leave, view the policy or open notification
 * settings. onCreate resolves the conversation and finishes the activity if none is found;
 * onViewCreated binds the views and loads every switch from the model. A switch change is sent to
 * the conversation, and model changes come back through EventBus events, a participant observer
 * and the mute listener, which refresh the switches. These listeners are attached only between
 * onStart and onStop.
 */
package com.cisco.jabber.im.teams;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.MuteConversationError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.widget.SwitchCompatView;

import app.compat.ViewUtils;

import app.notification.NotificationHelper;

import app.startup.DialogUtils;

import conversation.ConversationIdHolder;
import conversation.ConversationUriHolder;
import conversation.ConversationUrlHolder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeamsManagementMoreFragment extends BaseFragment implements View.OnClickListener, IMConversation.MuteListener {

    private IMConversation conversation;
    /**
     * Holds the current user's contact URI, set in onCreate, and is used to look up this user as a
     * participant of the conversation.
     */
    private String conversationId;
    private SwitchCompatView favoriteSwitch;
    private SwitchCompatView lockSpaceSwitch;
    private SwitchCompatView announcementMode;
    private SwitchCompatView muteSwitch;
    private InstantMessageParticipant participant;
    /**
     * A change in the user's room affiliation can change whether the user may lock the room or set
     * announcement mode, so both switches are re-evaluated.
     */
    private InstantMessageParticipantObserver participantObserver = new InstantMessageParticipantObserver() {
        @Override
        public void OnChatRoomAffiliationChanged() {
            refreshLockSwitch();
            refreshAnnouncementSwitch();
        }
    };

    /**
     * Shared by all four switches and dispatched by view id. The lock and announcement handlers
     * compare the switch with the model, so a refresh that sets a switch to the model's value
     * sends nothing back. For example, if the model is moderated and the switch is set to true,
     * setLockSpace(true) matches neither branch.
     */
    private final SwitchCompatView.OnCheckedChangeListener switchListener = new SwitchCompatView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View buttonView, boolean isChecked) {
            // Changes that arrive while the activity is finishing or gone are ignored.
            if(ChatUtils.isActivityUnavailable(getActivity())) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.favorite_switch:
                    // Only set this switch if is different
                    if (conversation.getConversationInstance().getIsFavorite() != isChecked) {
                        conversation.setFavorite(isChecked);
                    }
                    break;
                case R.id.lock_space_switch:
                    setLockSpace(isChecked);
                    break;
                case R.id.announcement_mode_switch:
                    setAnnouncementMode(isChecked);
                    break;
                case R.id.mute_space_switch:
                    // Mute is sent on every change with no comparison; the result comes back
                    // through onMutedChanged or the failure callbacks.
                    conversation.setMuted(isChecked);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * All three event types are filtered by conversation URI, so updates for other conversations
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationUrlHolder event) {
        if (TextUtils.equals(event.getConversationUri(), conversation.getUri())) {
            refreshLockSwitch();

            refreshAnnouncementSwitch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationIdHolder event) {
        if (TextUtils.equals(event.getConversationUri(), conversation.getUri())) {
            refreshAnnouncementSwitch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationUriHolder event) {
        if (TextUtils.equals(event.getConversationUri(), conversation.getUri())) {
            refreshFavoriteSwitch();
        }
    }

    private void refreshLockSwitch() {
        // Visibility follows the user's right to change the moderate mode, and the checked state
        // is set only when the switch is shown.
        ViewUtils.setVisibleOrGone(lockSpaceSwitch, conversation.canChangeModerateMode());

        if(ViewUtils.isVisible(lockSpaceSwitch)) {
            lockSpaceSwitch.setChecked(conversation.isModerated());
        }
    }

    private void refreshMuteSwitch() {
        // The mute switch is visible only for shared chat rooms (see bindViews), so other rooms
        // skip this update.
        if(ViewUtils.isVisible(muteSwitch)) {
            muteSwitch.setChecked(conversation.getConversationInstance().getMuted());
        }
    }

    private void addParticipantObserver() {
        // The participant is looked up once and cached, so later onStart calls reuse it. The
        // lookup needs both the conversation and the user URI.
        if (participant == null && conversation != null && !TextUtils.isEmpty(conversationId)) {
            participant = conversation.getParticipantByUri(conversationId);
        }
        if (participant != null) {
            participant.addObserver(participantObserver);
        }
    }

    private void bindViews(View root) {
        favoriteSwitch = ViewUtils.requireViewByIdOrThrow(root, R.id.favorite_switch);

        lockSpaceSwitch = ViewUtils.requireViewByIdOrThrow(root, R.id.lock_space_switch);
        announcementMode = ViewUtils.requireViewByIdOrThrow(root, R.id.announcement_mode_switch);
        muteSwitch = ViewUtils.requireViewByIdOrThrow(root, R.id.mute_space_switch);

        TextView createSpaceText = ViewUtils.requireViewByIdOrThrow(root, R.id.create_space_text);
        TextView leaveSpaceText = ViewUtils.requireViewByIdOrThrow(root, R.id.leave_space_text);
        TextView viewSpacePolicyText = ViewUtils.requireViewByIdOrThrow(root, R.id.view_space_policy_text);
        TextView notificationText = ViewUtils.requireViewByIdOrThrow(root, R.id.notification_text);

        createSpaceText.setOnClickListener(this);
        leaveSpaceText.setOnClickListener(this);
        viewSpacePolicyText.setOnClickListener(this);
        notificationText.setOnClickListener(this);
        favoriteSwitch.setOnCheckedChangeListener(switchListener);
        lockSpaceSwitch.setOnCheckedChangeListener(switchListener);
        announcementMode.setOnCheckedChangeListener(switchListener);
        muteSwitch.setOnCheckedChangeListener(switchListener);

        // A shared chat room offers "create a space" with the contact's name, or the room title
        // when there is no contact.
        if (conversation.isSharedChatRoom()) {
            createSpaceText.setVisibility(View.VISIBLE);
            Contact contact = conversation.getContact();
            if (contact != null) {
                createSpaceText.setText(getString(R.string.teams_create_a_space_with, contact.getDisplayName()));
            } else {
                createSpaceText.setText(getString(R.string.teams_create_a_space_with, conversation.getTitle()));
            }

            // Show the Mute switch instead of Notification
            ViewUtils.setVisibleOrGone(muteSwitch, true);
            ViewUtils.setVisibleOrGone(notificationText, false);
        } else {
            createSpaceText.setVisibility(View.GONE);
            // Hide the Mute switch and show Notification
            ViewUtils.setVisibleOrGone(muteSwitch, false);
            ViewUtils.setVisibleOrGone(notificationText, true);
        }
    }

    private void removeParticipantObserver() {
        if (participant != null) {
            participant.removeObserver(participantObserver);
        }
    }

    /**
     * Turning announcement mode on waits for confirmation. Cancel, or dismissing the dialog, turns
     * the switch back off, while OK sends the change with the switch left on. Turning it off is
     * sent at once. When the switch already matches the model, nothing happens.
     */
    private void setAnnouncementMode(boolean isChecked) {
        if (!conversation.getConversationInstance().getIsAnnouncementMode() && isChecked) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.teams_announcement_mode_alert_title)
                .setMessage(R.string.teams_announcement_mode_alert_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info(Logger.LoggerModule.IM, "TeamsManagementMoreFragment", "showAnnouncementModeHint", "onClick", "setAnnouncementMode");
                        conversation.setAnnouncementMode(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        announcementMode.setChecked(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        announcementMode.setChecked(false);
                    }
                })
                .show();
        } else if(conversation.getConversationInstance().getIsAnnouncementMode() && !isChecked){
            conversation.setAnnouncementMode(false);
        }
    }

    /**
     * Works the same way as setAnnouncementMode, but for the moderated (locked) state and its own
     * dialog text.
     */
    private void setLockSpace(boolean isChecked) {
        if (!conversation.getConversationInstance().getIsModerated() && isChecked) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.teams_lock_space)
                .setMessage(R.string.teams_lock_space_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info(Logger.LoggerModule.IM, "TeamsManagementMoreFragment", "showLockRoomHint", "onClick", "setAsModerated");
                        conversation.setModerated(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lockSpaceSwitch.setChecked(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        lockSpaceSwitch.setChecked(false);
                    }
                })
                .show();
        } else if(conversation.getConversationInstance().getIsModerated() && !isChecked){
            conversation.setModerated(false);
        }
    }

    /**
     * Shows the given title and message; on OK it drops the conversation from the list manager,
     * updates it there and closes the screen.
     */
    private void confirmLeave(final String title, final String msg) {
        DialogUtils.showOkDialog(getActivity(), title, msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog can be answered after the activity has gone away, so the check is
                    // repeated at click time.
                    if(ChatUtils.isActivityUnavailable(getActivity())) {
                        return;
                    }
                    // Update the room data after leaving the room
                    ConversationListManager.getInstance().removeConversationByUri(conversation.getUri());
                    ConversationListManager.getInstance().updateConversation(conversation.getConversationInstance());
                    getActivity().finish();
                }
            });
    }

    private void showMuteError(MuteConversationError error) {
        // NoError produces no message. Otherwise an in-app dialog is shown while Jabber is active,
        // and a notification is shown when it is not.
        if(error != MuteConversationError.NoError) {
            String errorString = getString(R.string.mute_space_error_msg);
            if (JabberUtils.isJabberActive()) {
                DialogActivity.showDialog(getActivity(), R.string.error_title, errorString, R.string.ok, true);
            } else {
                NotificationHelper.showAlternateDialogNotification(getContext(), R.string.error_title, errorString);
            }
        }
    }

    private void refreshAnnouncementSwitch() {
        ViewUtils.setVisibleOrGone(announcementMode, conversation.canChangeAnnouncementMode());
        if(ViewUtils.isVisible(announcementMode)) {
            announcementMode.setChecked(conversation.isAnnouncementMode());
        }
    }

    /**
     * Refresh the Favorite switch
     */
    private void refreshFavoriteSwitch() {
        // Always writes the model value. The listener's comparison keeps this from sending a
        // favorite change back.
        favoriteSwitch.setChecked(conversation.getConversationInstance().getIsFavorite());
    }

    // Ensure the switches always correspond to what the model says.
    @Override
    public void onMutedChanged() {
        refreshMuteSwitch();
    }

    @Override
    public void onUnMuteFailed(final MuteConversationError code) {
        showMuteError(code);
        refreshMuteSwitch();
    }

    @Override
    public void onMuteFailed(final MuteConversationError code) {
        showMuteError(code);
        refreshMuteSwitch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_space_text:
                if(ChatUtils.isActivityUnavailable(getActivity())) {
                    return;
                }
                // Starts a new chat seeded with one participant, the contact of this conversation.
                if (conversation != null && conversation.getContact() != null) {
                    ArrayList<String> participants4Talk = new ArrayList<>(1);
                    participants4Talk.add(conversation.getContact().getUri());
                    ChatUtils.startChatWithDefaultContacts(getActivity(), participants4Talk);
                }
                break;
            case R.id.leave_space_text:
                // A shared chat room is left with no confirmation. Other rooms ask first, with a
                // different message when the user is the only participant left.
                if (conversation.isSharedChatRoom()) {
                    if(ChatUtils.isActivityUnavailable(getActivity())) {
                        return;
                    }
                    // Update the room data after leaving the room
                    ConversationListManager.getInstance().removeConversationByUri(conversation.getUri());
                    ConversationListManager.getInstance().updateConversation(conversation.getConversationInstance());
                    getActivity().finish();
                } else {
                    String option = getString(R.string.teams_leave_space);
                    if (conversation.getConversationInstance().getAllParticipants().size() == 1) {
                        confirmLeave(option, getString(R.string.leave_space_last_one));
                    } else {
                        confirmLeave(option, getString(R.string.leave_space_msg));
                    }
                }
                break;
            case R.id.view_space_policy_text:
                Intent intent = new Intent(getActivity(), TeamsManagementSpacePolicyActivity.class);
                // The policy and notification screens receive the conversation URI under the same
                // key this screen reads in onCreate.
                intent.putExtra("KEY_TEAMS_CONVERSATION_ID", conversation.getUri());
                ContextCompat.startActivity(getActivity(), intent, null);
                break;
            case R.id.notification_text:
                Intent intentNotification = new Intent(getActivity(), TeamsNotificationActivity.class);
                intentNotification.putExtra("KEY_TEAMS_CONVERSATION_ID", conversation.getUri());
                intentNotification.putExtra("KEY_TEAMS_FROM_SPACE", true);
                ContextCompat.startActivity(getActivity(), intentNotification, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getActivity().getIntent().getStringExtra("KEY_TEAMS_CONVERSATION_ID");
        conversation =  JcfServiceManager.getInstance().getImServiceManager().getConversation(id);
        // With no conversation, the activity is closed and onViewCreated returns early, so no view
        // is bound.
        if (conversation == null && getActivity() != null) {
            getActivity().finish();
            return;
        }
        Contact selfContact = ContactUtils.getCurrentContact();
        // conversationId stays null when there is no current contact, and addParticipantObserver
        // then attaches no observer.
        if (selfContact != null) {
            conversationId = selfContact.getUri();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teams_management_more, container, false);
    }

    /**
     * The EventBus subscription, participant observer and mute listener are attached here and
     * detached in onStop, so updates arrive only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registered unconditionally here and unregistered in onStop, so each start is matched by
        // one stop.
        EventBus.getDefault().register(this);
        addParticipantObserver();
        if (conversation != null) {
            conversation.addMuteListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        removeParticipantObserver();
        if (conversation != null) {
            conversation.removeMuteListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Exits when onCreate found no conversation; the views stay unbound.
        if (conversation == null) {
            return;
        }
        bindViews(view);
        // Each switch is loaded from the model once here; later changes arrive through the
        // listeners attached in onStart.
        refreshMuteSwitch();
        refreshLockSwitch();
        refreshFavoriteSwitch();
        refreshAnnouncementSwitch();
    }
}
