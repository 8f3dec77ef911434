/*
 * Shows and keeps current the participant list of one telephony conversation, found by the
 * conversation id passed in the fragment arguments. When the view is created, it fills a
 * ParticipantSortedList from the conversation delegate: the local participant, connected or held
 * participants, lobby entries, then invitees after a divider. It also registers itself with the
 * conversation, photo and presence services. Delegate callbacks then add, replace or remove rows,
 * and several of them recompute the toolbar title from the list's observed count and refresh the
 * lobby count row. Taps on rows open a moderation menu, admit lobby entries or offer a re-invite,
 * and the add action launches CallMidActivity and invites the picked number. The static show and
 * hide helpers switch the fragment through the back stack and post a ConstBoolValue with the new
 * visibility on the EventBus.
 */
package com.cisco.jabber.telephony.call.participants;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceParticipantStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.call.CallMidActivity;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.JabberUtils;

import java.util.ArrayList;
import java.util.List;

import app.contacts.LobbyCountItem;
import app.contacts.TitledItem;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import app.presence2.ContactPresenceCallback;
import app.presence2.PresenceDelegate;
import app.startup.BaseFragment;
import app.startup.ToastHelper;
import app.state.model.ConstBoolValue;
import app.ui.RecyclerItemCallback;
import app.ui.dialog.BottomSheetMenu;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import org.greenrobot.eventbus.EventBus;
import telemetry.TelemetryReporter;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

/**
 * Shows the list of participants of the current call.
 * <p>
 * The fragment is added together with a back stack entry, so popping the back stack hides it
 * again. When popping the back stack does not close anything, the list is shown instead.
 */
public class CallParticipantFragment extends BaseFragment
    implements RecyclerItemCallback<TitledItem>,
    ContactPhotoListener,
    TelephonyConversationDelegate.LobbyListener,
    TelephonyConversationDelegate.ParticipantListener,
    TelephonyConversationDelegate.HighlightListener,
    TelephonyConversationDelegate.ParticipantChangeListener,
    TelephonyConversationDelegate.InviteeListener,
    ContactPresenceCallback {
    /**
     * Argument key for the conversation id. onViewCreated reads it to resolve the delegate, and
     * onParticipantsUpdated reads it again to ignore updates for other conversations.
     */
    private static final String ARG_CONVERSATION_ID = "conversation_Id";
    /**
     * Created when the fragment is constructed, so it exists before any click can launch it;
     * results go to onContactPicked, which invites the chosen number.
     */
    private final ActivityResultLauncher<Intent> addParticipantLauncher = registerActivityResult(
        this::onContactPicked
    );
    /**
     * Built fresh in each onViewCreated and cleared in onDestroyView; the delegate listeners are
     * registered only after it exists, so their callbacks can use it.
     */
    private ParticipantSortedList participantList;
    /**
     * Null until onViewCreated resolves it from conversationId; every listener and click path that
     * uses it is wired after that point.
     */
    private TelephonyConversationDelegate conversationDelegate;
    private RecyclerView recyclerView;
    private ParticipantAdapter participantAdapter;
    private Toolbar toolbar;
    private LinearLayout lobbyLayout;
    private TextView waitingText;
    /**
     * Stays null unless setupTabletTitle inflates the tablet header, which is why updateTitle
     * checks it before writing.
     */
    private TextView participantTabTitle;
    /**
     * Obtained in onCreate; this fragment adds itself as a photo listener in onViewCreated and
     * removes itself in onDestroyView.
     */
    private ContactPhotoManager contactDelegate;
    /**
     * Obtained in onCreate and used to register and unregister this fragment as a contact presence
     * listener alongside the view lifecycle.
     */
    private PresenceDelegate eventDelegate;
    private String conversationId;

    public static void showParticipantList(
        FragmentManager fragmentManager,
        @IdRes int containerId,
        String conversationId
    ) {
        // popBackStackImmediate pops synchronously and returns true only if an entry was popped,
        // so a true result means something was closed and nothing new is added.
        boolean openingList = !fragmentManager.popBackStackImmediate();
        if (openingList) {
            Bundle args = new Bundle();
            args.putString(ARG_CONVERSATION_ID, conversationId);
            Fragment fragment = new CallParticipantFragment();
            fragment.setArguments(args);

            // replace drops whatever fragment is in containerId. commitAllowingStateLoss lets the
            // call run even after the host has saved its state, but this transaction is then not
            // kept if that state is restored.
            fragmentManager
                .beginTransaction()
                .replace(containerId, fragment, "callParticipantFragmentTag")
                .addToBackStack("participantList")
                .commitAllowingStateLoss();

            //show participant list
            EventBus.getDefault().post(new ConstBoolValue(true));
            Logger.info(
                Logger.LoggerModule.JABBER,
                CallParticipantFragment.class,
                "toggleParticipantList",
                "show participant list"
            );
            TelemetryReporter.sendEvent("ac_show_participant_list");
        } else {
            //hide participant list
            EventBus.getDefault().post(new ConstBoolValue(false));
        }
    }

    /**
     * Add or remove the divider list item
     */
    private void setDividerVisible(boolean showDivider) {
        if (showDivider) {
            // add the divider if it doesn't exist
            if (participantList.indexOf(DividerItem.getInstance()) < 0) {
                participantList.add(DividerItem.getInstance());
            }
        } else {
            // remove the divider if it exists at the end
            int lastIndex = participantList.size();
            // The pre-decrement turns the size into the last index: with 4 items it checks index 3
            // and removes it if it is a divider. The size check keeps an empty list from being
            // read at -1.
            if (
                lastIndex > 0 &&
                participantList.get(--lastIndex) instanceof DividerItem
            ) {
                participantList.removeItemAt(lastIndex);
            }
        }
    }

    /**
     * With exactly one lobby participant, the text names that person; any other count, including
     * zero, uses the count form, e.g. 3 waiting gives the plural string filled with 3. The bar is
     * then shown only when the lobby list is non-empty, so the zero-count text stays hidden.
     */
    private void updateWaitingLobby() {
        boolean hasLobby;
        if (conversationDelegate.getLobbyParticipants().size() == 1) {
            waitingText.setText(
                getString(
                    R.string.cmr_someone_is_waiting,
                    conversationDelegate.getLobbyParticipants().get(0).displayName
                )
            );
        } else {
            waitingText.setText(
                getString(
                    R.string.cmr_participants_are_waiting,
                    conversationDelegate.getLobbyParticipants().size()
                )
            );
        }
        hasLobby =
            conversationDelegate != null &&
            !conversationDelegate.getLobbyParticipants().isEmpty();
        ViewUtils.setVisibleOrGone(lobbyLayout, hasLobby);
    }

    /**
     * Update the lobby title countup item, results in 3 cases
     * <p>
     * 1. if there is no countup item and there are participants in the lobby, add item and divider
     * 2. if there is countup item and there are still participants in the lobby, update item counter
     * 3. if there is countup item and no participant is left in the lobby, remove item and divider
     */
    private void updateLobbyTitle() {
        LobbyCountItem countingObject = LobbyCountItem.getEmptyInstance();
        app.contacts.DividerItem divider = app.contacts.DividerItem.getDividerInstance();
        // The existing count row is found by matching it against this instance, so the update and
        // removal below act on that same row.
        final int indexCounter = participantList.indexOf(countingObject);
        // The lobby count comes from the sorted list rather than from the delegate, so the row
        // follows the lobby items actually present in the list.
        final int lobbyCount = participantList.getLobbyObservedCount();

        if (indexCounter >= 0) {
            Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "updateLobbyTitle",
                "index: " + indexCounter + "title data: " + countingObject.toString()
            );
            // A positive count updates the row in place: e.g. going from 3 waiting to 2 sets the
            // count to 2, and updateItemAt rebinds the row at indexCounter.
            if (lobbyCount > 0) {
                // update the counter data
                countingObject.setCount(lobbyCount);
                participantList.notifyListener(6);
                participantList.updateItemAt(indexCounter, countingObject);
            } else {
                // remove item if there are no more lobby participants
                participantList.beginBatchedUpdates();
                // The count row and its divider are removed inside one batch, so both changes are
                // dispatched together.
                participantList.remove(countingObject);
                participantList.remove(divider);
                participantList.endBatchedUpdates();
            }
        } else if (lobbyCount > 0) {
            // add new counter if there are participants in the lobby
            countingObject.setCount(lobbyCount);
            // The divider added here is paired with the count row and leaves with it when the
            // lobby empties.
            participantList.beginBatchedUpdates();
            participantList.add(countingObject);
            participantList.add(divider);
            participantList.endBatchedUpdates();
        }
    }

    private void setTitleAccessibilityText(View decorView, int count) {
        String titleText = getString(R.string.call_participant_list);
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // e.g. 3 selects the "other" form and fills in 3.
        String countText = getResources().getQuantityString(
            R.plurals.participant_title,
            count,
            count
        );
        AccessibilityUtils.announce(decorView, titleText + ", " + countText);
    }

    /**
     * Runs from a delayed post; the isAdded check skips the announcement if the fragment was
     * detached during the delay, when getString and getResources would throw.
     */
    private void announceTitleAfterDelay(View decorView, int count) {
        if (isAdded()) {
            setTitleAccessibilityText(decorView, count);
        }
    }

    /**
     * Never adds the fragment. False is posted only when an entry was actually popped, so with an
     * empty back stack the call has no effect.
     */
    public static void hideParticipantList(FragmentManager fragmentManager) {
        boolean closingList = fragmentManager.popBackStackImmediate();
        if (closingList) {
            EventBus.getDefault().post(new ConstBoolValue(false));
        }
    }

    /**
     * With one phone, a confirm dialog offers to re-invite that number. With several, a list lets
     * the user pick one. With no phones, nothing is shown.
     */
    private void showInviteDialog(@NonNull InvitedParticipantData data) {
        final List<Phone> phones = data.getPhones();

        if (phones.size() == 1) {
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.re_invite_hint_title)
                .setMessage(getString(R.string.re_invite_hint_message, phones.get(0).number))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        conversationDelegate.inviteParticipant(phones.get(0).number, data.getContact());
                        ToastHelper.makeErrorToastFromResource(
                            getActivity(),
                            R.string.participant_request_sent,
                            Toast.LENGTH_SHORT
                        )
                            .show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
        } else if (phones.size() > 1) {
            final String[] phoneArray = new String[phones.size()];
            for (int i = 0; i < phones.size(); i++) {
                // Each row reads as the phone's label resource, a colon and its number. Rows
                // follow the order of phones, so the clicked index maps straight back to the same
                // Phone.
                phoneArray[i] = getString(phones.get(i).stringId) + ": " + phones.get(i).number;
            }
            new AlertDialog.Builder(getContext())
                .setTitle(R.string.re_invite_hint_title)
                .setItems(
                    phoneArray,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the clicked row index, and it is valid in phones because
                            // phoneArray was built in the same order.
                            String applicationDialedNumber = phones.get(which).number;
                            // If a list entry already carries this number, only a toast is shown
                            // and no invite is sent.
                            if (
                                participantList.containsMediaNumber(applicationDialedNumber)
                            ) {
                                ToastHelper.makeToastWithIcon(
                                    getActivity(),
                                    0,
                                    R.string.participant_in_list,
                                    Toast.LENGTH_SHORT
                                )
                                    .show();
                            } else {
                                conversationDelegate.inviteParticipant(
                                    applicationDialedNumber,
                                    data.getContact()
                                );
                                ToastHelper.makeErrorToastFromResource(
                                    getActivity(),
                                    R.string.participant_request_sent,
                                    Toast.LENGTH_SHORT
                                )
                                    .show();
                            }
                        }
                    }
                )
                .create()
                .show();
        }
    }

    /**
     *build list of participants
     */
    private List<TitledItem> buildParticipantList(
        TelephonyConversationDelegate conversationDelegate
    ) {
        // An absent local participant or a null vector is skipped, so the result can be empty; the
        // final row order is decided by the sorted list, not by this list.
        TelephonyConversationParticipantVector participantVector =
            conversationDelegate.getParticipants();
        List<TitledItem> list = new ArrayList<>();

        TelephonyConversationParticipant localParticipant =
            conversationDelegate.getLocalParticipant();
        if (localParticipant != null) {
            list.add(ParticipantData.createParticipantData(localParticipant));
        }

        if (participantVector != null) {
            list.addAll(collectParticipants(participantVector));
        }
        return list;
    }

    /**
     * collect data from participant vectors, convert data in list type
     */
    private List<TitledItem> collectParticipants(
        TelephonyConversationParticipantVector participantVector
    ) {
        List<TitledItem> result = new ArrayList<>();
        if (participantVector != null) {
            for (int i = 0; i < participantVector.size(); i++) {
                TelephonyConversationParticipant p = participantVector.get(i);
                // Connected and held participants both become normal rows; waiting-in-lobby
                // participants become lobby rows only while the lobby is not hidden, and any other
                // status is dropped.
                if (
                    p.getStatus() == ConferenceParticipantStatus.connected ||
                    p.getStatus() == ConferenceParticipantStatus.hold
                ) {
                    // Only entries with no parent UUID are taken, here and in the lobby branch, so
                    // participants that have a parent never get their own row.
                    if (TextUtils.isEmpty(p.getParentUUID())) {
                        result.add(ParticipantData.createParticipantData(p));
                    }
                } else if (
                    !conversationDelegate.isLobbyHidden() &&
                    p.getStatus() == ConferenceParticipantStatus.waitingInLobby &&
                    TextUtils.isEmpty(p.getParentUUID())
                ) {
                    result.add(LobbyParticipantData.createLobbyParticipant(p));
                }
            }
        }

        return result;
    }

    /**
     * The tablet header exists only when the show_tablet_participant_title resource is true;
     * otherwise participantTabTitle stays null. ViewStub.inflate replaces the stub in its parent,
     * so this can run only once per created view.
     */
    private void setupTabletTitle(View decorView) {
        if (
            getResources().getBoolean(R.bool.show_tablet_participant_title)
        ) {
            View dividerLine = ViewUtils.requireViewByIdOrThrow(
                decorView,
                R.id.tablet_title_divider_line
            );

            ViewStub tabletTitle = (ViewStub) ViewUtils.requireViewByIdOrThrow(
                decorView,
                R.id.tablet_title
            );
            View title = tabletTitle.inflate();
            View addParticipantBtn = (ImageButton) ViewUtils.requireViewByIdOrThrow(
                title,
                R.id.participant_add
            );

            dividerLine.setVisibility(android.view.View.VISIBLE);

            participantTabTitle =
                (TextView) ViewUtils.requireViewByIdOrThrow(
                    title,
                    R.id.participant_tab_title
                );
            // Moves accessibility focus to the header half a second later; announceTabTitle checks
            // isAdded in case the fragment went away during the delay.
            participantTabTitle.postDelayed(this::announceTabTitle, 500);
            // The add button follows the same canAddParticipant check that gates the toolbar add
            // menu item.
            ViewUtils.setVisibleOrGone(addParticipantBtn, conversationDelegate.canAddParticipant());
            addParticipantBtn.setOnClickListener(this::onAddParticipantClick);
        }
    }

    /**
     * Hosts are skipped, and the method returns false at the first non-host that is muted. A null
     * or empty vector, or one with only hosts, counts as all unmuted.
     */
    private boolean allParticipantsUnmuted() {
        TelephonyConversationParticipantVector vector = conversationDelegate.getParticipants();
        if (vector == null) {
            return true;
        }

        for (int i = 0; i < vector.size(); i++) {
            TelephonyConversationParticipant p = vector.get(i);
            if (!p.getIsHostRole()) {
                if (p.getAudioMuted()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Mirrors allParticipantsUnmuted. With no non-host participants, both methods return true, so
     * neither mute all nor unmute all is offered in the menu.
     */
    private boolean allParticipantsMuted() {
        TelephonyConversationParticipantVector vector = conversationDelegate.getParticipants();
        if (vector == null) {
            return true;
        }

        for (int i = 0; i < vector.size(); i++) {
            TelephonyConversationParticipant p = vector.get(i);
            if (!p.getIsHostRole()) {
                if (!p.getAudioMuted())
                    return false;
            }
        }

        return true;
    }

    /**
     * Null and empty vectors both count as no participants, so onParticipantsUpdated skips the
     * batch when both vectors are empty or null.
     */
    private boolean hasParticipants(
        TelephonyConversationParticipantVector participantVector
    ) {
        return participantVector != null && !participantVector.isEmpty();
    }

    /**
     * A focus event makes accessibility services move to and read the header; it is skipped once
     * the fragment is detached.
     */
    private void announceTabTitle() {
        if (isAdded()) {
            participantTabTitle.sendAccessibilityEvent(
                AccessibilityEvent.TYPE_VIEW_FOCUSED
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services are looked up once here, so onDestroyView removes the listeners from the
        // same instances that onViewCreated added them to.
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        eventDelegate = JcfServiceManager.getInstance().getPresenceService().getContactStatus();
    }

    private void onAddParticipantClick(View v) {
        startAddParticipant();
    }

    @Override
    @Nullable
    public View onCreateView(
        LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.call_participant_list,
            container,
            false
        );
    }

    /**
     * A cancelled pick is ignored. The picked number is first rewritten by the conversation's
     * application dial rules, and that rewritten number is both the duplicate-check key and the
     * number invited.
     */
    private void onContactPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            String dialedNumber = intent.getStringExtra("result_number");
            String applicationDialedNumber = conversationDelegate.applyApplicationDialRules(dialedNumber);
            Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "registerForActivityResult",
                "after applyApplicationDialRules number=" + applicationDialedNumber
            );
            if (participantList.containsMediaNumber(applicationDialedNumber)) {
                ToastHelper.makeToastWithIcon(
                    getActivity(),
                    0,
                    R.string.participant_in_list,
                    Toast.LENGTH_SHORT
                )
                    .show();
            } else {
                final String contactUri = intent.getStringExtra(
                    "result_contact_uri"
                );
                // A contact is looked up only when a non-empty contact URI came back; otherwise
                // the invite is sent with a null contact.
                Contact contact = !TextUtils.isEmpty(contactUri)
                    ? com.cisco.jabber.contact.ContactUtils.getContactByUri(
                        contactUri
                    )
                    : null;
                conversationDelegate.inviteParticipant(applicationDialedNumber, contact);
                ToastHelper.makeErrorToastFromResource(
                    getActivity(),
                    R.string.participant_request_sent,
                    Toast.LENGTH_SHORT
                )
                    .show();
            }
        }
    }

    /**
     * Mirrors onViewCreated: each of the seven listener registrations made there is removed here,
     * and the list is emptied.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        contactDelegate.removePhotoListener(this);
        eventDelegate.removeContactListener(this);

        participantList.clear();

        conversationDelegate.removeLobbyListener(this);
        conversationDelegate.removeParticipantListener(this);
        conversationDelegate.removeHighlightListener(this);
        conversationDelegate.removeInviteeListener(this);
        conversationDelegate.removeParticipantChangeListener(this);

        Logger.debug(
            Logger.LoggerModule.TELEPHONY,
            "CallParticipantFragment",
            "onDestroyView",
            participantList.toString()
        );
    }

    /**
     * The steps run in a needed order. The adapter and sorted list are wired before rows are
     * added, and the delegate is resolved from the argument id before rows are built. The title
     * and lobby count row are computed only after participants, lobby entries and invitees are in
     * the list.
     */
    @Override
    public void onViewCreated(View decorView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(decorView, savedInstanceState);

        recyclerView =
            (RecyclerView) ViewUtils.requireViewByIdOrThrow(decorView, R.id.participant_list);
        // The fragment is passed as the RecyclerItemCallback, so row taps arrive in onItemAction.
        participantAdapter = new ParticipantAdapter(this);
        recyclerView.setAdapter(participantAdapter);

        // The sorted list reports its changes through a callback built around participantAdapter,
        // and setItems points the adapter at this same list, so later changes reach the rows.
        participantList =
            new ParticipantSortedList(
                TitledItem.class,
                new ParticipantListCallback(
                    participantAdapter
                )
            );

        participantAdapter.setItems(participantList);

        // Requires the arguments that showParticipantList sets; the id is kept for opening the
        // waiting lobby later.
        conversationId = getArguments().getString(ARG_CONVERSATION_ID);
        conversationDelegate =
            JcfServiceManager.getInstance()
                .getTelephonyServiceManager()
                .getTelephonyController()
                .getConversationDelegate(conversationId);
        participantList.addAll(buildParticipantList(conversationDelegate));

        lobbyLayout =
            (LinearLayout) ViewUtils.requireViewByIdOrThrow(decorView, R.id.waiting_lobby);
        lobbyLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWaitingLobby();
                }
            }
        );
        waitingText =
            (TextView) ViewUtils.requireViewByIdOrThrow(
                decorView,
                R.id.participant_waiting_tv
            );

        // Must run after lobbyLayout and waitingText are looked up, since it writes to both.
        updateWaitingLobby();

        // The divider is added only when invitees exist; if the first invitee arrives later,
        // onInviteeAdded adds it through setDividerVisible.
        if (conversationDelegate.getInvitedParticipants().size() > 0) {
            participantList.add(DividerItem.getInstance());
            participantList.addAll(conversationDelegate.getInvitedParticipants());
        }
        conversationDelegate.addInviteeListener(this);

        toolbar =
            (Toolbar) ViewUtils.requireViewByIdOrThrow(decorView, R.id.participant_tool_bar);
        toolbar.setNavigationContentDescription(R.string.sso_back);
        // Back navigation pops the back stack and posts false directly, so it hides the list
        // whether or not it was opened through showParticipantList.
        toolbar.setNavigationOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //hide participant list
                    getParentFragmentManager().popBackStack();
                    EventBus.getDefault().post(new ConstBoolValue(false));
                }
            }
        );

        // The add menu is inflated only when the conversation allows adding participants, matching
        // the tablet header button.
        if (conversationDelegate.canAddParticipant()) {
            toolbar.inflateMenu(R.menu.menu_participants_add);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.add_participants) {
                        startAddParticipant();
                    }

                    // Returns true for every item, so any menu click counts as handled, even for
                    // ids other than add_participants.
                    return true;
                }
            });
        }

        // These listeners are registered only after the initial rows are in the list, so callbacks
        // never see an empty, unbuilt list.
        conversationDelegate.addLobbyListener(this);
        conversationDelegate.addParticipantListener(this);
        conversationDelegate.addHighlightListener(this);
        conversationDelegate.addParticipantChangeListener(this);

        setupTabletTitle(decorView);

        // The count is captured once, so the delayed announcement reports the number shown at
        // creation even if the list changes before it fires.
        final int totalParticipantNumber = participantList.getObservedCount();
        updateTitle(totalParticipantNumber);
        decorView.postDelayed(() -> announceTitleAfterDelay(decorView, totalParticipantNumber), 500);

        // Runs after the lobby rows are in the list, since the count row reads the list's own
        // lobby count.
        updateLobbyTitle();

        contactDelegate.addPhotoListener(this);
        eventDelegate.addContactListener(this);
    }

    private void updateTitle(int totalParticipantNumber) {
        // The same plural title, e.g. the form for 4 filled with 4, goes to the toolbar and, when
        // the tablet header exists, to its title.
        String title = getResources().getQuantityString(
            R.plurals.participant_title,
            totalParticipantNumber,
            totalParticipantNumber
        );
        toolbar.setTitle(title);
        if (participantTabTitle != null) {
            participantTabTitle.setText(title);
        }
    }

    /**
     * Display participant menu when click on list
     */
    private void showParticipantMenu(
        boolean canModerateSelfSpeak,
        boolean canRemoveParticipant,
        boolean canModerateHostRole,
        ParticipantData participantData
    ) {
        // Items are added in a fixed order: assign host, mute or unmute, then mute all and unmute
        // all, then remove. Mute all and unmute all depend only on the local user being host and
        // on the current mute states, not on the three flags.
        BottomSheetMenu.Builder menu = new BottomSheetMenu.Builder(getContext());
        final String label = participantData
            .getDisplayLabel(getContext())
            .toString();
        menu.setTitleText(label);
        // isMute is captured when the menu opens; toggleMute compares it with the live state later
        // and does nothing if the state changed in between.
        final boolean isMute = participantData.participant.getAudioMuted();

        if (canModerateHostRole) {
            menu.addItemWithIcon(R.string.assign_host, R.drawable.ic_assign_host);
        }

        if (canModerateSelfSpeak) {
            if (isMute) {
                menu.addItemWithIcon(R.string.unmute, R.drawable.ic_native_call_moderation_unmute);
            } else {
                menu.addItemWithIcon(R.string.mute, R.drawable.ic_native_call_moderation_microphone);
            }
        }

        TelephonyConversationParticipant localParticipant = conversationDelegate.getLocalParticipant();
        // Mute all is offered while some non-host is unmuted, and unmute all while some non-host
        // is muted; with mixed states both appear.
        if (localParticipant != null && localParticipant.getIsHostRole()) {
            if (!allParticipantsMuted()) {
                menu.addItemWithIcon(R.string.mute_all, R.drawable.ic_native_call_moderation_microphone);
            }

            if (!allParticipantsUnmuted()) {
                menu.addItemWithIcon(R.string.unmute_all, R.drawable.ic_native_call_moderation_unmute);
            }
        }

        if (canRemoveParticipant) {
            menu.addItemWithIcon(R.string.remove_participant, R.drawable.ic_native_call_moderation_drop);
        }
        menu.setListener(
            new BottomSheetMenu.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index, int itemValue) {
                    // itemValue is matched against the same string ids that the items were added
                    // with, so mute and unmute share one path.
                    switch (itemValue) {
                        case R.string.mute:
                        case R.string.unmute:
                            toggleMute();
                            break;
                        case R.string.remove_participant:
                            removeParticipant();
                            break;
                        case R.string.assign_host:
                            assignHost();
                            break;
                        case R.string.mute_all:
                            muteAll(true);
                            break;
                        case R.string.unmute_all:
                            muteAll(false);
                            break;
                    }
                }

                private void muteAll(boolean mute) {
                    Logger.debug(
                        Logger.LoggerModule.TELEPHONY,
                        this,
                        "onClick",
                        "mute all participants: " + mute
                    );
                    conversationDelegate.muteAll(mute);
                }

                private void removeParticipant() {
                    // The confirmation shows the label in bold inside the hint. Confirming
                    // re-checks that participantData is still in the list, so someone who left
                    // while the dialog was open is not dropped.
                    new AlertDialog.Builder(getContext())
                        .setTitle(R.string.remove_participant)
                        .setMessage(
                            JabberUtils.highlightMatch(
                                getString(
                                    R.string.remove_participant_hint,
                                    label
                                ),
                                label,
                                new StyleSpan(Typeface.BOLD)
                            )
                        )
                        .setPositiveButton(
                            R.string.remove,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                    DialogInterface dialog,
                                    int which
                                ) {
                                    if (
                                        participantList.indexOf(participantData) >=
                                        0
                                    ) {
                                        Logger.debug(
                                            Logger.LoggerModule.TELEPHONY,
                                            this,
                                            "onClick",
                                            "request to drop participant: " +
                                                participantData
                                        );
                                        conversationDelegate.dropParticipant(
                                            participantData.participant
                                        );
                                    }
                                }
                            }
                        )
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                }

                private void assignHost() {
                    // Membership and both host permissions are checked again at selection time,
                    // since they may have changed after the menu was built.
                    if (
                        participantList.indexOf(participantData) >= 0 &&
                        participantData.participant.getCanBeAssignedHost() &&
                        conversationDelegate.canAssignHost()
                    ) {
                        Logger.debug(
                            Logger.LoggerModule.TELEPHONY,
                            this,
                            "onClick",
                            "request to assign " + participantData + " as host"
                        );
                        conversationDelegate.assignHost(participantData.participant);
                    }
                }

                private void toggleMute() {
                    if (
                        participantList.indexOf(participantData) >= 0 &&
                            participantData.participant.getCanBeRemoteMute() &&
                            isMute == participantData.participant.getAudioMuted()
                    ) {
                        Logger.debug(
                            Logger.LoggerModule.TELEPHONY,
                            this,
                            "onClick",
                            "request to change participant " +
                                participantData +
                                " to " +
                                (isMute ? "unmute" : "mute")
                        );
                        // !isMute requests the opposite of the state seen when the menu opened:
                        // opened while muted sends false, which unmutes.
                        conversationDelegate.setParticipantMuted(
                            participantData.participant,
                            !isMute
                        );
                    }
                }
            }
        );
        menu.build();
    }

    private void openWaitingLobby() {
        // Triggered by tapping the lobby bar; the waiting list opens in participant_container for
        // the same conversation.
        WaitingParticipantListFragment.show(
            getParentFragmentManager(),
            R.id.participant_container,
            conversationId
        );
    }

    private void startAddParticipant() {
        // The call info and the conference-call progress label go to CallMidActivity; its result
        // comes back to onContactPicked.
        Intent intent = CallMidActivity.createIntent(this, conversationDelegate.getCallInfo(), R.string.call_progress_conference_call);
        addParticipantLauncher.launch(intent);
    }

    @Override
    public boolean isStateSatisfied() {
        // Closes the list the same way as the toolbar back button, then reports true to the
        // caller.
        getParentFragmentManager().popBackStack();
        EventBus.getDefault().post(new ConstBoolValue(false));
        return true;
    }

    /**
     * Handles clicks on the list items
     */
    @Override
    public void onItemAction(
        RecyclerView parent,
        RecyclerView.ViewHolder sender,
        TitledItem item
    ) {
        // Each case also checks the concrete class before casting, so an item whose type number
        // does not match its class is ignored.
        switch (item.getType()) {
            case 1:
                if (item instanceof ParticipantData) {
                    ParticipantData participantData = (ParticipantData) item;
                    boolean canModerateSelfSpeak = conversationDelegate.canMuteParticipants() &&
                        participantData.participant.getCanBeRemoteMute();
                    // The remove permission depends only on the conversation, while the mute and
                    // host flags also need the tapped participant to allow them.
                    boolean canRemoveParticipant =
                        conversationDelegate.canRemoveParticipants();
                    boolean canModerateHostRole = conversationDelegate.canAssignHost() &&
                        participantData.participant.getCanBeAssignedHost();
                    // The menu opens only if at least one per-participant action is allowed;
                    // otherwise the tap does nothing, even if the local host could use mute all.
                    if (canModerateSelfSpeak || canRemoveParticipant || canModerateHostRole) {
                        showParticipantMenu(
                            canModerateSelfSpeak,
                            canRemoveParticipant,
                            canModerateHostRole,
                            participantData
                        );
                    }
                }
                break;

            case 5:
                if (item instanceof LobbyParticipantData) {
                    // A tap on a lobby row admits that participant at once, without a
                    // confirmation.
                    conversationDelegate.admitLobbyParticipant(
                        ((LobbyParticipantData) item).participant
                    );
                }
                break;

            case 3:
                if (item instanceof InvitedParticipantData) {
                    showInviteDialog((InvitedParticipantData) item);
                }
                break;

            case 4:
                if (item instanceof LobbyCountItem) {
                    // A tap on the lobby count row admits everyone waiting in the lobby.
                    conversationDelegate.admitAllLobbyParticipants();
                }
                break;

            default:
                break;
        }
    }

    /**
     * update the waiting lobby bar
     */
    @Override
    public void onLobbyUpdated() {
        // Refreshes only the waiting bar text and visibility; list rows are not touched here.
        updateWaitingLobby();
    }

    @Override
    public void onInviteeDisconnected(InvitedParticipantData data) {
        // Only invitees still in the list are refreshed; updateItemAt rebinds the row at the index
        // found, e.g. so its resend button can change.
        final int index = participantList.indexOf(data);
        if (index >= 0) {
            Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "onInviteeDisconnected",
                "index: " + index + "data: " + data.toString()
            );
            participantList.notifyListener(5);
            participantList.updateItemAt(index, data);
        }
    }

    /**
     * add a participant that entered the lobby to the list
     */
    @Override
    public void onLobbyAdded(ParticipantData participantData) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, "CallParticipantFragment", "onLobbyAdded", null);

        // A new lobby item is built from the participant instead of inserting the given data, so
        // the row gets the lobby item type; the title and count row are refreshed afterwards.
        participantList.add(LobbyParticipantData.createLobbyParticipant(participantData.participant));

        updateTitle(participantList.getObservedCount());
        updateLobbyTitle();
    }

    @Override
    public void onLobbyRemoved(ParticipantData participantData) {
        // Refreshes only the waiting bar text and visibility.
        updateWaitingLobby();
    }

    @Override
    public void onParticipantConnected(ParticipantData participantData) {
        // Only connected status is added here; any other status leaves the list, title and bar
        // unchanged.
        if (
            participantData.participant.getStatus() ==
            ConferenceParticipantStatus.connected
        ) {
            participantList.add(participantData);
            updateTitle(participantList.getObservedCount());

            updateWaitingLobby();
        }
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact == null) {
            return;
        }
        // Null contacts are ignored; otherwise the contact URI is passed so the dispatcher can
        // refresh presence on the matching rows.
        AdapterPayloadDispatcher.notifyPresence(recyclerView, participantAdapter, contact.getUri());
    }

    /**
     * replace a lobby participant that got connected by a connected participant item
     */
    @Override
    public void onLobbyConnected(ParticipantData participantData) {
        Logger.debug(
            Logger.LoggerModule.TELEPHONY,
            "CallParticipantFragment",
            "onLobbyConnected",
            null
        );
        // The lobby row is removed by participant id and a new connected row is added in one
        // batch, so the entry moves in a single update. Both the title and the lobby count change,
        // so both are refreshed.
        participantList.beginBatchedUpdates();
        participantList.removeByParticipantId(participantData.participantId);
        participantList.add(
            ParticipantData.createParticipantData(
                participantData.participant
            )
        );
        participantList.endBatchedUpdates();
        updateTitle(participantList.getObservedCount());
        updateLobbyTitle();
    }

    @Override
    public void onPhotoRetrieved(String participantId, String newValue) {
        // The participant id and new photo value go to the dispatcher, which refreshes the
        // affected row's avatar.
        AdapterPayloadDispatcher.notifyPhoto(recyclerView, participantAdapter, participantId, newValue);
    }

    @Override
    public void onParticipantReconnected(
        @NonNull ParticipantData participantData
    ) {
        // Same connected-only add as onParticipantConnected, but the waiting bar is not refreshed.
        if (
            participantData.participant.getStatus() ==
            ConferenceParticipantStatus.connected
        ) {
            participantList.add(participantData);
            updateTitle(participantList.getObservedCount());
        }
    }

    @Override
    public void onInviteeAdded(InvitedParticipantData data) {
        Logger.debug(
            Logger.LoggerModule.TELEPHONY,
            this,
            "onInviteeAdded",
            data.toString()
        );
        participantList.add(data);
        // The sorted list decides where the new row lands, so its index is looked up after adding.
        // The list scrolls there unless the row is first (0) or missing (-1).
        final int index = participantList.indexOf(data);
        if (index > 0) {
            recyclerView.smoothScrollToPosition(index);
        }
        setDividerVisible(true);
    }

    /**
     * adds the new participants and removes the dropped ones of this conversation
     */
    public void onParticipantsUpdated(
        TelephonyConversationParticipantVector extraParticipants,
        TelephonyConversationParticipantVector delParticipants,
        String conversationId
    ) {
        // Updates for other conversations are dropped; TextUtils.equals also treats two null ids
        // as equal.
        final String id = getArguments().getString(ARG_CONVERSATION_ID);
        if (!TextUtils.equals(conversationId, id)) {
            return;
        }

        // The batch runs only when at least one vector has entries, while the title and lobby
        // count row are refreshed in every case.
        if (hasParticipants(extraParticipants) || hasParticipants(delParticipants)) {
            participantList.beginBatchedUpdates();

            // Added participants pass the same status, lobby and parent filter as the initial
            // build; a null vector adds nothing.
            participantList.addAll(collectParticipants(extraParticipants));

            if (delParticipants != null) {
                for (int i = 0; i < delParticipants.size(); i++) {
                    TelephonyConversationParticipant p = delParticipants.get(i);
                    String participantId = p.getParticipantId();
                    // Removals match by participant id rather than by object, so rows built from
                    // other instances of the same participant are found.
                    participantList.removeByParticipantId(participantId);
                }
            }

            participantList.endBatchedUpdates();
        }

        updateTitle(participantList.getObservedCount());
        updateLobbyTitle();
    }

    @Override
    public void onLobbyParticipantChanged(ParticipantData participantData) {
        // Refreshes only the waiting bar text and visibility.
        updateWaitingLobby();
    }

    @Override
    public void onInviteeConnected(InvitedParticipantData data) {
        Logger.debug(
            Logger.LoggerModule.TELEPHONY,
            this,
            "onInviteeConnected",
            data.toString()
        );
        // The invite row is dropped once the invitee connects; setDividerVisible(false) then
        // removes the divider only if it is now the last row.
        participantList.remove(data);
        setDividerVisible(false);
    }
}
