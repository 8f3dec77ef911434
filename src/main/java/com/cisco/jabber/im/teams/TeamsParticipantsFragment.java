/*
 * Shows the participants of one conversation whose id comes from the activity intent, split into
 * moderator and invited groups, with an invite row and an external-participant indicator. onCreate
 * looks up the active conversation and finishes the activity if it is missing. onViewCreated then
 * builds the rows, creates the ParticipantAdapter and registers for participant and typing
 * callbacks. Participant changes, affiliation changes on any listed participant, presence and
 * photo updates, and EventBus conversation events all feed back into the adapter or the invite
 * row. The participants field records every participant carrying participantObserver, so
 * refreshParticipants and onDestroyView can remove those observers before rebuilding or tearing
 * down.
 */
package com.cisco.jabber.im.teams;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.im.teams.mode.InstantMessageParticipantInfo;
import com.cisco.jabber.im.teams.mode.IntPairItem;
import com.cisco.jabber.im.teams.mode.TypedItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.ThreadMode;

import androidx.core.view.ViewCompat;

import app.presence2.ContactPresenceListener;

import app.ui.RecyclerItemCallback;

import conversation.ConversationUrlHolder;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

public class TeamsParticipantsFragment extends BaseFragment implements IMConversation.ParticipantsListener,
        View.OnClickListener, ContactPresenceListener, RecyclerItemCallback<InstantMessageParticipantInfo>, IMConversation.TypingListener,
        ContactPhotoListener {

    /**
     * Implemented by the host activity to receive the total participant count after each
     * participants change.
     */
    public interface OnParticipantCountListener {
        void onParticipantCountChanged(long count);
    }

    private EmptyRecycleView participantList;
    LinearLayout inviteGroup;
    LinearLayout externalIndicator;
    private IMConversation conversationRef;
    private InstantMessageConversation chatConversation;
    private ParticipantAdapter adapter;
    /**
     * Every participant that currently has participantObserver attached, filled by buildItems and
     * emptied by clearObservers.
     */
    private List<InstantMessageParticipant> participants = new ArrayList<>();
    private ContactPhotoManager contactService;
    /**
     * Watches presence for the rows of participantList while the fragment is started, and reports
     * changes back through onContactPresenceChanged.
     */
    private PresenceWatcher listHelper = new PresenceWatcher("TeamsParticipantsListFragment", true, this);
    private OnParticipantCountListener host;

    /**
     * Detaches the observer from each recorded participant and empties the record, so the next
     * buildItems starts with no registrations left over.
     */
    private void clearObservers() {
        for (InstantMessageParticipant
                participant : participants) {
            participant.removeObserver(participantObserver);
        }
        participants.clear();
    }

    /**
     * An affiliation change can move a participant between groups and can change what the user may
     * do, so both the rows and the invite row are refreshed.
     */
    private InstantMessageParticipantObserver participantObserver = new InstantMessageParticipantObserver() {
        @Override
        public void OnChatRoomAffiliationChanged() {
            refreshParticipants();
            updateInviteVisibility();
        }
    };

    /**
     * A null conversation yields an empty list with nothing observed. Every participant gets the
     * observer, but only admins and members get rows; other affiliations are observed and not
     * shown. For example, 2 admins and 3 members give 7 rows: a moderator header with count 2, the
     * two admins, an invited header with count 3, then the three members.
     */
    private List<TypedItem> buildItems(InstantMessageConversation conversation) {
        List<TypedItem> admins = new ArrayList();
        List<TypedItem> members = new ArrayList();
        List<TypedItem> list = new ArrayList();
        if (conversation == null) {
            return list;
        }
        InstantMessageParticipantVector allParticipants = conversation.getAllParticipants();
        if (allParticipants != null) {
            int allList = (int) allParticipants.size();
            for (int i = 0; i < allList; i++) {
                InstantMessageParticipant participant = allParticipants.get(i);
                participant.addObserver(participantObserver);
                // 记录已注册监听的成员，用于之后移除监听
                participants.add(participant);
                PersistentChatRoomAffiliation affiliation = participant.getChatRoomAffiliation();
                InstantMessageParticipantInfo pInfo = new InstantMessageParticipantInfo(participant);
                //分别存放teams群的成员和管理员
                if (affiliation == PersistentChatRoomAffiliation.AffiliationAdmin) {
                    admins.add(pInfo);
                }
                if (affiliation == PersistentChatRoomAffiliation.AffiliationAdmin) {
                    continue;
                } else {
                    if (affiliation == PersistentChatRoomAffiliation.AffiliationMember) {
                        members.add(pInfo);
                    }
                }
            }
        }
        // An empty group gets no header.
        if (admins.size() > 0) {
            list.add(new IntPairItem(R.plurals.teams_participant_group_moderator, admins.size()));
            list.addAll(admins);
        }
        if (members.size() > 0) {
            list.add(new IntPairItem(R.plurals.teams_participant_group_invited, members.size()));
            list.addAll(members);
        }
        return list;
    }

    /**
     * Requires chatConversation to be non-null.
     */
    private boolean canAddParticipants() {
        return chatConversation.getCapabilities().getAddParticipants();
    }

    /**
     * Skipped until the view exists and a conversation was found, since it can be reached from the
     * observer or an event before or without a view.
     */
    private void updateInviteVisibility() {
        if (inviteGroup != null && chatConversation != null) {
            inviteGroup.setVisibility(canAddParticipants() ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshParticipants() {
        // Old observers are removed first because buildItems attaches the observer again to every
        // current participant.
        clearObservers();
        //用当前加入了participant的Conversation更新群成员列表
        adapter.updateParticipants(buildItems(chatConversation));
    }

    @Override
    public void onExternalParticipantChanged() {
        // Reads chatConversation and externalIndicator without null checks, so it depends on
        // onViewCreated having set them.
        externalIndicator.setVisibility(chatConversation.getHasExternalParticipant() ? View.VISIBLE : View.GONE);
    }

    // 当有 contact信息update时调用
    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact == null) {
            return;
        }
        String contactUri = contact.getUri();
        // Only the URI is passed, and the dispatcher applies the presence update to the adapter
        // and list.
        AdapterPayloadDispatcher.notifyPresence(participantList, adapter, contactUri);
    }

    @Override
    public void onPhotoRetrieved(String photoPath, String displayName) {
        AdapterPayloadDispatcher.notifyPhoto(participantList, adapter, photoPath, displayName);
    }


    @Override
    public void onItemAction(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, InstantMessageParticipantInfo item) {
        // Opens the participant bottom sheet only while the conversation id from the intent still
        // maps to an active conversation, keyed by the participant's URI.
        String conversationId = getActivity().getIntent().getStringExtra("KEY_TEAMS_CONVERSATION_ID");
        if (JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().findActiveConversation(conversationId) != null) {
            Bundle bundle = new Bundle();
            bundle.putString("teams_participant_id", item.getUri());
            DialogFragment dialog = TeamsParticipantBottomSheet.Companion.newInstance(bundle);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(dialog).commit();
            dialog.show(fragmentManager, null);
        }
    }


    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface leaves host null, and count updates
        // are then skipped.
        if (activity instanceof TeamsParticipantsFragment.OnParticipantCountListener) {
            host = (OnParticipantCountListener) activity;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.invite_participant_group) {
            ChatUtils.startAddParticipants(getActivity(), conversationRef.getUri());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        Activity activity = getActivity();
        //获取intent中teams conversation id
        String conversationId = activity.getIntent().getStringExtra("KEY_TEAMS_CONVERSATION_ID");
        //根据teams conversion id获取teams conversion
        conversationRef = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().findActiveConversation(conversationId);
        // With no active conversation the activity is closed, and chatConversation stays null for
        // the rest of the lifecycle.
        if (conversationRef == null) {
            getActivity().finish();
            return;
        }
        chatConversation = conversationRef.getConversationInstance();
        contactService = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_teams_participants_list, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onViewCreated and onCreate; adapter and conversationRef
        // may be null when the conversation was not found.
        if (conversationRef != null) {
            conversationRef.clearParticipantsListener();
            conversationRef.removeTypingListener(this);
        }
        if (adapter != null) {
            adapter.reset();
        }
        clearObservers();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; only events for this conversation's URI refresh the invite
     * row.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationUrlHolder holder) {
        if (TextUtils.equals(holder.getConversationUri(), conversationRef.getUri())) {
            updateInviteVisibility();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Presence watching and photo updates run only between onStart and onStop.
        listHelper.setRecyclerView(this.participantList);
        listHelper.scheduleWatchRefresh();
        if (contactService != null) {
            contactService.addPhotoListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        listHelper.stopWatchAll();
        if (contactService != null) {
            contactService.removePhotoListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view is looked up even without a conversation, so onStart can still hand it to
        // listHelper.
        participantList = (EmptyRecycleView) ViewCompat.requireViewById(view, R.id.list);
        // Without a conversation there is no adapter, invite row or indicator, and no conversation
        // listeners are registered.
        if (chatConversation == null) {
            return;
        }
        inviteGroup = (LinearLayout) ViewCompat.requireViewById(view, R.id.invite_participant_group);
        inviteGroup.setOnClickListener(this);
        inviteGroup.setVisibility(canAddParticipants() ? View.VISIBLE : View.GONE);
        externalIndicator = (LinearLayout) ViewCompat.requireViewById(view, R.id.external_participant_indicator);
        externalIndicator.setVisibility(chatConversation.getHasExternalParticipant() ? View.VISIBLE : View.GONE);
        // The first buildItems call attaches observers that clearObservers later removes.
        adapter = new ParticipantAdapter(buildItems(chatConversation),this);
        participantList.setAdapter(adapter);
        if (conversationRef != null) {
            conversationRef.setParticipantsListener(this);
            conversationRef.addTypingListener(this);

        }
    }

    @Override
    public void onParticipantsChanged(InstantMessageParticipantVector addedParticipants, InstantMessageParticipantVector removedParticipants) {
        refreshParticipants();
        if (host != null) {
            // The count is read from a fresh conversation instance and covers all participants,
            // including affiliations that get no row.
            host.onParticipantCountChanged(conversationRef.getConversationInstance().getAllParticipants().size());
        }
    }

}
