/*
 * Shows the user's presence options in a single-select list and lets them pick one or type a new
 * custom status. loadOptions rebuilds the list from the PresenceService and keeps options in step
 * with the adapter's items, so optionOf can map a tapped item back to its option. Service
 * callbacks only post loadOptions to the main handler. The observer is added in onViewCreated and
 * removed in onDestroyView, where pending posts are also dropped. Picking an item or setting a
 * custom status changes the current option and finishes the activity.
 */
package com.cisco.jabber.presence;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOption;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOptionVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceServiceObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.widget.choice.SelectableAdapter;

import app.compat.ViewUtils;
import presence.PresenceAdapter;
import presence.PresenceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick his own presence: the standard states and the custom statuses he made, the
 * current one marked, or type a new custom status. Picking or setting one makes it the user's
 * presence and closes the screen.
 */
public class PresenceStatusFragment extends BaseFragment
        implements SelectableAdapter.SelectionListener<PresenceItem>, View.OnClickListener {

    /**
     * Carries service callbacks onto the main thread, where the adapter is touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PresenceService presenceService;
    private PresenceAdapter adapter;
    private final List<PresenceOption> options = new ArrayList<>();

    private final PresenceServiceObserver presenceObserver = new PresenceServiceObserver() {
        @Override
        public void OnPresenceOptionsChanged(PresenceOptionVector added, PresenceOptionVector removed) {
            // The added and removed vectors are ignored; the whole list is rebuilt from the
            // service instead.
            mainHandler.post(PresenceStatusFragment.this::loadOptions);
        }

        @Override
        public void OnCurrentPresenceOptionChanged() {
            mainHandler.post(PresenceStatusFragment.this::loadOptions);
        }
    };

    /**
     * The adapter check drops posts that arrive after the view is gone. Rows keep the service's
     * order. The current option is matched by reference (==), so a row is marked only when both
     * service calls return the same object; otherwise currentItem stays null and no row is
     * selected.
     */
    private void loadOptions() {
        if (adapter == null) {
            return;
        }
        // Cleared together with the new item list, so lookups never mix old and new options.
        options.clear();
        List<PresenceItem> items = new ArrayList<>();
        PresenceOption current = presenceService.getCurrentPresenceOption();
        PresenceItem currentItem = null;
        PresenceOptionVector vector = presenceService.getPresenceOptions();
        for (int i = 0; i < vector.size(); i++) {
            PresenceOption option = vector.get(i);
            PresenceItem item = new PresenceItem(option.getPresence(), option.getPresence().getCustomMessage(),
                    option.getIsCustom());
            options.add(option);
            items.add(item);
            if (option == current) {
                currentItem = item;
            }
        }
        adapter.setPresenceList(items);
        adapter.setSingleSelectedItem(currentItem);
    }

    /**
     * Linear search by reference on getPresence(), the value each item was built from in
     * loadOptions. Returns null when no option holds that object.
     */
    private PresenceOption optionOf(PresenceItem item) {
        for (PresenceOption option : options) {
            if (option.getPresence() == item.getPresence()) {
                return option;
            }
        }
        return null;
    }

    /**
     * Makes the typed message a custom status of the present state (available when there is none
     * yet) and the user's presence. An empty message sets nothing.
     */
    private void setCustomStatus(String message) {
        // The caller trims the text first, so whitespace-only input also counts as empty and the
        // screen stays open.
        if (message.isEmpty()) {
            return;
        }
        PresenceOption current = presenceService.getCurrentPresenceOption();
        // The new status keeps the current option's state, so only the message changes; with no
        // current option it is Available.
        PresenceState state = current == null ? PresenceState.Available : current.getPresence().getState();
        // The newly added option is made current straight away.
        presenceService.SetCurrentPresenceOption(presenceService.AddCustomPresenceOption(state, message));
        // getActivity is null once the fragment is detached; finishing is then skipped.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void choose(PresenceItem item) {
        // A null item, or one that matches no option, changes nothing but still closes the screen.
        PresenceOption option = item == null ? null : optionOf(item);
        if (option != null) {
            presenceService.SetCurrentPresenceOption(option);
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onViewCreated, which runs later, adds the observer and loads
        // through it.
        presenceService = SFHelper.getPresenceService();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_presence_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.presence_status_title);
        RecyclerView list = ViewUtils.requireViewByIdOrThrow(view, R.id.presence_status_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PresenceAdapter(this);
        // One status is picked at a time; there is no multiple choice here.
        adapter.setSelectionEnabled(true);
        // Rows are chosen by a plain tap, which reaches onItemClicked.
        adapter.setLongPressToSelect(false);
        adapter.setSelectionListener(this);
        list.setAdapter(adapter);
        EditText customStatus = ViewUtils.requireViewByIdOrThrow(view, R.id.presence_custom_status_input);
        ViewUtils.requireViewByIdOrThrow(view, R.id.presence_custom_status_set).setOnClickListener(
                button -> setCustomStatus(customStatus.getText().toString().trim()));
        // The observer is added before the first load, so a change that lands between the two
        // still causes a reload.
        presenceService.addObserver(presenceObserver);
        loadOptions();
    }

    @Override
    public void onDestroyView() {
        presenceService.removeObserver(presenceObserver);
        // Drops queued loadOptions posts so none runs after the view is gone.
        mainHandler.removeCallbacksAndMessages(null);
        // With the adapter null, any late loadOptions returns at once.
        adapter = null;
        super.onDestroyView();
    }

    /**
     * The edit button of a custom status row carries its item.
     */
    @Override
    public void onClick(View view) {
        // Clicks from views without a PresenceItem tag are ignored.
        if (view.getTag() instanceof PresenceItem) {
            choose((PresenceItem) view.getTag());
        }
    }

    @Override
    public void onItemClicked(View view, PresenceItem item) {
        choose(item);
    }

    @Override
    public void onSelectionCountChanged(ActionMode actionMode, int selectedCount) {
    }

    @Override
    public void onSingleSelectionCleared() {
    }

    /**
     * Returning false from onCreateActionMode aborts any action mode, so the remaining action mode
     * callbacks have nothing to do.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
