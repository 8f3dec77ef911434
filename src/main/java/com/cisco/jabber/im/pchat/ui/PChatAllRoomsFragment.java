/*
 * Lists every persistent chat room held by PersistentChatManager as an indexed list, and keeps the
 * screen in one of three states: loading, empty or list. onCreate asks the manager for rooms when
 * it has none and no fetch is running. Manager events, received between onStart and onStop, make
 * the adapter reread the rooms and switch the view state. The refresh menu item starts a new fetch
 * and shows loading, and the search item opens PChatSearchActivity. Menu items are enabled from
 * network availability, fetch progress and whether the room list is empty.
 */
package com.cisco.jabber.im.pchat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatroom.ChatRoomViewModel;
import app.chatroom.PersistentChatManager;
import app.chatroom.RoomCatalogueRetrievalChangedEvent;
import app.chatroom.PersistentRoomsChangedEvent;
import app.chatroom.FailedRetrieveEvent;
import app.compat.AccessibilityUtils;
import app.compat.ViewUtils;
import app.startup.DialogUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.upgrade.IpChangedEvent;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.widget.indexlist.IndexAdapter;
import com.cisco.jabber.widget.indexlist.IndexItem;
import com.cisco.jabber.widget.indexlist.IndexList;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PChatAllRoomsFragment extends BaseFragment {

    private RecyclerView listView;
    private View emptyView;
    private LinearLayout loadingView;
    /**
     * Created in onViewCreated, which runs before onStart registers the event handlers that use
     * it.
     */
    RoomListAdapter adapter;

    /**
     * Both stay null until onCreateOptionsMenu runs, which is why updateViewState and showLoading
     * check them before use.
     */
    private MenuItem refreshMenuItem;
    private MenuItem searchMenuItem;

    /**
     * The manager's room list changed: rebuild the index from the current rooms and leave the
     * loading state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PersistentRoomsChangedEvent event) {
        adapter.refresh();
        updateViewState();
        Logger.info(Logger.LoggerModule.IM, this, "onPChatRoomInfoChange", "list size is %d", adapter.getItemCount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomCatalogueRetrievalChangedEvent event) {
        // A retrieval event that still reports a fetch in progress, such as one at the start of a
        // fetch, is ignored, so the loading view stays up until retrieval ends.
        if (!PersistentChatManager.getInstance().isRoomCatalogueRetrieving()) {
            adapter.refresh();
            updateViewState();
            Logger.info(Logger.LoggerModule.IM, this, "RoomCatalogueRetrievalInProgressEvent", "list retrieved, list size is %d", adapter.getItemCount());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FailedRetrieveEvent event) {
        // Even after a failure, the adapter refreshes from whatever rooms the manager holds, so
        // the screen leaves the loading state before the dialog appears.
        adapter.refresh();
        updateViewState();
        showLoadFailedDialog();
        Logger.info(Logger.LoggerModule.IM, this, "FailedToRetrievePersistentChatRoomsEvent", "list size is %d", adapter.getItemCount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangedEvent event) {
        // Only network availability is checked here. Search is left as it is, and the item is
        // skipped if the menu does not exist yet.
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(NetworkUtils.isNetworkConnectionAvailable());
        }
    }

    private void bindViews(View root) {
        listView = ViewUtils.requireViewByIdOrThrow(root, R.id.filter_list_view);
        emptyView = ViewUtils.requireViewByIdOrThrow(root, R.id.empty_view);
        loadingView = ViewUtils.requireViewByIdOrThrow(root, R.id.pchat_loading);
    }

    /**
     * OK-only dialog whose button just dismisses it.
     */
    private void showLoadFailedDialog() {
        DialogUtils.showOkDialog(getActivity(),
                getString(R.string.pchat_load_failed_title),
                getString(R.string.pchat_load_failed_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Leaves loading and shows exactly one of the empty view or the list. Refresh is re-enabled
     * and search is enabled only when rooms exist. Menu updates are skipped before the menu
     * exists, because onCreateOptionsMenu sets the same items from current manager state.
     */
    private void updateViewState() {
        if (searchMenuItem != null && refreshMenuItem != null) {
            searchMenuItem.setEnabled(!adapter.isRoomListEmpty());
            refreshMenuItem.setEnabled(true);
        }
        loadingView.setVisibility(View.GONE);
        if (adapter.isRoomListEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of updateViewState: it hides both content views and disables refresh and search,
     * so neither can be used while a fetch runs.
     */
    private void showLoading() {
        if (searchMenuItem != null && refreshMenuItem != null) {
            searchMenuItem.setEnabled(false);
            refreshMenuItem.setEnabled(false);
        }
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetches only when nothing is held and no fetch is running, so reopening the screen
        // reuses the manager's rooms instead of fetching again.
        if (PersistentChatManager.getInstance().getRooms().isEmpty() && !PersistentChatManager.getInstance().isRoomCatalogueRetrieving()) {
            Logger.info(Logger.LoggerModule.IM, this, "onCreate", "fetch rooms since room list is empty and fetch is not in progress");
            PersistentChatManager.getInstance().requestRooms();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pchat_all_room_menu, menu);
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        searchMenuItem = menu.findItem(R.id.menu_search);
        // Example: with a network and a fetch running, refresh and search both start disabled.
        // With a network, no fetch and no rooms, only search is disabled.
        boolean isFetchInProgress = PersistentChatManager.getInstance().isRoomCatalogueRetrieving();
        boolean isRoomListEmpty = PersistentChatManager.getInstance().getRooms().isEmpty();
        refreshMenuItem.setEnabled(NetworkUtils.isNetworkConnectionAvailable() && !isFetchInProgress);
        searchMenuItem.setEnabled(!isRoomListEmpty && !isFetchInProgress);
        Logger.info(Logger.LoggerModule.IM, this, "onCreateOptionsMenu", "update menu status isFetchInProgress: " + isFetchInProgress + ", isRoomListEmpty:" + isRoomListEmpty);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pchat_all_rooms, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                Logger.info(Logger.LoggerModule.IM, this, "onOptionsItemSelected", "fetch all room by click refresh button");
                // Loading is shown before the request, so the screen is already in that state when
                // the manager's completion or failure event arrives.
                showLoading();
                PersistentChatManager.getInstance().requestRooms();
                return true;
            }
            case R.id.menu_search:
                Activity activity = requireActivity();
                final Intent intent = new Intent(getActivity(), PChatSearchActivity.class);
                activity.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the handlers, which touch views and the
        // adapter, run only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RoomListAdapter();
        listView.setAdapter(adapter);
        // The adapter has just read the manager's rooms. If a fetch is running, the loading view
        // stays up until a retrieval-finished, rooms-changed or failure event refreshes it.
        boolean isFetchInProgress = PersistentChatManager.getInstance().isRoomCatalogueRetrieving();
        Logger.info(Logger.LoggerModule.IM, this, "onViewCreated", "show loading or list, isFetchInProgress: " + isFetchInProgress);
        if (isFetchInProgress) {
            showLoading();
        } else {
            updateViewState();
        }
    }

    /**
     * Indexed adapter over the manager's rooms, keyed by room name. It keeps the room list it
     * built from so that isRoomListEmpty matches what is shown. Changes appear only when refresh
     * is called.
     */
    private static class RoomListAdapter extends IndexAdapter<ChatRoomViewModel, RoomViewHolder> {
        private RecyclerView.AdapterDataObserver dataObserver;
        private List<ChatRoomViewModel> rooms;

        RoomListAdapter() {
            rooms = PersistentChatManager.getInstance().getRooms();
            setItems(buildIndex(rooms), null);
        }

        private List<IndexItem<ChatRoomViewModel>> buildIndex(List<ChatRoomViewModel> rooms) {
            IndexList<ChatRoomViewModel> index = new IndexList<>();
            for (ChatRoomViewModel room : rooms) {
                index.addItem(room, room.getName());
            }
            return index;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Announces the item count for accessibility after each full data change. The observer
            // is kept in a field so onDetachedFromRecyclerView can remove it.
            registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
                }
            });
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (dataObserver != null) {
                unregisterAdapterDataObserver(dataObserver);
            }
        }

        /**
         * Checks the room list from the last build or refresh, not getItemCount.
         */
        public boolean isRoomListEmpty() {
            return rooms.isEmpty();
        }

        @Override
        public RoomViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = ViewUtils.inflateLayout(R.layout.item_pchat_info, parent, false);
            return new RoomViewHolder(view);
        }

        /**
         * Rereads the manager's rooms and rebuilds the whole index. Each event handler calls this
         * before updateViewState.
         */
        void refresh() {
            rooms = PersistentChatManager.getInstance().getRooms();
            setItems(buildIndex(rooms), null);
        }
    }
}
