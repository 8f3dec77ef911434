/*
 * Presents a search screen for picking a number or contact to call, and hands the choice back to
 * the hosting activity as its result before finishing it. With an empty query it shows the recents
 * manager's entries. With text it shows contact matches, split into two groups by
 * ContactSearchManager.partitionContacts. Recents updates arrive through onRecentsChanged only
 * while resumed, because the listener is added in onResume and removed in onPause. A listener on
 * the root layout shows the input toggle only while the soft keyboard is up.
 */
package com.cisco.jabber.telephony.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cisco.im.intune.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callhistory.CallHistoryFilter;
import app.callhistory.RecentsListener;
import app.callhistory.RecentsManager;
import app.compat.ViewUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactSearchManager;
import com.cisco.jabber.system.widgets.tabletkeypad.InputToggleView;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import keypad.GroupHolder;

import java.util.ArrayList;
import java.util.List;

public class CallMidFragment extends AbstractSearchFragment implements RecentsListener {

    private InputToggleView inputSwitchView;

    /**
     * Assigned in onCreateView; onPause and onResume dereference it without a null check, so they
     * rely on that assignment having run.
     */
    public RecentsManager searchPresenter;

    /**
     * Holds the recents snapshot from the last empty-query refresh; onEmptyQuery reuses it instead
     * of asking the recents manager again.
     */
    private final ArrayList<CallHistoryFilter.CallLogEntry> searchResults = new ArrayList<CallHistoryFilter.CallLogEntry>();


    /**
     * True only when 0 <= pos <= lastVisiblePos < itemCount. For example, first 3, last 7 and
     * count 10 passes, while first -1 (no visible item) or last 12 with count 10 fails.
     */
    private boolean isPositionInRange(int pos, int lastVisiblePos, int itemCount) {
        return pos <= lastVisiblePos && lastVisiblePos < itemCount && pos >= 0;
    }

    /**
     * An empty or null number cancels instead of returning a result. A null contact yields a null
     * URI extra, as when the raw typed text is chosen.
     */
    private void finishWithResult(String number, Contact contact) {
        // Pass the selected number and contact back to the calling activity.
        String uri = contact == null ? null : contact.getUri();

        if (TextUtils.isEmpty(number)) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("result_number", number)
                    .putExtra("result_contact_uri", uri));
        }
        getActivity().finish();
    }

    private void updateSearchResults() {
        if (searchPresenter != null) {
            String searchText = searchEditText.getText().toString().trim();
            // Recents are reloaded only for an empty query, so arriving recents never overwrite
            // contact results. When the recents list comes back empty, the cached list is cleared
            // but the adapter keeps what it shows.
            if (TextUtils.isEmpty(searchText)) {
                searchResults.clear();
                searchResults.addAll(searchPresenter.getRecentChats());
                if (!searchResults.isEmpty()) {
                    adapter.setRecentCalls(searchResults);
                }
            }
        }
    }

    @Override
    public void onRecentsChanged() {
        updateSearchResults();
    }

    @Override
    public void onCallNumber(Contact contact, String number) {
        finishWithResult(number, contact);
    }

    @Override
    protected View createSearchView(LayoutInflater inflater, View content) {
        View searchView = content.findViewById(R.id.search_bar);
        searchView.setVisibility(View.VISIBLE);
        return searchView;
    }

    @Override
    protected void onEmptyQuery() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "performClearSearchResult", "mSearchView text=%s", searchEditText.getText().toString().trim());
        // With no cached recents there is nothing to show, so the search state is reset instead.
        if (searchResults.isEmpty()) {
            resetSearchState();
        } else {
            adapter.setRecentCalls(searchResults);
        }
    }

    @Override
    protected void onSearchTimeout() {
        if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
            onEmptyQuery();
        } else {
            adapter.removeSearchingState();
            emptyStateView.setState(SearchItemStateView.State.EMPTY);
            // The empty-state row is added only when items are pending and the adapter's directory
            // section has nothing; otherwise the state view alone reports no results.
            if ((pendingItems.size() > 0) && adapter.isDirectoryEmpty()) {
                adapter.addEmptyState();
            }
        }
    }

    @Override
    protected void showContacts(List<Contact> contacts, boolean inputAlive) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "performRefreshSearchResult", "mSearchView text=%s", searchEditText.getText().toString().trim());
        // Results that arrive after the field was cleared are dropped in favour of the recents
        // view.
        if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
            onEmptyQuery();
            return;
        }
        Pair<List<Contact>, List<Contact>> snapshot = null;
        // Without a search delegate, snapshot stays null and nothing is shown.
        if (searchDelegate != null) {
            snapshot = ContactSearchManager.partitionContacts(contacts);
        }
        // The first partition becomes the favourites group and the second the main list. The
        // adapter is updated only if at least one of them builds to items.
        if (null != snapshot && !(snapshot.first.isEmpty() && snapshot.second.isEmpty())) {
            List<GroupHolder> favorites = adapter.buildPhoneItems(getContext(), snapshot.first);
            List<GroupHolder> list =
                    adapter.buildPhoneItems(getContext(), snapshot.second);
            // attach the results
            if (favorites.size() > 0 || list.size() > 0) {
                adapter.setSearchResults(favorites, list);
            }
        }
    }

    @Override
    protected void showSearchResult(String contactUri, String keyword) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) resultList.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int itemCount = adapter.getItemCount();
        // The layout manager reports -1 when nothing is visible, so this check keeps the loop from
        // asking for invalid positions.
        if (isPositionInRange(firstVisiblePosition, lastVisiblePosition, itemCount)) { // Position may be invalid
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                RecyclerView.ViewHolder holder = resultList.findViewHolderForAdapterPosition(i);
                // view type 2 is a contact row
                if (holder != null && holder.getItemViewType() == 2) {
                    GroupHolder team = (GroupHolder) adapter.getItem(i);
                    // Only visible rows whose contact key matches contactUri reload their avatar;
                    // off-screen rows pick it up when bound later.
                    if (contactUri.equals(ContactUtils.getContactKey(team.getContact()))) {
                        ContactViewHolder contactHolder = (ContactViewHolder) holder;
                        contactHolder.getAvatar().loadAvatarUrl(this, keyword);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast below requires the fragment's root view to be a KeyboardListenFrameLayout.
        this.searchPresenter = JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager();
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // The raw-text row returns the trimmed query itself as the number, with no contact.
        uriItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(searchEditText.getText().toString().trim(), null);
            }
        });

        ViewStub inputViewStub = ViewUtils.requireViewByIdOrThrow(root, com.cisco.im.intune.R.id.input_switch_stub);
        this.inputSwitchView = (InputToggleView) inputViewStub.inflate();
        this.inputSwitchView.setupEditText(this.searchEditText);
        ((KeyboardListenFrameLayout) root).setOnKeyboardStateChangedListener(new KeyboardListenFrameLayout.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onKeyboardStateChanged", String.valueOf(state));
                // The state codes follow KeyboardListenFrameLayout: -3 shown, -2 hidden, -1 first
                // layout. The toggle is INVISIBLE rather than GONE, so it keeps its space in the
                // layout.
                switch (state) {
                    case -3:
                        // keyboard shown
                        CallMidFragment.this.inputSwitchView.setVisibility(View.VISIBLE);
                        break;
                    case -2:
                    case -1:
                        // keyboard hidden or first layout
                        CallMidFragment.this.inputSwitchView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });
        return root;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so recents callbacks never
        // reach a paused fragment.
        this.searchPresenter.removeListener(this);
        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setCallMidScreenVisible(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsDelegate.setServerSearchEnabled(true);
        this.searchPresenter.addListener(this);
        JabberUtils.updateSoftInputMode(getActivity(), true);
        // Recents changes made while paused were not delivered, so the list is reloaded on every
        // resume.
        updateSearchResults();
        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setCallMidScreenVisible(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
