package com.cisco.jabber.contact.search;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.im.chat.AtSearchContactActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.StickyHeaderRecyclerView;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;

import app.compat.AccessibilityUtils;
import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.presence2.ContactPresenceListener;

import java.util.List;

public class SearchFragment extends AbsSearchFragment implements SearchResultsAdapter.ContactClickListener, ContactPresenceListener {

    /**
     * Implemented by the host activity to act on a tapped result.
     */
    public interface ContactClickListener {
        void openContact(Contact contact);
    }

    private ContactClickListener listener;

    private SearchItemsBuilder presenter;
    private boolean isAtSearch;

    private SearchItemStateView emptyStateView;

    private final MutableLiveData<CharSequence> queryLiveData = new MutableLiveData<>();
    /**
     * Watches presence for the rows in the list; watching is refreshed on start and after results
     * arrive, and stopped on stop.
     */
    private final PresenceWatcher sessionObserver = new PresenceWatcher("SearchFragment", true, this);

    private boolean hasValidPrefix(String text) {
        // true if the text contains a comma
        return JabberUtils.indexOfComma(text) > -1;
    }

    private boolean isCallableQuery(String text) {
        // if SIP is enabled and text is dialable number or an email address,
        // and dialable email calling is enabled - return true
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled()
                && (JabberUtils.isDialableNumber(text)
                || (JabberUtils.isDomainEmailAddress(text) &&
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled()));
    }

    /**
     * Scans from just after the comma index to the end of the text. For example, with the comma at
     * index 4, "1234,ab" gives true and "1234,a5" gives false. With no comma the index is -1, so
     * the whole string is scanned.
     */
    private boolean hasNoDigitsAfterPrefix(String text) {
        // if there are no digits after comma - return true
        boolean noDigits = true;
        for (int i = (JabberUtils.indexOfComma(text) + 1); i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                noDigits = false;
                break;
            }
        }
        return noDigits;
    }

    @Override
    public void onContactClicked(Contact contact) {
        if (listener != null) {
            listener.openContact(contact);
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence key) {
        // key must be non-null because toString is called on it.
        if (isCallableQuery(key.toString()) && hasValidPrefix(key.toString())) {
            // Callable query with a comma: search only while no digits follow the comma
            if (hasNoDigitsAfterPrefix(key.toString())) {
                super.onSearchTextChanged(key);
            }
            // The raw key is stored even when no search ran, so the next change is compared
            // against it. For a callable query with a comma, text with no digit after the comma
            // searches, while adding a digit there only updates the keyword.
            setKeyword(key.toString());
        } else if (isAtSearch && TextUtils.isEmpty(key)) {
            // if in At search mode and the editText was cleared, clean the filter to recents
            presenter.resetToRecents();
            // Resetting to recents bypasses the base search entirely; only the keyword is updated.
            setKeyword(key.toString());
        } else {
            super.onSearchTextChanged(key);
        }
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact != null) {
            presenter.refreshPresence(contact);
        }
    }

    @Override
    public void onPhotoRetrieved(String contactUri, String photoPath) {
        // Photo callbacks are registered in the base onStart, which runs after onViewCreated has
        // built presenter.
        presenter.refreshPhoto(contactUri, photoPath);
    }

    @Override
    public boolean isLocalOnly() {
        return false;
    }

    @Override
    protected boolean isNativeSearchEnabled() {
        return true;
    }

    @Override
    protected boolean isServerSearchEnabled() {
        return true;
    }

    @Override
    protected boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected void onLoadMoreStarted() {
        presenter.showSearching();
    }

    @Override
    protected void onSearchReset(String keyword) {
        // Runs before every new keyword. Results are cleared only for an empty keyword, so earlier
        // results stay listed while a new search is pending.
        emptyStateView.setState(SearchItemStateView.State.INITIAL_VIEW);
        if (TextUtils.isEmpty(keyword)) {
            presenter.clearItems();
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface leaves listener null, and clicks are then
        // ignored.
        if (activity instanceof ContactClickListener) {
            listener = (ContactClickListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        sessionObserver.scheduleWatchRefresh();
        // The base onStart may already have restarted the search; the presenter is then notified
        // so that its adapter redraws.
        presenter.notifyChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The base listeners are removed first, then presence watching stops.
        sessionObserver.stopWatchAll();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        emptyStateView = (SearchItemStateView) ViewUtils.requireViewByIdOrThrow(view, android.R.id.empty);
        SearchResultsAdapter adapter = new SearchResultsAdapter(this);
        // isAtSearch must be known before SearchItemsBuilder is constructed, because it is passed
        // to that constructor.
        if (getActivity() instanceof AtSearchContactActivity) {
            isAtSearch = true;
        }
        presenter = new SearchItemsBuilder(adapter, isAtSearch);
        StickyHeaderRecyclerView stickyRecyclerView = (StickyHeaderRecyclerView) ViewUtils.requireViewByIdOrThrow(view, android.R.id.list);
        stickyRecyclerView.setStickyHeaderAdapter(adapter);
        final EmptyRecycleView recycleView = stickyRecyclerView.getWrappedRecyclerView();
        recycleView.setEmptyView(emptyStateView);
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Reaching the bottom of the list while idle requests the next page, but only in
                // teams mode; starting a drag hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && !recycleView.canScrollVertically(1)
                        && ChatUtils.isTeamsMode()) {
                    loadMore();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }
        });
        presenter.setRecyclerView(recycleView);
        sessionObserver.setRecyclerView(recycleView);

        // In at-search mode the empty view keeps its layout state here.
        if (!isAtSearch) {
            emptyStateView.setState(SearchItemStateView.State.INITIAL_VIEW);
        }
        // Called only after presenter and emptyStateView exist, because the base may restart a
        // restored search, which calls onSearchReset and onSearchStarted on them.
        super.onViewCreated(view, savedInstanceState);
        // LiveData keeps the latest posted value, so a query posted before the view existed is
        // delivered once this observer is added.
        queryLiveData.observe(getViewLifecycleOwner(), this::onSearchTextChanged);
    }

    @Override
    protected void onResultsLoaded(Pair<List<Contact>, List<Contact>> result) {
        presenter.showResults(result);

        // Presence watching is refreshed only while the fragment is attached.
        if (isAdded()) {
            sessionObserver.scheduleWatchRefresh();
        }

        // Announce if no result
        if (result == null || (JabberUtils.isListEmpty(result.first) && JabberUtils.isListEmpty(result.second))) {
            AccessibilityUtils.announce(emptyStateView, R.string.search_item_state_no_result);
        }
    }

    @Override
    protected void onSearchStarted(String keyword) {
        presenter.setQuery(keyword);
        emptyStateView.setState(SearchItemStateView.State.SEARCHING);
    }

    @Override
    protected void onSearchFinished(boolean hasMore, boolean hasNativeMore) {
        // When the manager reported older results, the state asks for a new session; otherwise the
        // empty state is shown.
        emptyStateView.setState(hasMore ? SearchItemStateView.State.NEED_NEW_SESSION : SearchItemStateView.State.EMPTY);
        presenter.updateState(hasMore, hasNativeMore);
    }

    public void postSearchQuery(CharSequence query) {
        // postValue may be called from any thread; the value reaches onSearchTextChanged on the
        // main thread, and several posts made before delivery collapse to the last one.
        queryLiveData.postValue(query);
    }

}
