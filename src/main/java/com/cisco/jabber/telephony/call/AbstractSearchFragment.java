/*
 * Base fragment for a call search screen. Typing in the search box empties the result list, shows
 * a call row for dialable or SIP-address input, and after a 300 ms pause asks the shared contact
 * search manager for matches. Results, photo updates and presence updates arrive through listener
 * callbacks and are passed to subclass hooks such as showContacts and showSearchResult.
 * onSearchStarted and onSearchStopped drive a timer that ends in onSearchTimeout. Services are
 * fetched in onCreate, listeners attach in onResume and detach in onPause, and search on the
 * manager is switched off from onCreate until onDestroy turns it back on.
 */
package com.cisco.jabber.telephony.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.ContactSearchManager;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.presence2.ContactPresenceListener;
import app.search.ui.RowItem;
import app.startup.BaseFragment;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.ContactSearchListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

public abstract class AbstractSearchFragment extends BaseFragment implements TextWatcher,
        View.OnTouchListener, View.OnClickListener, ContactSearchListener, ContactPhotoListener, ContactPresenceListener,
        ContactSearchAdapter.CallListener {
    protected EmptyRecycleView resultList;
    protected SearchItemStateView emptyStateView;
    protected ContactSearchAdapter adapter;
    protected LinearLayout uriItemLayout;
    protected TextView uriItemText;
    protected TextView invalidUriItemText;
    protected EditText searchEditText;
    protected ImageButton clearButton;
    protected ContactSearchManager searchDelegate;
    protected IMConfigDelegate imConfigDelegate;
    protected ContactPhotoManager contactDelegate;
    protected BuddyListContactDelegate buddyListDelegate;
    protected ContactConfigDelegate settingsDelegate;
    protected ContactDelegate historyDelegate;
    /**
     * Handed to the adapter by reference in setupResultList, so this is the list the adapter
     * draws. Clearing or filling it changes the visible rows, and each change must be followed by
     * a notify call on the adapter.
     */
    protected List<RowItem> pendingItems = new ArrayList<RowItem>();
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * fragment, and every delayed runnable below runs there.
     */
    protected final Handler handler = new Handler();
    /**
     * Set by the scroll listener in setupResultList. While it is true, photo callbacks do not
     * rebuild the list.
     */
    private boolean isScrolling;
    /**
     * Takes the fragment as its presence listener. It is bound to the result list in
     * setupResultList, refreshed after each result set and stopped in onStop.
     */
    private PresenceWatcher searchTracker = new PresenceWatcher("AbstractSearchFragment", true, this);

    /**
     * Posted 1500 ms after onResume and cancelled on pause or on any touch of the list. The
     * isAdded check stops it from calling getActivity once the fragment is detached.
     */
    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(resultList, 0);
            }
        }
    };

    /**
     * Started by the CONNECTING event, then re-posted every 500 ms while any current result still
     * has an empty display name. Each such pass also schedules the search again through
     * showClearButton, 300 ms later. Polling ends on the first pass where every result has a name,
     * or in onDestroy.
     */
    private final Runnable checkDisplayNamesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            boolean needPolling = false;
            List<Contact> contactlist = searchDelegate.getSearchResults(AbstractSearchFragment.this);
            for (Contact contact : contactlist) {
                if (TextUtils.isEmpty(contact.getDisplayName())) {
                    needPolling = true;
                    showClearButton();
                    break;
                }
            }

            if (needPolling) {
                // Removing before posting keeps at most one poll pending, even when the event
                // handler has also posted one.
                handler.removeCallbacks(checkDisplayNamesRunnable);
                handler.postDelayed(checkDisplayNamesRunnable, 500);
            }
        }
    };
    /**
     * Runs onSearchTimeout 15 s after a search starts, or right after it stops, whichever was
     * posted last.
     */
    private final Runnable idleTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onSearchTimeout();
        }
    };

    /**
     * Picks the call row for raw input. A dialable number, or an email-shaped string that is also
     * a valid SIP URI, shows the call row. An email-shaped string that fails the SIP check shows
     * the invalid-address text instead, and any other input hides both. The list is then marked as
     * searching and redrawn.
     */
    private void updateUriItem(String query) {
        if (JabberUtils.isDialableNumber(query)) {
            uriItemText.setText(getContext().getString(R.string.call_sip_uri, query));
            uriItemLayout.setVisibility(View.VISIBLE);
            invalidUriItemText.setVisibility(View.GONE);
        } else if (JabberUtils.isDomainEmailAddress(query)) {
            if (JabberUtils.isValidSipUri(query)) {
                uriItemText.setText(getContext().getString(R.string.call_sip_uri, query));
                uriItemLayout.setVisibility(View.VISIBLE);
                invalidUriItemText.setVisibility(View.GONE);
            } else {
                invalidUriItemText.setVisibility(View.VISIBLE);
                uriItemLayout.setVisibility(View.GONE);
            }
        } else {
            uriItemLayout.setVisibility(View.GONE);
            invalidUriItemText.setVisibility(View.GONE);
        }
        emptyStateView.setState(SearchItemStateView.State.SEARCHING);
        adapter.notifyDataSetChanged();
    }

    private void bindUriViews(View rootView) {
        uriItemLayout = (LinearLayout) ViewUtils.requireViewByIdOrThrow(rootView, R.id.search_uri_item_layout);
        uriItemText = (TextView) ViewUtils.requireViewByIdOrThrow(rootView, R.id.search_uri_item);
        invalidUriItemText = (TextView) ViewUtils.requireViewByIdOrThrow(rootView, R.id.search_invalid_uri_item);
    }

    /**
     * Debounced search that scheduleSearch re-posts, so only the last edit within 300 ms sends a
     * query. The text is trimmed, so input made only of spaces never starts a search.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            String text = searchEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                Logger.log(Logger.LoggerModule.CONTACT, this, "searchIntervalRunnable", "begin to seach %s",
                        text);
                searchDelegate.searchContact(text, true, AbstractSearchFragment.this);
            }
        }
    };

    /**
     * Redraws from the results the manager already holds for this listener and restarts presence
     * watching for them. onResume uses it to show those results again.
     */
    private void refreshContacts() {
        List<Contact> contactlist = searchDelegate.getSearchResults(AbstractSearchFragment.this);
        showContacts(contactlist, false);
        searchTracker.scheduleWatchRefresh();
    }

    /**
     * Besides revealing the clear button, this schedules the search again, so every caller of it
     * also sends a query.
     */
    private void showClearButton() {
        if (clearButton.getVisibility() != View.VISIBLE) {
            clearButton.setVisibility(View.VISIBLE);
        }
        scheduleSearch();
    }

    @Override
    public void afterTextChanged(Editable paramEditable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Cancel-then-post debounce. Typing 'a', 'ab', 'abc' 100 ms apart sends one search for 'abc',
     * 300 ms after the last key.
     */
    protected void scheduleSearch() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 300);
    }

    protected abstract View createSearchView(LayoutInflater inflater, View container);

    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact != null && adapter != null) {
            AdapterPayloadDispatcher.notifyPresence(resultList, adapter, contact.getUri());
        }
    }

    /**
     * A photo that arrives while the list is dragging or settling is not redrawn by this call.
     */
    @Override
    public void onPhotoRetrieved(String query, String since) {
        if (isScrolling) {
            return;
        }
        showSearchResult(query, since);
    }

    protected abstract void onEmptyQuery();

    protected abstract void onSearchTimeout();

    protected abstract void showContacts(List<Contact> contacts, boolean more);

    protected abstract void showSearchResult(String query, String provider);

    /**
     * Shows the initial prompt when the trimmed text is blank and the no-results state otherwise.
     * It then empties the shared list so only the empty view remains.
     */
    protected void resetSearchState() {
        if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
            emptyStateView.setState(SearchItemStateView.State.INITIAL_EMPTY);
        } else {
            emptyStateView.setState(SearchItemStateView.State.EMPTY);
        }
        pendingItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter receives pendingItems itself. Touches on the list go to onTouch, which hides the
     * keyboard.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupResultList(View rootView) {
        resultList = (EmptyRecycleView) ViewUtils.requireViewByIdOrThrow(rootView, R.id.search_result_list);
        emptyStateView = (SearchItemStateView) ViewUtils.requireViewByIdOrThrow(rootView, android.R.id.empty);
        resultList.setEmptyView(emptyStateView);

        adapter = new ContactSearchAdapter(getContext(), imConfigDelegate, this);
        adapter.setItems(pendingItems);
        resultList.setAdapter(adapter);
        resultList.setOnTouchListener(this);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than idle, meaning dragging or settling, counts as scrolling.
                isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        searchTracker.setRecyclerView(resultList);
    }

    @Override
    public void onClick(View target) {
        if (target.getId() == R.id.search_clearbutton) {
            Logger.logAction(Logger.LoggerModule.TELEPHONY, "AbstractSearchFragment",
                    "OnClick::searchClear", "[Jabber].[UI_ACTION].[CLICK]");
            // Clearing the text fires onTextChanged, which resets the list and hides this button.
            searchEditText.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration configuration = new Configuration();
        Settings.System.getConfiguration(getActivity().getContentResolver(), configuration);

        initServices();
        // initServices must run first because it assigns searchDelegate. Search stays disabled on
        // the shared manager until onDestroy re-enables it.
        searchDelegate.setSearchEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_search, container, false);
        bindUriViews(view);
        View searchView = createSearchView(inflater, view);
        setupSearchInput(searchView);
        setupResultList(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: it re-enables search, drops the manager, unregisters from EventBus
        // (registered in initServices) and cancels pending polls and searches.
        searchDelegate.setSearchEnabled(true);
        searchDelegate = null;
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(checkDisplayNamesRunnable);
        handler.removeCallbacks(searchRunnable);

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState eventData) {
        // Delivered on the main thread. Only the CONNECTING state starts the display-name poll.
        if (eventData == IMPConnectionState.CONNECTING) {
            handler.postDelayed(checkDisplayNamesRunnable, 500);
        }
    }

    @Override
    public void onPause() {
        searchDelegate.removeListener(this);
        contactDelegate.removePhotoListener(this);
        handler.removeCallbacks(showKeyboardRunnable);
        if (isAdded()) {
            KeyboardUtils.hideKeyboard(getActivity());
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(showKeyboardRunnable);
        searchEditText.requestFocus();
        // Focus is requested at once, but the soft keyboard only opens 1.5 s later, unless a touch
        // or onPause cancels it first.
        handler.postDelayed(showKeyboardRunnable, 1500);
        searchDelegate.addListener(this);
        contactDelegate.addPhotoListener(this);
        refreshContacts();

        // When no search is running, the timeout hook runs at once so the subclass can settle its
        // final or empty state.
        if (!searchDelegate.isSearching()) {
            onSearchTimeout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        searchTracker.stopWatchAll();
    }

    /**
     * Every edit first empties the shared list and resets the empty view, so old results never sit
     * next to new input. updateUriItem then switches the state to SEARCHING. A query that is blank
     * after trimming goes to onEmptyQuery and hides the clear button; any other query schedules a
     * debounced search.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        emptyStateView.setState(SearchItemStateView.State.INITIAL_EMPTY);
        pendingItems.clear();
        updateUriItem(s.toString());
        if (TextUtils.isEmpty(s.toString().trim())) {
            onEmptyQuery();
            if (clearButton.getVisibility() != View.GONE) {
                clearButton.setVisibility(View.GONE);
            }
        } else {
            showClearButton();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        handler.removeCallbacks(showKeyboardRunnable);
        KeyboardUtils.hideKeyboard(getActivity());

        // Returning false leaves the touch unconsumed, so scrolling and item clicks on the list
        // still work.
        return false;
    }

    @Override
    public void onSearchResults(List<Contact> contacts, boolean isCacheData, boolean isOnLine, boolean more) {
        showContacts(contacts, more);
        searchTracker.scheduleWatchRefresh();
    }

    protected void setupSearchInput(View rootView) {
        searchEditText = (EditText) ViewUtils.requireViewByIdOrThrow(rootView, R.id.search_edittext);
        searchEditText.addTextChangedListener(this);
        clearButton = (ImageButton) ViewUtils.requireViewByIdOrThrow(rootView, R.id.search_clearbutton);
        // The button starts hidden and appears once the trimmed text is non-empty.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        View clearButtonLayout = rootView.findViewById(R.id.search_clearbutton);
        clearButtonLayout.setOnClickListener(this);
    }

    protected void initServices() {
        // Must run before any method that uses these delegates, which is why onCreate calls it
        // first. The EventBus registration here is paired with the unregister in onDestroy.
        JcfServiceManager manager = JcfServiceManager.getInstance();
        searchDelegate = manager.getContactManager().getContactSearchManager();
        imConfigDelegate = manager.getConfigManager().getImDelegate();
        contactDelegate = manager.getContactManager().getContactPhotoManager();
        buddyListDelegate = manager.getContactManager().getBuddyListDelegate();
        settingsDelegate = manager.getConfigManager().getContactConfigDelegate();
        historyDelegate = manager.getContactManager().getContactDelegate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSearchStopped() {
        handler.removeCallbacks(idleTimeoutRunnable);
        // Posting with no delay replaces the 15 s timer, so onSearchTimeout runs on the next
        // main-loop pass after the search ends.
        handler.post(idleTimeoutRunnable);
    }

    @Override
    public void onSearchStarted() {
        if (isAdded()) {
            // Each start restarts a 15 s guard, so onSearchTimeout still runs if no stop arrives
            // in that time.
            handler.removeCallbacks(idleTimeoutRunnable);
            handler.postDelayed(idleTimeoutRunnable, 15000L);
        }
    }
}
