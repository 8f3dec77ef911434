package com.cisco.jabber.im.teams;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.app.notification.UnReadBadgeManager;
import com.cisco.jabber.app.notification.UnReadBadgeListener;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.notification.UnReadBadgeType;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.im.chat.BundleEventListener;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatCreator;
import com.cisco.jabber.im.htmlchat.HtmlMessagesFragment;
import com.cisco.jabber.im.teams.TeamsChatFilterAdapter.ChatFilterItem;
import com.cisco.jabber.im.teams.event.TeamsBookmarkChangeEvent;
import com.cisco.jabber.im.teams.mode.ContactChangeListener;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.im.teams.mode.MentionMessageItem;
import com.cisco.jabber.im.teams.mode.MessageItemBase;
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ResourceUtils;
import com.microsoft.intune.mam.client.widget.MAMPopupWindow;

import conversation.ChatFilterEntry;
import conversation.ContactLists;
import conversation.ConversationUpdateEvent;
import conversation.FlaggedMessagesChanged;
import conversation.MentionsChanged;
import conversation.TextHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;

import app.presence2.ContactPresenceListener;

import app.selection.SingleSelectAdapter;

import telemetry.TelemetryReporter;

import app.conversation.ItemFilter;
import app.conversation.UnreadScroller;

import app.compat.ViewUtils;

/**
 * Fragment used to serve list view of Teams conversation in left panel for phone and tablet
 */

public class TeamsChatListFragment extends BaseFragment
        implements UnReadBadgeListener,
        ContactPhotoListener,
        ContactPresenceListener,
        View.OnClickListener,
        SingleSelectAdapter.SelectionListener<TeamsBookmarkItem>,
        BundleEventListener,
        TeamsChatListAdapter.NotificationListener,
        ItemFilter {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TeamsBookmarkChangeEvent event) {
        // Bookmark changes only apply while the chat list adapter is attached. The message adapter
        // shown for mentions and flags ignores them.
        if (recyclerView.getAdapter() instanceof TeamsChatListAdapter) {
            chatListAdapter.onBookmarkChanged(event.getJID(), event.getType());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextHolder textHolder) {
        if (recyclerView.getAdapter() instanceof TeamsChatListAdapter) {
            chatListAdapter.refreshItem(textHolder.getText());
            // The item is refreshed first and then its position is looked up. The list scrolls
            // only when this item is the selected one and is still in the list.
            int position = chatListAdapter.indexOfJid(textHolder.getText());
            TeamsBookmarkItem selectedBookmarkItem = chatListAdapter.getSelectedItem();
            if (selectedBookmarkItem != null && TextUtils.equals(textHolder.getText(), selectedBookmarkItem.getJid()) && position >= 0) {
                ViewUtils.scrollToAdapterPosition(recyclerView, position, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ContactLists lists) {
        // An empty event changes nothing, so no filter pass or screen reset runs.
        if (lists.isEmpty()) {
            return;
        }

        Logger.debug(Logger.LoggerModule.IM, this, "onEvent BookmarkAddAndRemove", "bookmark added or removed event, currentChatForTablet is: " + currentChatUri);
        // On a tablet, if the open chat is in the active list, the detail pane falls back to the
        // default screen and the current chat is cleared.
        if (isTablet() && findChat(lists.active, currentChatUri) != null) {
            currentChatUri = null;
            openDefaultScreen();
        }

        if (recyclerView.getAdapter() instanceof TeamsChatListAdapter) {
            applyFilter(currentFilter);
        }

        if (isTablet()) {
            // On a tablet, an open chat found in the pending list is selected again and scrolled
            // into view.
            TeamsBookmarkItem pendingItem = findChat(lists.pending, currentChatUri);
            if (pendingItem != null) {
                scrollToChat(pendingItem.getJid(), new Bundle());
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MentionsChanged event) {
        if (recyclerView.getAdapter() instanceof TeamsChatListMessageAdapter
                && currentFilter == ChatFilterItem.AT_MENTIONS) {
            messageListAdapter.setMessages(ConversationListManager.getInstance().getMentions());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FlaggedMessagesChanged event) {
        if (recyclerView.getAdapter() instanceof TeamsChatListMessageAdapter
                && currentFilter == ChatFilterItem.FLAGS) {
            messageListAdapter.setMessages(ConversationListManager.getInstance().getFlaggedMessages());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatFilterEntry event) {
        // Filter entries for any other filter are ignored.
        if (event.getType().equals(currentFilter)) {
            if (currentFilter == ChatFilterItem.UNREAD || currentFilter == ChatFilterItem.NOTIFICATION) {
                // If the current filter is unread or notification, we add the bookmark to current list if it's not present
                List<TeamsBookmarkItem> list = new ArrayList<>(chatListAdapter.getItems());
                for (TeamsBookmarkItem item : list) {
                    if (TextUtils.equals(item.getJid(), event.getJID())) {
                        return;
                    }
                }
                TeamsBookmarkItem bookmarkItem = ConversationListManager.getInstance().findConversationByUri(event.getJID());
                // Jids that have no known conversation are dropped silently.
                if (bookmarkItem != null) {
                    list.add(bookmarkItem);
                    chatListAdapter.setItems(list);
                }
            } else {
                applyFilter(currentFilter);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationUpdateEvent event) {
        updateCatchingUpState();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState event) {
        updateCatchingUpState();
    }

    private void updateCatchingUpState() {
        Logger.debug(Logger.LoggerModule.IM, "space list activity", "updateCatchingUpState", "Sync changed isSync=" + imService.isSyncing());
        // The indicator shows only when IM is connected, a sync is running and the feature is
        // enabled. Otherwise it is hidden.
        if (ChatUtils.isImpConnected() && imService.isSyncing() && JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTeamsSyncingState()) {
            catchingUpText.setVisibility(View.VISIBLE);
        } else {
            catchingUpText.setVisibility(View.GONE);
        }
    }

    private void updateFilterAccessibility(ChatFilterItem item) {
        // compute new content description
        ChatFilterItem currentFilter = item == null ? ChatFilterItem.ALL : item;
        String filterDescription = getString(currentFilter.stringResId) + " " + getString(R.string.teams_chat_filter_accessibility);
        filterContainer.setContentDescription(filterDescription);
    }

    private void updateEmptyState(ChatFilterItem item) {
        emptyText.setCompoundDrawablesWithIntrinsicBounds(0, item.emptyDrawableId, 0, 0);
        emptyText.setText(item.emptyStringId);
        // A hint string id of 0 means the filter has no hint, so the hint view is hidden.
        if (item.emptyHintStringId == 0) {
            emptyHintText.setVisibility(View.GONE);
        } else {
            emptyHintText.setText(item.emptyHintStringId);
            if (emptyHintText.getVisibility() != View.VISIBLE) {
                emptyHintText.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNoCurrentChat() {
        return currentChatUri == null;
    }

    /**
     * Returns null for an empty uri. TO_CHAT_URI is written before putAll, so a TO_CHAT_URI in the
     * caller's bundle wins.
     */
    private Bundle createChatBundle(String toChatUri, Bundle bundle) {
        if (TextUtils.isEmpty(toChatUri)) {
            return null;
        }
        Bundle chatBundle = new Bundle();

        chatBundle.putString("TO_CHAT_URI", toChatUri);
        if (bundle != null) {
            chatBundle.putAll(bundle);
        }

        return chatBundle;
    }

    /**
     * Unlike createChatBundle, the extras are copied first. TO_CHAT_URI and CHAT_TYPE are written
     * last and override any values from the caller.
     */
    private Bundle createGroupChatBundle(String toChatUri, Bundle bundle) {
        if (TextUtils.isEmpty(toChatUri)) {
            return null;
        }
        Bundle chatBundle = new Bundle();
        if (bundle != null) {
            chatBundle.putAll(bundle);
        }
        chatBundle.putString("TO_CHAT_URI", toChatUri);
        chatBundle.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());

        return chatBundle;
    }

    private final String savedFilterKey = "saved_current_filter";
    private TextView catchingUpText;
    private EmptyRecycleView recyclerView;
    private LinearLayout filterContainer;
    private ImageView filterIndicator;
    private TextView filterText;
    private TextView emptyText;
    private TextView emptyHintText;
    private TeamsChatListAdapter chatListAdapter;
    private TeamsChatListMessageAdapter messageListAdapter;
    private TeamsChatFilterAdapter filterAdapter;
    private PopupWindow filterPopup = null;
    private ChatFilterItem currentFilter;
    private UnReadBadgeManager conversationService;
    private InstantMessageManager imService;
    private String currentChatUri;
    private ContactPhotoManager contactDelegate;

    private void applyFilter(ChatFilterItem filter) {
        // The adapter is chosen from the currentFilter field, not the parameter. Callers must set
        // currentFilter before calling, or the wrong adapter receives the data.
        switchAdapterForFilter();
        if (filter == ChatFilterItem.ALL) {
            chatListAdapter.setItems(ConversationListManager.getInstance().getConversations());
        } else if (filter == ChatFilterItem.AT_MENTIONS) {
            messageListAdapter.setMessages(ConversationListManager.getInstance().getMentions());
        } else if (filter == ChatFilterItem.FLAGS) {
            messageListAdapter.setMessages(ConversationListManager.getInstance().getFlaggedMessages());
        } else {
            // Every other filter runs through the chat adapter's filter, keyed by the enum
            // constant name.
            chatListAdapter.getFilter().filter(filter.name());
        }
    }

    private void scrollToChat(String toChatUri, Bundle bundle) {
        // Selection and scrolling apply only to the tablet split view.
        if (!isTablet()) {
            return;
        }

        if (TextUtils.isEmpty(toChatUri)) {
            return;
        }

        // Message filters match on both room id and message id, so the bundle must not be null
        // here.
        if (currentFilter == ChatFilterItem.AT_MENTIONS || currentFilter == ChatFilterItem.FLAGS) {
            String messageId = bundle.getString("KEY_SCROLL_TO_MESSAGE_ID");
            for (int index = 0; index < messageListAdapter.getItemCount(); index++) {
                MessageItemBase item = messageListAdapter.getItem(index);
                if (item != null && TextUtils.equals(item.getRoomId(), toChatUri) && TextUtils.equals(item.getId(), messageId)) {
                    messageListAdapter.setSelectedItem(messageListAdapter.getItem(index));
                    recyclerView.scrollToPosition(index);
                    return;
                }
            }
            return;
        } else {
            for (int index = 0; index < chatListAdapter.getItemCount(); index++) {
                if (TextUtils.equals(chatListAdapter.getItem(index).getJid(), toChatUri)) {
                    chatListAdapter.setSelectedItem(chatListAdapter.getItem(index));
                    recyclerView.scrollToPosition(index);
                    return;
                }
            }
        }
    }

    /**
     * The previous jid is also checked, so a conversation whose jid changed is still found by its
     * old id.
     */
    private TeamsBookmarkItem findChat(List<TeamsBookmarkItem> items, String id) {
        for (TeamsBookmarkItem item : items) {
            if (TextUtils.equals(item.getJid(), id) || TextUtils.equals(item.getPreviousJid(), id)) {
                return item;
            }
        }
        return null;
    }

    private void initViews(View parentView, Bundle savedInstanceState) {
        filterContainer = ViewUtils.requireViewByIdOrThrow(parentView, R.id.filter_container_layout);
        filterContainer.setOnClickListener(this);
        filterText = ViewUtils.requireViewByIdOrThrow(parentView, R.id.filter_text_view);
        emptyText = ViewUtils.requireViewByIdOrThrow(parentView, R.id.teams_tv_empty);
        emptyHintText = ViewUtils.requireViewByIdOrThrow(parentView, R.id.teams_empty_hint);
        catchingUpText = ViewUtils.requireViewByIdOrThrow(parentView, R.id.teams_catching_up);

        if (savedInstanceState != null) {
            // The saved filter is restored here. A missing value falls back to ALL below.
            currentFilter = (ChatFilterItem) savedInstanceState.getSerializable(savedFilterKey);
        }
        if (currentFilter == null) {
            filterText.setText(getResources().getString(ChatFilterItem.ALL.stringResId));
            currentFilter = ChatFilterItem.ALL;
        } else {
            filterText.setText(getResources().getString(currentFilter.stringResId));
        }

        filterPopup = new MAMPopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Dismissing the popup, including by an outside touch, turns the arrow back.
        filterPopup.setOnDismissListener(() -> resetFilterArrow());
        filterAdapter = new TeamsChatFilterAdapter((parent, holder, item) -> onFilterItemSelected(parent, holder, item));
        updateFilterAccessibility(currentFilter);
        updateEmptyState(currentFilter);
    }

    private void resetFilterArrow() {
        filterIndicator.setRotation(0);
    }

    private void onFilterItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, ChatFilterItem item) {
        // This popup callback can arrive after the fragment is detached. getResources() would then
        // throw because there is no context.
        if (!isAdded()) {
            Logger.warn(Logger.LoggerModule.IM, "TeamsChatListFragment", "onItemClicked", "fragment is detached");
            return;
        }
        // Set before applyFilter because switchAdapterForFilter reads the field.
        currentFilter = item;
        filterText.setText(getResources().getString(item.stringResId));
        applyFilter(item);
        filterPopup.dismiss();
        updateFilterAccessibility(currentFilter);
        updateEmptyState(currentFilter);
    }

    private void showFilterPopup() {
        // The content view is inflated again on every show, and the adapter is reattached to the
        // new list.
        View containerView = LayoutInflater.from(getContext()).inflate(R.layout.teams_chat_filter_layout, null, false);
        filterPopup.setContentView(containerView);

        RecyclerView filterList = ViewUtils.requireViewByIdOrThrow(containerView, R.id.list);
        filterList.setAdapter(filterAdapter);
        // The popup is as wide as the filter bar it drops down from.
        filterPopup.setWidth(filterContainer.getWidth());
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        ColorDrawable popBackground = new ColorDrawable();
        popBackground.setColor(ResourceUtils.getColor(R.color.white));
        filterPopup.setBackgroundDrawable(popBackground);
        filterAdapter.setSelectedItem(currentFilter);
        filterPopup.showAsDropDown(filterContainer);
        // The arrow stays at 180 until the dismiss listener resets it.
        filterIndicator.setRotation(180);
    }

    private void showNotificationSheet(TeamsBookmarkItem oldBookmarkItem) {
        Bundle args = new Bundle();
        args.putString("KEY_TEAMS_CONVERSATION_ID", oldBookmarkItem.getJid());
        DialogFragment notificationBottomSheet = NotificationBottomSheetDialogFragment.Factory.newInstance(args);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(notificationBottomSheet)
                .commit();
        notificationBottomSheet.show(fragmentManager, null);
    }

    private void switchAdapterForFilter() {
        if (currentFilter == ChatFilterItem.AT_MENTIONS || currentFilter == ChatFilterItem.FLAGS) {
            // The selection on the outgoing adapter is cleared before the swap so it does not stay
            // selected while hidden.
            if (recyclerView.getAdapter() instanceof TeamsChatListAdapter) {
                ((TeamsChatListAdapter) recyclerView.getAdapter()).setSelectedItem(null);
                recyclerView.setAdapter(messageListAdapter);
            }
        } else {
            if (recyclerView.getAdapter() instanceof TeamsChatListMessageAdapter) {
                ((TeamsChatListMessageAdapter) recyclerView.getAdapter()).setSelectedItem(null);
                recyclerView.setAdapter(chatListAdapter);
            }
        }
    }

    private final PresenceWatcher contactListHelper = new PresenceWatcher("TeamsChatListFragment", true, this);

    @Override
    public void handleEvent(@NonNull String toChatUri, @NonNull Bundle bundle) {
        if (isAdded()) {
            navigate(createChatBundle(toChatUri, bundle), HtmlMessagesFragment.class, ChatActivity.class);
            scrollToChat(toChatUri, bundle);
        }
    }

    @Override
    public void navigate(@Nullable Bundle bundle, Class<? extends Fragment> fragmentClass, Class<? extends Activity> activityClass) {
        // The open chat is tracked only on tablets, where the list and the chat are shown
        // together.
        if (bundle != null && isTablet()) {
            currentChatUri = bundle.getString("TO_CHAT_URI");
        }
        super.navigate(bundle, fragmentClass, activityClass);
    }

    @Override
    public void onSelectionCleared() {
        // The default screen opens only when no chat is tracked as open.
        if (isNoCurrentChat()) {
            openDefaultScreen();
            currentChatUri = null;
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        String toChatUri = intent.getStringExtra("TO_CHAT_URI");
        if (TextUtils.isEmpty(toChatUri)) {
            return;
        }
        // A known conversation opens directly. An unknown uri goes to ChatCreator to be created
        // first.
        if (ConversationListManager.getInstance().isConversationPresentByUri(toChatUri)) {
            Bundle bundle = createGroupChatBundle(toChatUri, intent.getExtras());
            navigate(bundle, HtmlMessagesFragment.class, ChatActivity.class);
            scrollToChat(toChatUri, bundle);
        } else {
            chatLauncher.createChat(toChatUri, intent.getExtras());
        }
    }

    @Override
    public void onPrepare() {
        if (recyclerView != null) {
            TelemetryReporter.sendEventWithValue("position_unread_space", "position_unread_space", "1");
            // Scrolls to the next item that this fragment's accept marks as unread.
            UnreadScroller.scrollToNextUnread(recyclerView, this);
        }
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
        ((ContactChangeListener) recyclerView.getAdapter()).onContactUpdated(contact);
    }

    @Override
    public void onPhotoRetrieved(String oldBuddyUri, String newBuddyUri) {
        // An empty old uri means there is nothing to update.
        if (TextUtils.isEmpty(oldBuddyUri)) {
            return;
        }

        ((ContactChangeListener) recyclerView.getAdapter()).onUriChanged(oldBuddyUri);
    }

    @Override
    public void onNotificationClicked(TeamsBookmarkItem notificationBookmark) {
        showNotificationSheet(notificationBookmark);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filter_container_layout) {
            showFilterPopup();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        conversationService = JcfServiceManager.getInstance().getUnReadCounter();
        imService = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        chatLauncher = new ChatCreator(requireActivity(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teams_chat_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(Logger.LoggerModule.IM, "TeamsChatList", "onDestroyView", null);

        // Balances the register in onViewCreated. The handlers touch views that are gone after
        // this.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in initViews when the view is recreated.
        outState.putSerializable(savedFilterKey, currentFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        contactDelegate.addPhotoListener(this);
        conversationService.addListener(this);
        contactListHelper.scheduleWatchRefresh();
        imService.setAway(true);
        chatLauncher.register();
        // Runs on every start, so the list is refilled and the adapter matches the restored
        // filter.
        applyFilter(currentFilter);
        updateCatchingUpState();
    }

    @Override
    public void onStop() {
        super.onStop();
        chatLauncher.unregister();
        contactListHelper.stopWatchAll();
        contactDelegate.removePhotoListener(this);
        conversationService.removeListener(this);
        imService.setAway(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews runs before filterIndicator and recyclerView are assigned, so it must not
        // touch either of them.
        initViews(view, savedInstanceState);

        filterIndicator = ViewUtils.requireViewByIdOrThrow(view, R.id.filter_indicator);
        recyclerView = ViewUtils.requireViewByIdOrThrow(view, R.id.list);
        recyclerView.setEmptyView(ViewUtils.requireViewByIdOrThrow(view, R.id.empty_view));
        chatListAdapter = new TeamsChatListAdapter();
        chatListAdapter.setNotificationListener(this);
        chatListAdapter.setSelectionListener(this);
        messageListAdapter = new TeamsChatListMessageAdapter();
        messageListAdapter.setSelectionListener(chatItemListener);
        // Always starts with the chat adapter. applyFilter in onStart swaps in the message adapter
        // for mentions or flags.
        recyclerView.setAdapter(chatListAdapter);

        contactListHelper.setRecyclerView(recyclerView);

        // Registered last, after the list and both adapters exist, because every subscriber
        // dereferences them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onUnReadBadgeChanged(UnReadBadgeType unReadBadgeType) {
        // The filter list is refreshed only while the popup is showing. The next show rebinds it
        // anyway.
        if (unReadBadgeType == UnReadBadgeType.TEAMS_CHATS && filterPopup != null && filterPopup.isShowing()) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    private ChatCreator chatLauncher;

    private final SingleSelectAdapter.SelectionListener<MessageItemBase> chatItemListener = new SingleSelectAdapter.SelectionListener<MessageItemBase>() {
        @Override
        public void onItemClicked(View view, MessageItemBase mItem) {
            Bundle bundle = new Bundle();
            bundle.putString("TO_CHAT_URI", mItem.getRoomId());
            bundle.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());

            // Lets the opened chat scroll to this message. scrollToChat matches on the same key.
            bundle.putString("KEY_SCROLL_TO_MESSAGE_ID", mItem.getId());

            if (ConversationListManager.getInstance().isConversationPresentByUri(mItem.getRoomId())) {
                navigate(bundle, HtmlMessagesFragment.class, ChatActivity.class);
            } else {
                chatLauncher.createChat(mItem.getRoomId(), bundle);
            }
        }

        @Override
        public void onSelectionCleared() {
            TeamsChatListFragment.this.onSelectionCleared();
        }
    };

    @Override
    public final Boolean accept(@NonNull RecyclerView.Adapter adapter, int index) {
        if (adapter instanceof TeamsChatListAdapter) {
            // Returns the read state. Message items that are not mentions, and any other adapter,
            // report true.
            return ((TeamsChatListAdapter) adapter).getItem(index).isRead();
        } else if (adapter instanceof TeamsChatListMessageAdapter) {
            MessageItemBase mMsgItem = ((TeamsChatListMessageAdapter) adapter).getItem(index);
            if (mMsgItem instanceof MentionMessageItem) {
                return ((MentionMessageItem) mMsgItem).getRead();
            }
        }

        return true;
    }

    @Override
    public void onItemClicked(View view, TeamsBookmarkItem item) {
        Logger.debug(Logger.LoggerModule.IM, "TeamsChatList", "onItemClicked", "id: " + item.getJid());
        if (ConversationListManager.getInstance().isConversationPresent(item)) {
            // Both branches pass a group chat bundle with no extras.
            navigate(createGroupChatBundle(item.getJid(), null), HtmlMessagesFragment.class, ChatActivity.class);
        } else {
            chatLauncher.createChat(item.getJid(), createGroupChatBundle(item.getJid(), null));
        }
    }
}
