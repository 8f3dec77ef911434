/*
 * Shows the details of one recent-calls entry: the remote party's avatar, name and number label,
 * and a list of that party's calls grouped under date headers. onCreate looks up the entry by the
 * "eventId" argument and fills the fields for contact, number, call type and protocol. onResume
 * then redraws the header, rebuilds the call list and starts presence watching, and onPause stops
 * it. The call, chat and SMS actions are offered as tablet buttons or as menu items, and both use
 * the same availability checks. The list is one mixed list of header strings and call rows. The
 * adapter holds this list by reference and draws it.
 */
package app.recent;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.ToolbarFragment;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.callhistory.CallHistoryFilter;
import app.callhistory.RecentsManager;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import app.notification.NotificationHelper;
import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RecentDetailFragment extends ToolbarFragment implements View.OnClickListener, ContactPresenceListener {
    private AvatarLayout avatarLayout;
    private TextView nameText;
    private TextView phoneNumText;
    private TextView basicPhoneText;
    private RecentsManager historyManager;
    /**
     * Calls belonging to the current entry. This stays null until an entry is found, and the
     * filters below treat null as no calls.
     */
    private ArrayList<CommunicationHistoryItem> historyItems;
    private Contact contact;
    private RecyclerView recyclerView;
    private String phoneNumber;
    /**
     * Call type copied from the entry. refreshTimeline compares it with 1000 to choose between the
     * missed list and the answered list.
     */
    private int callTypeFilter;
    /**
     * Created by the adapter when it attaches to the RecyclerView. It is kept here so the adapter
     * can unregister it when it detaches.
     */
    private RecyclerView.AdapterDataObserver dataObserver;
    private boolean isPeerToPeer;
    /**
     * Date header Strings mixed with call display items. The adapter holds this same instance, so
     * it must be cleared and refilled in place, never reassigned.
     */
    private ArrayList<Object> listItems = new ArrayList<>();
    /**
     * Watches presence for the contact and reports changes back through onContactPresenceChanged.
     * Watching starts in onResume and is cleared in onPause.
     */
    private PresenceWatchList tracker = new PresenceWatchList("RecentDetailFragment", this);
    /**
     * Key from the launch arguments. refreshTimeline uses it to look up the entry again each time
     * it runs.
     */
    private long eventId;
    private CallHistoryFilter.CallLogEntry eventEntry;
    /**
     * Placeholder for the action buttons. Only tablets inflate it, from onCreateView.
     */
    private ViewStub actionStub;
    private ImageView chatButton;
    private ImageView phoneButton;
    private ImageView smsButton;

    /**
     * Adds one date section: a header String, then the display rows for every call in the group.
     * The header is the formatted timestamp of the first call, so timeList must not be empty; each
     * list from groupByDate has at least one item.
     */
    private void appendTimeSection(final ArrayList<CommunicationHistoryItem>timeList, @NonNull final ArrayList<Object> items) {
        items.add(DateTimeUtil.formatTimestamp(getActivity(), timeList.get(0).getDatetime(), null));
        items.addAll(JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager().toDisplayItems(getActivity(), timeList));
    }

    /**
     * Keeps only calls of the missed type, in their original order. Returns an empty list when
     * historyItems is null.
     */
    private ArrayList<CommunicationHistoryItem> getMissedCalls(){
        final ArrayList<CommunicationHistoryItem> missedList = new ArrayList<>();
        if (historyItems != null){
            for (CommunicationHistoryItem item : historyItems){
                if (item.getCallType() == CommunicationHistoryCallType.HISTORY_CALLTYPE_MISSED){
                    missedList.add(item);
                }
            }
        }

        return missedList;
    }

    /**
     * Keeps both received and placed calls, so the "answered" view also lists outgoing calls.
     * Missed calls and any other type are left out.
     */
    private ArrayList<CommunicationHistoryItem> getAnsweredCalls(){
        final ArrayList<CommunicationHistoryItem> answeredList = new ArrayList<>();
        if (historyItems != null){
            for (CommunicationHistoryItem item : historyItems){
                if (item.getCallType() == CommunicationHistoryCallType.HISTORY_CALLTYPE_RECEIVED
                        || item.getCallType() == CommunicationHistoryCallType.HISTORY_CALLTYPE_PLACED){
                    answeredList.add(item);
                }
            }
        }

        return answeredList;
    }

    //group time sections to group/category of the day.
    private Map<String, ArrayList<CommunicationHistoryItem>> groupByDate(ArrayList<CommunicationHistoryItem> items){
        // LinkedHashMap keeps date keys in the order they first appear. For example, calls dated
        // Mon, Mon, Tue give {Mon:[c1,c2], Tue:[c3]}, so the sections follow the order of the
        // input list.
        Map<String, ArrayList<CommunicationHistoryItem>> timeMap = new LinkedHashMap<>();
        if (!items.isEmpty()){
            for (CommunicationHistoryItem item : items){
                // Calls whose formatDate strings are equal share one section. The key is only used
                // for grouping; the header text itself comes from appendTimeSection.
                final String key = DateTimeUtil.formatDate(getActivity(), item.getDatetime());
                if (timeMap.isEmpty() || !timeMap.containsKey(key)){
                    ArrayList<CommunicationHistoryItem> timeList = new ArrayList<>();
                    timeList.add(item);
                    timeMap.put(key, timeList);
                } else {
                    timeMap.get(key).add(item);
                }
            }
        }

        return timeMap;
    }

    /**
     * Chat is hidden if there is no contact, the contact has no URI, chat with the contact is
     * restricted or blocked, or IM is disabled or not enabled in config. Any one of these
     * conditions is enough.
     */
    private boolean isChatUnavailable() {
        return contact == null ||
                TextUtils.isEmpty(contact.getUri()) ||
                ContactUtils.isChatRestricted(contact) ||
                ContactUtils.isChatBlocked(contact) ||
                JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImDisabled() ||
                !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
    }

    /**
     * Draws the header area from contact and phoneNumber. It must run after the view fields are
     * bound in onCreateView.
     */
    private void refreshContactUi() {
        if (contact == null) {
            // placeholder avatar
            avatarLayout.setImageResource(R.drawable.ic_avatar_placeholder);
            avatarLayout.updatePresenceVisibility(null, View.INVISIBLE);
            if (TextUtils.isEmpty(phoneNumber)) {
                nameText.setText(getString(R.string.general_unknown_std));
            } else {
                nameText.setText(phoneNumber);
            }
            basicPhoneText.setVisibility(View.GONE);
            phoneNumText.setVisibility(View.GONE);

        } else {
            // These bind methods read contact without a null check, so they are only called from
            // this branch.
            bindAvatar();
            bindName();
            bindPhoneLabel();
            bindAvatarButton();
        }
    }

    /**
     * Runs before each action button starts its call, chat or SMS. It marks all recents as read
     * and cancels notification 1001.
     */
    private void dismissActionLayer(){
        historyManager.markAllRead();
        NotificationHelper.cancelNotification(1001);
    }

    @Override
    public void onClick(View view) {
        // The avatar is the only view that registers this fragment as its click listener, in
        // bindAvatar. Tapping it opens the profile only when the contact has a URI.
        switch (view.getId()){
            case R.id.recent_detail_photo:
                if (contact != null && !TextUtils.isEmpty(contact.getUri())) {
                    ContactUtils.openProfileByUri(getActivity(), contact.getUri());
                }
                break;
            default:

        }

    }

    private void bindAvatar() {
        avatarLayout.setOnClickListener(this);
        // On tablets the photo is hidden and the avatar is not loaded.
        if(isTablet()) {
            avatarLayout.setPhotoVisibility(View.GONE);
        } else {
            if (contact != null) {
                avatarLayout.loadAvatar(this, contact);
                avatarLayout.updateBlockedState(contact);
            }
        }
    }

    private void bindName() {
        // Falls back in this order: display name, then phone number, then the "unknown" string.
        if (TextUtils.isEmpty(contact.getDisplayName())) {
            if (TextUtils.isEmpty(phoneNumber)) {
                nameText.setText(getText(R.string.general_unknown_std));
            } else {
                nameText.setText(phoneNumber);
            }
        } else {
            nameText.setText(contact.getDisplayName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The history manager must be set before loadArguments, which uses it to look up items and
        // the contact.
        initHistoryManager();
        loadArguments(getArguments());
    }

    private void initHistoryManager(){
        historyManager = JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager();
    }

    /**
     * Picks one of four label layouts. P2P calls show a fixed P2P label. An empty number shows
     * "unknown". A number equal to the display name (ignoring case) hides both lines, since the
     * name already shows it. Otherwise the number is shown with a "Type:" prefix if JabberUtils
     * finds a type resource for it (non-zero).
     */
    private void bindPhoneLabel() {
        if (isPeerToPeer) {
            basicPhoneText.setVisibility(View.VISIBLE);
            basicPhoneText.setText(getString(R.string.profile_item_phone_type_p2p));
            phoneNumText.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(phoneNumber)){
            basicPhoneText.setVisibility(View.VISIBLE);
            basicPhoneText.setText(getString(R.string.general_unknown_std));
            phoneNumText.setVisibility(View.GONE);
        } else if (phoneNumber.equalsIgnoreCase(contact.getDisplayName())) {
            basicPhoneText.setVisibility(View.GONE);
            phoneNumText.setVisibility(View.GONE);
        } else {
            int res = JabberUtils.getPhoneTypeStringRes(contact, phoneNumber);
            if (res != 0) {
                basicPhoneText.setVisibility(View.VISIBLE);
                basicPhoneText.setText(String.format("%s:", getString(res)));
                phoneNumText.setText(phoneNumber);
            } else {
                basicPhoneText.setVisibility(View.GONE);
                phoneNumText.setText(phoneNumber);
            }
        }
    }

    private void bindAvatarButton() {
        if (com.cisco.jabber.utils.ContactUtils.isPresenceEnabled() && !TextUtils.isEmpty(contact.getUri())) {
            avatarLayout.updatePresenceVisibility(contact, View.VISIBLE);
        } else {
            avatarLayout.updatePresenceVisibility(contact, View.INVISIBLE);
        }
    }

    /**
     * A ViewStub can be inflated only once. Each onCreateView finds a fresh stub, so calling this
     * once per view creation is fine.
     */
    private void inflateActionButtons(){
        final View view;
        if (actionStub != null) {
            view = actionStub.inflate();
        } else {
            return;
        }

        chatButton = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.start_chat);
        phoneButton = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.start_phone);
        smsButton = (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.start_sms);
        // The visibility rules here match onPrepareOptionsMenu: chat uses isChatUnavailable, phone
        // uses canStartCall, and SMS uses the same four-part condition.
        if (isChatUnavailable()) {
            chatButton.setVisibility(View.GONE);
            chatButton.setEnabled(false);
        }else {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setEnabled(true);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissActionLayer();
                    ChatUtils.startChatByUri(getActivity(), contact.getUri());
                }
            });
        }

        if (!canStartCall()){
            phoneButton.setVisibility(View.GONE);
            phoneButton.setEnabled(false);
        } else {
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setEnabled(true);
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissActionLayer();
                    // P2P calls go to the contact, because the entry may not hold a dialable
                    // number. All other calls dial phoneNumber.
                    if (isPeerToPeer) {
                        com.cisco.jabber.service.telephony.CallLauncher.callContact(contact);
                    } else {
                        com.cisco.jabber.service.telephony.CallLauncher.callNumber(getActivity(), phoneNumber);
                    }
                }
            });
        }

        // SMS is hidden for an empty number, a SIP URI, a device that cannot send SMS, or a P2P
        // call.
        if (TextUtils.isEmpty(phoneNumber) || JabberUtils.isValidSipUri(phoneNumber) || !JabberUtils.canSendSms(getContext()) || isPeerToPeer) {
            smsButton.setVisibility(View.GONE);
            smsButton.setEnabled(false);
        }else {
            smsButton.setVisibility(View.VISIBLE);
            smsButton.setEnabled(true);
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissActionLayer();
                    IntentUtils.sendSms(getContext(), phoneNumber);
                }
            });
        }
    }

    /**
     * A SIP URI can be called only when SIP URI dialling is enabled. P2P calls then defer to the
     * telephony controller for the contact. Other calls need a non-empty number, so for example ""
     * with no P2P returns false.
     */
    private boolean canStartCall() {
        if (JabberUtils.isValidSipUri(phoneNumber) && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled()) {
            return false;
        }

        if (isPeerToPeer) {
            return JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().canCallContact(contact);

        } else if (!TextUtils.isEmpty(phoneNumber)){
            return true;
        }

        return false;
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
        // A null contact from the tracker leaves the avatar as it is.
        if(contact != null) {
            avatarLayout.updatePresenceVisibility(contact, View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_detail, container, false);
        avatarLayout = (AvatarLayout) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_detail_photo);
        nameText = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_detail_name);
        phoneNumText = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_detail_phonenum);
        basicPhoneText = (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_detail_basic_phonenum);
        actionStub = (ViewStub) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_action_layout);
        recyclerView = (RecyclerView) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_detail_list);
        // The adapter wraps listItems itself. Until onResume calls refreshTimeline, the list is
        // empty.
        recyclerView.setAdapter(new RecentDetailAdapter(listItems));
        setupNavButton(view, R.id.back_button);
        // Only tablets show inline action buttons. Contact and number were already loaded in
        // onCreate, so the button rules can be checked here.
        if (isTablet()){
            inflateActionButtons();
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each action repeats a small guard of its own. The result always comes from the
        // superclass, so every item is passed on to it.
        switch (item.getItemId()) {
            case R.id.recent_send_msg:
                if (!TextUtils.isEmpty(phoneNumber) && !JabberUtils.isValidSipUri(phoneNumber)) {
                    IntentUtils.sendSms(getActivity(), phoneNumber);
                }
                break;
            case R.id.recent_start_chat:
                if (contact != null && !TextUtils.isEmpty(contact.getUri())) {
                    ChatUtils.startChatByUri(getActivity(), contact.getUri());
                }
                break;
            case R.id.recent_start_call:
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (isPeerToPeer) {
                        com.cisco.jabber.service.telephony.CallLauncher.callContact(contact);
                    } else {
                        com.cisco.jabber.service.telephony.CallLauncher.callNumber(getActivity(), phoneNumber);
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startWatching in onResume, so presence is watched only while the fragment is
        // resumed.
        tracker.clearWatches();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.recent_detail_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem chatItem = menu.findItem(R.id.recent_start_chat);
        if (isChatUnavailable()) {
            Logger.log(Logger.LoggerModule.RECENT,
                    "recent details",
                    "onPrepareOptionsMenu",
                    "no menu create");
            chatItem.setVisible(false);
            chatItem.setEnabled(false);
        } else {
            chatItem.setVisible(true);
            chatItem.setEnabled(true);
        }

        MenuItem callItem = menu.findItem(R.id.recent_start_call);
        if (!canStartCall()){
            callItem.setVisible(false);
            callItem.setEnabled(false);
        } else {
            callItem.setVisible(true);
            callItem.setEnabled(true);
        }

        MenuItem smsItem = menu.findItem(R.id.recent_send_msg);
        if (TextUtils.isEmpty(phoneNumber) || JabberUtils.isValidSipUri(phoneNumber) || !JabberUtils.canSendSms(getContext()) || isPeerToPeer) {
            smsItem.setVisible(false);
            smsItem.setEnabled(false);
        } else {
            smsItem.setVisible(true);
            smsItem.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the header, then the list, then presence watching for the same contact.
        refreshContactUi();
        refreshTimeline();
        tracker.startWatching(contact);
    }

    public void refreshTimeline() {
        // Looks up the entry again, so the list picks up calls added since loadArguments. If the
        // entry is gone, historyItems keeps its previous value.
        eventEntry = CallHistoryFilter.getInstance().findByEventId(eventId);
        if (eventEntry != null) {
            historyItems = historyManager.findItemsByIds(eventEntry.eventIds);
        }
        // Cleared in place because the adapter holds this exact list.
        listItems.clear();

        final ArrayList<CommunicationHistoryItem> missedList = getMissedCalls();
        final ArrayList<CommunicationHistoryItem> answeredList = getAnsweredCalls();

        // 1000 marks a missed-call entry
        if (callTypeFilter == 1000) {
            if (!missedList.isEmpty()) {
                Logger.log(Logger.LoggerModule.RECENT,
                        "recent details",
                        "initDetailUI",
                        "create missed call UI");
                final Map<String, ArrayList<CommunicationHistoryItem>> timeMap = groupByDate(missedList);
                for (Map.Entry<String, ArrayList<CommunicationHistoryItem>> entry : timeMap.entrySet()) {
                    appendTimeSection(entry.getValue(), listItems);
                }
            }
        } else {
            if (!answeredList.isEmpty()) {
                final Map<String, ArrayList<CommunicationHistoryItem>> timeMap = groupByDate(answeredList);
                for (Map.Entry<String, ArrayList<CommunicationHistoryItem>> entry : timeMap.entrySet()) {
                    appendTimeSection(entry.getValue(), listItems);
                }
            }
        }
        // notifyDataSetChanged also fires dataObserver, which announces the new item count for
        // accessibility.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * With null args, or with no entry for the id, every field keeps its current value. getLong
     * returns 0 if "eventId" is absent. The contact is taken from the first event id, so eventIds
     * must not be empty.
     */
    public void loadArguments(@Nullable Bundle args) {
        if (args == null) {
            return;
        }
        eventId = args.getLong("eventId");
        eventEntry = CallHistoryFilter.getInstance().findByEventId(eventId);
        if (eventEntry != null && eventEntry.eventIds != null) {
            historyItems = historyManager.findItemsByIds(eventEntry.eventIds);
            contact = historyManager.findRemoteContact(eventEntry.eventIds.get(0));
            // When number-to-URI conversion is enabled, the entry's SIP URI form is used as the
            // number. Otherwise the raw dialed number is used.
            if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isConvertNumberToUriEnabled()) {
                phoneNumber = eventEntry.getSipUri2();
            } else {
                phoneNumber = eventEntry.dialedNumber;
            }
            callTypeFilter = eventEntry.callType;
            isPeerToPeer = eventEntry.protocolType ==
                    CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P;
        }
    }

    /**
     * Only updates the fields. The UI shows them the next time refreshContactUi and
     * refreshTimeline run, such as in onResume.
     */
    public void handleNewIntent(Intent intent) {
        loadArguments(intent.getExtras());
        Logger.log(Logger.LoggerModule.RECENT,
                "recent details",
                "setIntent",
                "dialedNumber = %s",
                phoneNumber);
    }

    /**
     * Data for one call row. TimeViewHolder reads label, isMissed, isIncoming and durationMs.
     */
    public static class CallEntry {
        public String label;
        public boolean isMissed;
        public boolean isIncoming;
        public boolean flagged;
        public long durationMs;
        public String subtitle;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, androidx.loader.R.id.title);
        }

        /**
         * Header items are Strings in the list, so the adapter passes their toString().
         */
        public void bind(final String title) {
            this.titleView.setText(title);
        }
    }

    class TimeViewHolder extends RecyclerView.ViewHolder {
        private TextView timeStampView;
        private TextView callTypeView;
        private TextView durationView;

        public TimeViewHolder(View itemView) {
            super(itemView);
            this.timeStampView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.recent_detail_time_stamp);
            this.durationView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.recent_detail_time_duration);
            this.callTypeView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.recent_detail_call_type);
        }

        /**
         * The duration line is reset to visible first, because a recycled holder may still have it
         * hidden from a missed call. Missed calls hide the duration. Outgoing calls with 0 ms show
         * "cancelled". Other calls convert milliseconds to seconds, so 65000 ms is passed as 65.
         */
        public void bind(@Nullable final CallEntry item) {
            if (item == null) {
                return;
            }

            timeStampView.setText(item.label);
            durationView.setVisibility(View.VISIBLE);
            if (item.isMissed) {
                callTypeView.setText(R.string.recent_call_type_missed);
                durationView.setVisibility(View.GONE);
            } else if (item.isIncoming) {
                callTypeView.setText(R.string.recent_call_type_incoming);
                durationView.setText(DateTimeUtil.formatDuration(item.durationMs / 1000));
            } else {
                callTypeView.setText(R.string.recent_call_type_outgoing);
                if (item.durationMs == 0) {
                    durationView.setText(R.string.cancelled);
                } else {
                    durationView.setText(DateTimeUtil.formatDuration(item.durationMs / 1000));
                }
            }
        }

    }
    /**
     * Uses each item's layout resource as its view type, so onCreateViewHolder can inflate
     * viewType directly. CallEntry items become time rows and anything else becomes a date header.
     */
    private class RecentDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<Object> items;

        public RecentDetailAdapter(final ArrayList<Object> detailItems) {
            items = detailItems;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across a rebuild.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof CallEntry) {
                return R.layout.recent_detail_time_item;
            }
            return R.layout.item_recent_header;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The observer is stored in the fragment's field so onDetachedFromRecyclerView can
            // unregister this same instance.
            dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
                }
            };
            registerAdapterDataObserver(dataObserver);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = holder.getItemViewType();
            switch (type){
                case R.layout.item_recent_header:
                    ((HeaderViewHolder) holder).bind(getItem(position).toString());
                    break;
                case R.layout.recent_detail_time_item:
                    ((TimeViewHolder) holder).bind((CallEntry)getItem(position));
                    break;
                default:
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is a layout resource id, as returned by getItemViewType. Any other value is
            // rejected below.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            switch (viewType) {
                case R.layout.item_recent_header:
                    return new HeaderViewHolder(view);
                case R.layout.recent_detail_time_item:
                    return new TimeViewHolder(view);
                default:
                    throw new IllegalArgumentException("unknown viewType = " + viewType);
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (dataObserver != null) {
                unregisterAdapterDataObserver(dataObserver);
            }
        }
    }

}
