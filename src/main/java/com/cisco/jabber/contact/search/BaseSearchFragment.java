/*
 * Runs paged searches of one SearchType into a RecyclerView. setKeyword sends the first request,
 * reaching the end of the list calls loadMore, and onSearchResults posts each batch to the main
 * thread, where showResults appends it. The hasMore and loading flags allow only one request at a
 * time, and staleResults drops answers to keywords that were replaced. The listener is registered
 * only while the view exists.
 */
package com.cisco.jabber.contact.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.SearchType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.service.im.search.SearchResultItem;

import app.compat.KeyboardUtils;
import app.compat.ViewUtils;
import app.search.ui.SearchResultAdapter;
import app.startup.BaseFragment;
import app.ui.RecyclerItemCallback;
import search.SearchResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the message, file and room search pages. The host sets the keyword; the page asks the
 * IM service for results of its own search type a page at a time and loads the next page when the
 * list is scrolled to its end. Subclasses pick the type and handle clicks on a result.
 */
public abstract class BaseSearchFragment extends BaseFragment
        implements RecyclerItemCallback<SearchResultItem>, SearchResultListener {

    /**
     * Number of results asked for in each request, for the first page and for each later one.
     */
    private static final long PAGE_SIZE = 20;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SearchType searchType;
    private String keyword = "";
    private boolean hasMore;
    private boolean loading;
    /**
     * Count of answers still due for searches that a newer keyword replaced; showResults discards
     * that many batches before it shows any.
     */
    private int staleResults;
    private SearchResultAdapter adapter;

    /**
     * Sets the search type of this page; called once from onCreate.
     */
    protected abstract void initSearchType();

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    private InstantMessageManager getMessageManager() {
        return JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
    }

    /**
     * Starts a new search for the keyword; an empty keyword only clears the list.
     */
    public void setKeyword(String keyword) {
        // Null becomes empty and spaces are trimmed, so " cat " after "cat" is the same search and
        // returns here without a new request.
        String newKeyword = keyword == null ? "" : keyword.trim();
        if (newKeyword.equals(this.keyword)) {
            return;
        }
        this.keyword = newKeyword;
        hasMore = false;
        // An unanswered request now belongs to the old keyword. Counting it lets showResults drop
        // its batch: typing "ab" while "a" is loading sets the count to 1.
        if (loading) {
            staleResults++;
        }
        loading = false;
        if (adapter == null) {
            // The view is not there yet; onViewCreated runs the search.
            return;
        }
        adapter.clearItems();
        adapter.setSearchQuery(newKeyword);
        if (!TextUtils.isEmpty(newKeyword)) {
            loading = true;
            adapter.showProgress();
            adapter.notifyDataSetChanged();
            getMessageManager().searchConversations(searchType, newKeyword, PAGE_SIZE);
        }
    }

    private void loadMore() {
        // A request is sent only when the last batch said more exist, none is in flight, and there
        // is a keyword.
        if (!hasMore || loading || TextUtils.isEmpty(keyword)) {
            return;
        }
        loading = true;
        adapter.showProgress();
        adapter.notifyDataSetChanged();
        getMessageManager().searchMore(searchType, PAGE_SIZE);
    }

    @Override
    public void onSearchResults(SearchType type, List<? extends SearchResultItem> results, boolean hasMore,
                                boolean isPreview) {
        // Other pages register with the same manager, so batches of other types are ignored here.
        if (type != searchType) {
            return;
        }
        // The list is copied on the calling thread before the post, then shown on the main thread,
        // where the adapter may be touched.
        final List<SearchResultItem> items = new ArrayList<>(results);
        mainHandler.post(() -> showResults(items, hasMore));
    }

    private void showResults(List<SearchResultItem> items, boolean more) {
        if (adapter == null) {
            return;
        }
        if (staleResults > 0) {
            staleResults--;
            return;
        }
        loading = false;
        hasMore = more;
        adapter.hideProgress();
        // Items are appended, so pages add up; only setKeyword clears the list.
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the type is set before onViewCreated sends the first
        // search.
        initSearchType();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teams_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = ViewUtils.requireViewByIdOrThrow(view, R.id.search_result_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SearchResultAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView list, int newState) {
                // Direction 1 means downward: an idle list that cannot scroll further down is
                // showing its end.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !list.canScrollVertically(1)) {
                    loadMore();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }
        });
        getMessageManager().addSearchListener(this);
        // A keyword set before the view existed is searched now.
        String pending = keyword;
        // Emptied first so that the equality check in setKeyword does not skip the pending
        // keyword.
        keyword = "";
        setKeyword(pending);
    }

    @Override
    public void onDestroyView() {
        getMessageManager().removeSearchListener(this);
        // Drops batches already posted. With the listener removed no more arrive, so the stale
        // count and loading flag restart at zero, while the keyword is kept for the next view.
        mainHandler.removeCallbacksAndMessages(null);
        staleResults = 0;
        loading = false;
        adapter = null;
        super.onDestroyView();
    }
}
