/*
 * Shows the call history list in a RecyclerView and keeps it current. onCreate fetches the history
 * and photo managers, onViewCreated builds the adapter and selection helper, and onStart registers
 * for recents changes that onStop removes. Each change runs reloadRecents, which asks the subclass
 * for its entries through getRecentCalls, pushes them into the adapter and hides the list when it
 * is empty. Presence and photo callbacks are forwarded to the adapter as targeted row updates. A
 * row click calls markAllRead and opens the detail screen, and an action mode deletes the selected
 * entries in one batch.
 */
package app.recent;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import app.callhistory.CallHistoryFilter.CallLogEntry;
import app.callhistory.HistoryCleaner;
import app.callhistory.RecentsListener;
import app.callhistory.RecentsManager;
import app.compat.LocaleUtils;
import app.compat.ViewUtils;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import app.notification.NotificationHelper;
import app.presence2.ContactPresenceListener;
import app.startup.DynamicUIUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.global.LongVector;
import com.cisco.jabber.recents.RecentDetailActivity;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.choice.SelectionModeHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecentFragment extends BaseFragment implements SelectableAdapter.SelectionListener<CallLogEntry>,
                                                                         ContactPresenceListener,
                                                                         RecentsListener,
                                                                         ContactPhotoListener {

    /**
     * This fragment is passed as the third argument and implements ContactPresenceListener.
     * reloadRecents schedules a watch refresh after each data change, and onStop calls
     * stopWatchAll.
     */
    private final PresenceWatcher contactController = new PresenceWatcher("BaseRecentFragment", true, this);
    public HistoryCleaner callLogDeleter;
    public RecentsManager recentsManager;
    public ContactPhotoManager contactDelegate;
    /**
     * The view, adapter and selection helper stay null until onViewCreated, so the callbacks that
     * use them depend on the view already existing.
     */
    RecyclerView recyclerView;

    RecentAdapter adapter;
    SelectionModeHelper selectionHelper;

    /**
     * Returns null for a null entry, so callers can pass a selection that may be absent. Only the
     * entry's eventId goes into the bundle, although one entry can group several event ids.
     */
    public static Bundle createDetailArguments(final CallLogEntry logEntry) {
        if (logEntry == null) {
            return null;
        }
        final Bundle arguments = new Bundle();
        arguments.putInt("KEY_I_MENU", 13);
        arguments.putLong("eventId", logEntry.eventId);
        return arguments;
    }

    /**
     * One selected row can stand for several events, so every id in each entry's eventIds is
     * flattened into a single vector for one purge call. For example, two selected entries with
     * three ids and one id give a vector of four ids.
     */
    private void deleteSelectedCalls() {
        List<CallLogEntry> selectedItems = adapter.getSelectedItems();
        LongVector eventVector = new LongVector();
        for (int i = 0; i < selectedItems.size(); i++) {
            CallLogEntry entry = selectedItems.get(i);
            for (int j = 0; j < entry.eventIds.size(); j++) {
                eventVector.add(entry.eventIds.get(j).intValue());
            }
        }
        callLogDeleter.purgeEvents(eventVector);
    }

    /**
     * Runs before a detail is opened, so the read state and the posted notification are cleared
     * together.
     */
    private void dismissNotification() {
        recentsManager.markAllRead();
        NotificationHelper.cancelNotification(1001);
    }

    private void openDetail(CallLogEntry logEntry) {
        navigate(createDetailArguments(logEntry), RecentDetailFragment.class, RecentDetailActivity.class);
    }

    /**
     * The adapter's own diff dispatch is followed by notifyDataSetChanged, which forces a full
     * rebind. The list view is hidden when the subclass returns no entries.
     */
    private void reloadRecents() {
        ArrayList<CallLogEntry> recents = getRecentCalls();
        adapter.updateRecents(recents);
        contactController.scheduleWatchRefresh();
        adapter.notifyDataSetChanged();
        ViewUtils.setVisibleOrGone(recyclerView, !recents.isEmpty());
    }

    @Override
    public void onRecentsChanged() {
        reloadRecents();
    }

    @Override
    public void onSelectionCountChanged(ActionMode mode, int selectionCount) {

    }

    @Override
    public void onSingleSelectionCleared() {
        openDetail(null);
    }

    /**
     * A null contact is ignored. Otherwise only the rows matching the contact's URI are notified,
     * rather than rebinding the whole list.
     */
    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact == null) {
            return;
        }
        AdapterPayloadDispatcher.notifyPresence(recyclerView, adapter, contact.getUri());
    }

    /**
     * Attaching a child fragment clears the adapter's single selection.
     */
    @Override
    public void onChildAttached(Fragment childFragment) {
        super.onChildAttached(childFragment);
        adapter.setSingleSelectedItem(null);
    }

    @Override
    public void onPhotoRetrieved(String originalDestination, String phoneNumber) {
        AdapterPayloadDispatcher.notifyPhoto(recyclerView, adapter, originalDestination, phoneNumber);
    }

    protected abstract ArrayList<CallLogEntry> getRecentCalls();

    /**
     * Only the delete item is acted on, and any other menu id returns false at once.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == R.id.delete_selected_recent) {
            deleteSelectedCalls();
        } else {
            return false;
        }
        return false;
    }

    /**
     * The managers must be set here before onViewCreated and onStart use them. requestAndReload is
     * called once for each fragment creation.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recentsManager = JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager();
        recentsManager.requestAndReload();
        callLogDeleter = JcfServiceManager.getInstance().getHistoryServiceManager().getHistoryCleaner();
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
    }

    /**
     * Hands the delete item to the selection helper and locks the parent when it is a
     * BaseFragment. onDestroyActionMode calls onRelease on that same parent, so the two calls pair
     * up.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.delete_calllog_menu, menu);
        MenuItem _menuItem = menu.findItem(R.id.delete_selected_recent);
        selectionHelper.addMenuItem(_menuItem);
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).onLock();
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).onRelease();
        }
    }

    /**
     * Matches the addPhotoListener call in onViewCreated, so each created view registers exactly
     * once and unregisters when its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contactDelegate.removePhotoListener(this);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * On tablets with a left-to-right layout, the detail pane is shown again for the current
     * single selection. When nothing is selected, createDetailArguments yields null arguments.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DynamicUIUtil.isTablet(requireContext()) && !LocaleUtils.isRtl(requireContext())) {
            navigate(createDetailArguments(adapter.getSingleSelectedItem()), RecentDetailFragment.class, RecentDetailActivity.class);
        }
    }

    /**
     * The listener is added before the reload, so a change that arrives after the reload still
     * triggers another reloadRecents.
     */
    @Override
    public void onStart() {
        super.onStart();
        recentsManager.addListener(this);
        reloadRecents();
    }

    @Override
    public void onStop() {
        super.onStop();
        recentsManager.removeListener(this);
        contactController.stopWatchAll();
    }

    /**
     * The RecyclerView is handed to the presence watcher before the adapter exists. The fragment
     * then becomes the adapter's selection listener, which receives row clicks and selection
     * callbacks.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) ViewUtils.requireViewByIdOrThrow(view, R.id.recent_list);
        contactController.setRecyclerView(recyclerView);
        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        selectionHelper = new SelectionModeHelper();
        adapter.setSelectionHelper(selectionHelper);
        adapter.setSelectionListener(this);

        contactDelegate.addPhotoListener(this);
    }

    @Override
    public void onItemClicked(View view, CallLogEntry logEntry) {
        dismissNotification();
        openDetail(logEntry);
    }

    /**
     * Sends the "contactName" payload across all rows, so RecentAdapter rebinds only the caller
     * names and keeps the rest of each row.
     */
    public void refreshContactNames() {
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "contactName");
    }
}
