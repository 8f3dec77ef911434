/*
 * Lists the user's persistent chat room bookmarks in a selectable RecyclerView and opens, joins or
 * leaves rooms from it. joinRoom opens an active conversation directly; otherwise it needs a
 * bookmark and asks for a password if the room requires one. handleArguments decides, once the
 * view is created, which room is checked or opened. A mention bar reflects the manager's message
 * and unread counts and leads to MentionFragment or MyMentionActivity, and the floating button
 * opens the all-rooms screen. EventBus events, received between onStart and onStop, refresh the
 * list, reorder rows and open rooms by URI.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.fte.AllRoomFteOverlay;
import com.cisco.jabber.fte.AnchoredFteOverlay;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.htmlchat.HtmlMessagesFragment;
import com.cisco.jabber.im.pchat.ui.MyMentionActivity;
import com.cisco.jabber.im.pchat.ui.PChatAllRoomsActivity;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ResourceUtils;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.choice.SelectionModeHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.compat.ActivityFinder;
import app.compat.ViewUtils;
import app.startup.DialogUtils;
import app.startup.DynamicUIUtil;
import app.chatroom.ChatBookmarkItem;
import app.chatroom.PersistentChatManager;
import app.chatroom.RoomUriEvent;
import app.chatroom.BookmarksChangedEvent;
import app.chatroom.ChatJid;
import app.chatroom.ContactJid;
import app.chatroom.MessagesChangedEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PChatListFragment extends BaseFragment implements SelectableAdapter.SelectionListener<ChatBookmarkItem> {
    /**
     * Set in onCreate because onStart and onStop already use it.
     */
    private InstantMessageManager imService;
    private EmptyRecycleView roomList;
    private FloatingActionButton fab;
    /**
     * Created in onViewCreated; event handlers, onStart and onSaveInstanceState all rely on it.
     */
    private ChatListAdapter listAdapter;
    /**
     * Created at most once by ensureChatHelper; if creation returns null the field stays null and
     * a later call tries again.
     */
    private AnchoredFteOverlay chatHelper;
    private View mentionBar;
    private TextView mentionText;
    private ImageView mentionIcon;
    /**
     * Carries the delayed join retry on the looper of the thread that constructs the fragment;
     * onDestroyView clears it.
     */
    private final Handler handler = new Handler();

    /**
     * In dual-pane layouts, handleArguments is then re-run without saved state. Because arguments
     * are cleared after first use, this re-checks the active conversation's room or opens the
     * default screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookmarksChangedEvent event) {
        listAdapter.setItems(PersistentChatManager.getInstance().getBookmarks());
        if (DynamicUIUtil.isDualPane(requireActivity())) {
            handleArguments(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatJid chatJid) {
        listAdapter.notifyItemChangedByJid(chatJid.getJid());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessagesChangedEvent event) {
        updateMentionBar();
    }

    /**
     * canScrollVertically(-1) is false only at the top, so atTop records whether the list was at
     * the top before the row moved. If it was, the list is scrolled back to position 0 so a row
     * moved to the top stays visible; otherwise the user's scroll position is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ContactJid contactJid) {
        final boolean atTop = ! roomList.canScrollVertically(-1);
        listAdapter.moveItemToSortedPosition(contactJid.getJid());
        if (atTop) {
            ViewUtils.scrollToAdapterPosition(roomList, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomUriEvent event) {
        if (!TextUtils.isEmpty(event.uri)) {
            openRoom(event.uri);
        }
    }

    /**
     * A URI with no matching bookmark leaves the current check unchanged.
     */
    private void syncSingleChoice(String uri) {
        ChatBookmarkItem bookmark = PersistentChatManager.getInstance().findBookmarkByUri(uri);
        Logger.debug(Logger.LoggerModule.IM, PChatListFragment.class, "syncSingleChoice", bookmark != null ? bookmark.toString() : " bookmark is null");
        if (bookmark != null) {
            listAdapter.setCheckedItem(bookmark);
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it; its action button opens notification
     * settings.
     */
    private void showMuteAlert() {
        DialogUtils.showDismissableMessage(requireActivity(),
                getString(R.string.pchat_global_mute_alert_title),
                getString(R.string.pchat_global_mute_warning_msg),
                R.string.ignore_battery_optimization_change_setting,
                this::openNotificationSettings).setCanceledOnTouchOutside(false);
    }

    private void showRoomDialog(String uri) {
        PChatPasswordDialog.showDialog(getParentFragmentManager(), uri);
        DynamicUIUtil.isDualPane(requireActivity());
    }

    @Override
    public void onSelectionCountChanged(ActionMode actionMode, int count) {
    }

    @Override
    public void onSingleSelectionCleared() {
        navigate(null, HtmlMessagesFragment.class, ChatActivity.class);
    }

    /**
     * Acts only when persistent chat on mobile is enabled. If the user is not signed in yet, the
     * join is retried once after 1000 ms through joinRoomDelayed, which does not check sign-in
     * again.
     */
    @Override
    public void handleIntent(Intent intent) {
        final String uri = intent.getStringExtra("TO_CHAT_URI");
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatMobileEnabled()) {
            Logger.debug(Logger.LoggerModule.IM, PChatListFragment.class, "handleIntent",
                    "join persistent chat room");
            if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
                joinRoom(uri);
            } else {
                // Not ready yet; retry shortly
                handler.postDelayed(() -> joinRoomDelayed(uri), 1000);
            }
        }
    }

    /**
     * Clears the checked row whenever a child fragment attaches.
     */
    @Override
    public void onChildAttached(Fragment fragment) {
        super.onChildAttached(fragment);
        listAdapter.setCheckedItem(null);
    }

    /**
     * Every action item click leads to the leave confirmation for the selected bookmarks.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        confirmLeaveRooms(listAdapter.getSelectedItems());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imService = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
    }

    /**
     * Hides the mention bar and floating button while selection mode lasts; onDestroyActionMode
     * restores both.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mentionBar.setVisibility(View.GONE);
        requireActivity().getMenuInflater().inflate(R.menu.imp_chat_list_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.imp_chat_list_delete);
        listAdapter.getSelectionModeHelper().addMenuItem(menuItem);
        fab.hide();
        return true;
    }

    /**
     * Floating button visibility follows the persistent-chat-on-mobile setting; EmptyRecycleView
     * shows emptyView while the list has no rows.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pchat_list, container, false);
        roomList = (EmptyRecycleView) ViewUtils.findView(v, R.id.list);
        mentionBar = ViewUtils.findView(v, R.id.mention_me);
        mentionText = (TextView) ViewUtils.findView(v, R.id.mention_me_text);
        mentionIcon = (ImageView) ViewUtils.findView(v, R.id.mention_me_icon);
        mentionBar.setOnClickListener(this::openMentions);
        View emptyView = v.findViewById(R.id.empty_view);
        roomList.setEmptyView(emptyView);
        fab = (FloatingActionButton) ViewUtils.findView(v, R.id.fab_browser_pchat);
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatMobileEnabled()) {
            fab.show();
        } else {
            fab.hide();
        }
        fab.setOnClickListener(view -> openAllRooms(v, view));
        return v;
    }

    /**
     * updateMentionBar brings the bar back only when there are messages.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        updateMentionBar();
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatMobileEnabled()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Drops a pending delayed join so it cannot run after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.imp_chat_list_mark_as_read).setVisible(false);
        return true;
    }

    /**
     * Dual-pane layouts show the overlay and check the mute alert on resume; single-pane layouts
     * do so in onUserVisibilityChanged.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (DynamicUIUtil.isDualPane(requireActivity())) {
            ensureChatHelper();
            checkBatteryOptimization();
        }
    }

    /**
     * Saves the checked room's URI; handleArguments reads it first when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listAdapter.getCheckedItem() != null) {
            outState.putString("TO_CHAT_URI", listAdapter.getCheckedItem().getUri());
        }
    }

    /**
     * Events are missed while stopped, so the mention bar and bookmark list are refreshed here to
     * catch up.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        imService.setVisible(true);
        updateMentionBar();
        listAdapter.setItems(PersistentChatManager.getInstance().getBookmarks());
    }

    @Override
    public void onStop() {
        super.onStop();
        imService.setVisible(false);
        EventBus.getDefault().unregister(this);
    }

    /**
     * The adapter needs the list view from onCreateView, and handleArguments needs the adapter, so
     * this order matters.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listAdapter = new ChatListAdapter();
        listAdapter.setSelectionModeHelper(new SelectionModeHelper());
        listAdapter.setSelectionListener(this);

        roomList.setAdapter(listAdapter);
        handleArguments(savedInstanceState);
    }

    private void openRoom(String uri) {
        navigate(buildRoomArgs(uri), HtmlMessagesFragment.class, ChatActivity.class);
    }

    /**
     * Precedence: a URI in saved state is only checked. A URI in the arguments is checked and
     * opened, then the arguments are cleared so later calls do not reopen it. Otherwise the active
     * conversation's room is checked, and with none the default screen opens.
     */
    private void handleArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("TO_CHAT_URI")) {
            syncSingleChoice(savedInstanceState.getString("TO_CHAT_URI"));
        } else {
            if (this.getArguments() != null && this.getArguments().containsKey("TO_CHAT_URI")) {
                syncSingleChoice(this.getArguments().getString("TO_CHAT_URI"));
                openRoom(this.getArguments().getString("TO_CHAT_URI"));
                this.getArguments().clear();
            } else {
                IMConversation currentConversation = imService.getActiveConversation();
                if (currentConversation != null) {
                    syncSingleChoice(currentConversation.getUri());
                } else {
                    openDefaultScreen();
                }
            }
        }
    }

    private void ensureChatHelper() {
        if (chatHelper != null) {
            return;
        }

        this.chatHelper = AllRoomFteOverlay.create(getActivity());

        if (this.chatHelper != null) {
            this.chatHelper.showInActivity();
        }
    }

    /**
     * The alert is shown at most once while its flag stays set: it needs the flag unset, group
     * chat not globally unmuted and chat notifications off.
     */
    private void checkBatteryOptimization() {
        IMConfigDelegate config = JcfServiceManager.getInstance().getConfigManager().getImDelegate();

        if (!config.isGlobalMutedAlert() && !imService.isPChatGlobalUnmuted() &&
                !imService.isChatNotificationEnabled()) {
            showMuteAlert();
            config.setGlobalMutedAlert(true);
        }
    }

    /**
     * Returns null for a null or empty URI, so openRoom then navigates with no arguments.
     */
    private Bundle buildRoomArgs(String uri) {
        if (TextUtils.isEmpty(uri))
            return null;

        Bundle args = new Bundle();
        args.putString("TO_CHAT_URI", uri);
        args.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
        return args;
    }

    /**
     * With persistent chat on mobile enabled and no active conversation, a bookmark must exist.
     * Password-protected rooms go to the password dialog; other rooms are checked in dual-pane
     * layouts and opened through the manager with false as the last argument. With the setting off
     * and no active conversation, nothing happens.
     */
    private void joinRoom(String uri) {

        Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, PChatListFragment.class, "joinPChat",
                "join persistent chat room with uri: " + uri);
        if (imService.findActiveConversation(uri) != null) {
            openRoom(uri);
        } else if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPersistentChatMobileEnabled()) {
            ChatBookmarkItem bookmark = PersistentChatManager.getInstance().findBookmarkByUri(uri);
            if (bookmark == null) {
                Logger.debug(Logger.LoggerModule.IM, PChatListFragment.class, "joinPChat",
                        "bookmark is null, with bookmark uri:" + uri);
                return;
            }
            if (bookmark.isPasswordProtected()) {
                showRoomDialog(uri);
            } else {
                if(DynamicUIUtil.isDualPane(requireActivity())) {
                    listAdapter.setCheckedItem(bookmark);
                }
                Bundle args = buildRoomArgs(uri);
                com.cisco.jabber.service.im.GroupChatLauncher request = new com.cisco.jabber.service.im.GroupChatLauncher(requireActivity(), null, args);
                PersistentChatManager.getInstance().openChat(request, uri, false);
            }
        }
    }

    /**
     * isAdded guards against the fragment having been detached during the 1000 ms delay.
     */
    private void joinRoomDelayed(String uri) {
        if (isAdded()) {
            Logger.debug(Logger.LoggerModule.IM, PChatListFragment.class, "handleIntent",
                    "join persistent chat room with a delay");
            joinRoom(uri);
        }
    }

    @Override
    public void onItemClicked(View view, ChatBookmarkItem item) {
        joinRoom(item.getUri());
    }

    /**
     * Dual-pane layouts swap this list for MentionFragment and reset the detail pane with
     * openDefaultScreen; single-pane layouts start MyMentionActivity.
     */
    private void openMentions(View v) {
        Intent intent = null;
        if (DynamicUIUtil.isDualPane(requireActivity())) {
            Fragment mentionFragment = new MentionFragment();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mentionFragment)
                    .commitAllowingStateLoss();
            openDefaultScreen();
        } else {
            intent = new Intent(getActivity(), MyMentionActivity.class);
            requireActivity().startActivity(intent);
        }
    }

    /**
     * Static, so the activity is found from the root view v.
     */
    private static void openAllRooms(View v, View view) {
        Intent intent = new Intent(v.getContext(), PChatAllRoomsActivity.class);
        ActivityFinder.findActivity(v).startActivity(intent);
    }

    private void openNotificationSettings(DialogInterface dialog, int which) {
        SettingsActivity.start(getActivity(), SettingId.notification_settings);
    }

    /**
     * Bookmarks are removed only when ChatUtils.checkNotConnectedAndToast returns false.
     */
    private void leaveRooms(List items, DialogInterface dialog, int which) {
        if (!ChatUtils.checkNotConnectedAndToast(getActivity())) {
            PersistentChatManager.getInstance().removeBookmarks(items);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The positive button leaves the given rooms; the negative one only dismisses the dialog.
     */
    private void confirmLeaveRooms(final List<ChatBookmarkItem> items) {
        DialogUtils.showTwoButtonDialog(requireActivity(),
                getString(R.string.leave_room_text),
                getString(R.string.pchat_remove_myroom_dialog_msg),
                R.string.recording_remove,
                (dialog, which) -> leaveRooms(items, dialog, which),
                (dialog, which) -> dismissDialog(dialog, which));
    }

    /**
     * Hidden when the manager has no messages. Otherwise the bar shows the plain mention text in
     * black when nothing is unread, or the new-mention text in red when something is, with the
     * icon tinted to match.
     */
    public void updateMentionBar() {
        if (PersistentChatManager.getInstance().getMessageCount() == 0) {
            mentionBar.setVisibility(View.GONE);
        } else {
            mentionBar.setVisibility(View.VISIBLE);
            if (PersistentChatManager.getInstance().getUnreadCount() == 0) {
                mentionText.setText(getText(R.string.mention_me));
                mentionText.setTextColor(ResourceUtils.getColor(R.color.black));
                mentionIcon.setColorFilter(ResourceUtils.getColor(R.color.black), PorterDuff.Mode.SRC_IN);
            } else {
                mentionText.setText(getText(R.string.new_mention));
                mentionText.setTextColor(ResourceUtils.getColor(R.color.badge_red_color));
                mentionIcon.setColorFilter(ResourceUtils.getColor(R.color.badge_red_color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Single-pane counterpart of onResume, run when the fragment becomes visible to the user.
     */
    @Override
    protected void onUserVisibilityChanged(boolean visible) {
        super.onUserVisibilityChanged(visible);

        if (visible && !DynamicUIUtil.isDualPane(requireActivity())) {
            ensureChatHelper();
            checkBatteryOptimization();
        }
    }
}
