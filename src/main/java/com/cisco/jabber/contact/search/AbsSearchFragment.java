/*
 * Runs a debounced, time-limited contact search for a subclass that supplies the search options
 * and the UI callbacks. A keyword change goes through startSearch, which resets the subclass,
 * waits 300 ms before asking the search manager to search, and arms a 15 s deadline; loadMore
 * follows the same pattern for the next page. The manager reports back through resultListener,
 * whose callbacks move the shared state field from UI_STARTED to NATIVE_STARTED and then STOPPED.
 * Results and finish events reach the subclass only while the state is NATIVE_STARTED, and the
 * listeners are registered only between onStart and onStop.
 */
package com.cisco.jabber.contact.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.ContactSearchManager;

import app.startup.BaseFragment;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.ContactSearchListener;

import java.util.List;

public abstract class AbsSearchFragment extends BaseFragment implements ContactPhotoListener {

    /**
     * Uses Handler's no-argument constructor, which binds to the Looper of the thread that creates
     * the fragment, so every runnable posted below runs on that thread in posting order.
     */
    private static class MainHandler extends Handler {
    }

    private enum State {
        UI_STARTED,
        NATIVE_STARTED,
        STOPPED
    }

    private ContactSearchManager searchDelegate;
    private ContactPhotoManager searchRegistry;
    /**
     * Posted with a 300 ms delay, and startSearch removes any pending copy first, so typing "a"
     * then "ab" within 300 ms sends only "ab" to the manager.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchDelegate.startSearch(keyword, isNativeSearchEnabled(), isLocalOnly(), resultListener);
        }
    };
    private final Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            searchDelegate.searchMore(resultListener);
        }
    };
    /**
     * Shared finish path for both the 15 s deadline and onSearchStopped. It acts only in
     * NATIVE_STARTED, so a deadline that passes before the manager reports a start does nothing,
     * and a second call after STOPPED is ignored.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == State.NATIVE_STARTED) {
                state = State.STOPPED;
                onSearchFinished(hasMore, searchDelegate.hasMoreResults(resultListener));
            }
        }
    };
    private String keyword;
    /**
     * Last hasOldResults flag from the manager; it is passed to onSearchFinished and, when true,
     * makes onStart run the search again.
     */
    private boolean hasMore;
    private State state;

    private final ContactSearchListener resultListener = new ContactSearchListener() {
        @Override
        public void onSearchResults(List<Contact> contacts, boolean fromCache, boolean fromServer, boolean hasOldResults) {
            // Results that arrive before the manager reports a start are dropped, for example
            // right after loadMore has put the state back to UI_STARTED.
            if (state == State.NATIVE_STARTED) {
                hasMore = hasOldResults;
                onResultsLoaded(ContactSearchManager.partitionContacts(contacts));
            }
        }

        @Override
        public void onSearchStopped() {
            // Cancels the pending deadline and runs the same finish logic at once instead of
            // waiting for it.
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable.run();
        }

        @Override
        public void onSearchStarted() {
            state = State.NATIVE_STARTED;
        }

    };

    private final Handler handler = new MainHandler();

    protected abstract boolean isNativeSearchEnabled();

    protected abstract boolean isServerSearchEnabled();

    protected abstract boolean isCacheEnabled();

    public abstract boolean isLocalOnly();

    protected abstract void onSearchReset(String keyword);

    protected abstract void onSearchStarted(String keyword);

    protected abstract void onSearchFinished(boolean hasMore, boolean hasNativeMore);

    protected abstract void onResultsLoaded(Pair<List<Contact>, List<Contact>> result);

    /**
     * Called when loading more results begins; does nothing by default.
     */
    protected void onLoadMoreStarted() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchDelegate = JcfServiceManager.getInstance().getContactManager().getContactSearchManager();
        searchRegistry = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        // Passes the subclass's isCacheEnabled answer to setSearchEnabled and its server-search
        // answer to the contact configuration.
        searchDelegate.setSearchEnabled(isCacheEnabled());
        JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().setServerSearchEnabled(isServerSearchEnabled());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search_keyword", keyword);
    }

    @Override
    public void onStart() {
        super.onStart();
        searchRegistry.addPhotoListener(this);
        searchDelegate.addListener(resultListener);
        // Runs the last keyword again when the previous search reported more results, but only
        // while the single sign-on session is established.
        if (hasMore && (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().getSSOSessionState() == SingleSignOnSessionState.ESTABLISHED)) {
            startSearch();
        }
    }

    @Override
    public void onStop() {
        searchDelegate.removeListener(resultListener);
        searchRegistry.removePhotoListener(this);
        super.onStop();
    }

    private void startSearch() {
        if (keyword == null) {
            keyword = "";
        }
        // Removing both runnables first keeps at most one pending search and one pending deadline.
        handler.removeCallbacks(searchRunnable);
        handler.removeCallbacks(timeoutRunnable);
        onSearchReset(keyword);
        // An empty keyword only resets the UI: the state is left unchanged and no search or
        // deadline is scheduled.
        if (!TextUtils.isEmpty(keyword)) {
            state = State.UI_STARTED;
            onSearchStarted(keyword);
            handler.postDelayed(searchRunnable, 300L);
            handler.postDelayed(timeoutRunnable, 15000L);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Restores the keyword written by onSaveInstanceState and resumes searching for it; a view
        // with no saved state starts idle.
        if (savedInstanceState != null) {
            keyword = savedInstanceState.getString("search_keyword");
            if (!TextUtils.isEmpty(keyword)) {
                startSearch();
            }
        }
    }

    public void onSearchTextChanged(CharSequence key) {
        String trimmed = key == null ? "" : key.toString().trim();
        // The raw key is compared with the stored keyword; when they differ, the trimmed text is
        // stored and a new search replaces any pending one.
        if (!TextUtils.equals(key, keyword)) {
            keyword = trimmed;
            startSearch();
        }
    }

    public void loadMore() {
        // Does nothing when the manager reports no further results. Otherwise the state drops back
        // to UI_STARTED, so results are ignored until the manager reports the next start, and the
        // next page is requested after 300 ms under a fresh 15 s deadline.
        if (searchDelegate.hasMoreResults(resultListener)) {
            state = State.UI_STARTED;
            onLoadMoreStarted();
            handler.removeCallbacks(loadMoreRunnable);
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(loadMoreRunnable, 300L);
            handler.postDelayed(timeoutRunnable, 15000L);
        }
    }

    /**
     * Stores the keyword without starting or cancelling a search.
     */
    protected void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
