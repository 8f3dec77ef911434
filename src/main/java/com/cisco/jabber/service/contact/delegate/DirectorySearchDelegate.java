/*
 * Runs predictive searches for directory groups and reports them to listeners on searchNotifier.
 * search resets any earlier search, then posts a start task 300 ms later and a stop task 15
 * seconds later. The results callback, registered at primary sign-in, collects up to 40 results
 * and runs the stop task at once. Results are taken only after the state observer has seen the
 * service searching for a non-empty query. The stop task reports the results and whether the limit
 * was hit, then clears the search state.
 */
package com.cisco.jabber.service.contact.delegate;

import android.database.Observable;
import android.os.Handler;
import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.DirectoryGroupInfo;
import com.cisco.jabber.jcf.contactservicemodule.DirectoryGroupInfoVector;
import com.cisco.jabber.jcf.contactservicemodule.DirectoryGroupSearchCompletionCallback;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.jcf.contactservicemodule.ContactServiceObserver;

import java.util.ArrayList;
import java.util.List;

public class DirectorySearchDelegate implements LifeCycleManager.PrimaryServiceListener {
    public interface SearchListener {
        void onStart();

        void onResults(List<DirectoryGroupInfo> results);

        void onStopped(boolean limited);
    }

    public static class SearchNotifier extends Observable<SearchListener> {
        private void notifyStarted() {
            for (SearchListener observer : mObservers) {
                observer.onStart();
            }
        }

        public void notifyStopped(boolean limited) {
            for (SearchListener observer : mObservers) {
                observer.onStopped(limited);
            }
        }

        private void notifyResults(List<DirectoryGroupInfo> list) {
            for (SearchListener observer : mObservers) {
                observer.onResults(list);
            }
        }
    }

    /**
     * At most this many results are reported; the service is asked for one more.
     */
    private static final int MAX_RESULTS = 40;
    private final ContactService contactService;
    public final SearchNotifier searchNotifier;
    private final Handler handler;
    private final List<DirectoryGroupInfo> results;
    /**
     * Set by the state observer once the service is searching; results that arrive while it is
     * false are ignored.
     */
    private boolean searchActive;
    private boolean limitReached;
    private String query;

    public DirectorySearchDelegate(ContactService contactService) {
        this.contactService = contactService;
        searchNotifier = new SearchNotifier();
        handler = new Handler();
        results = new ArrayList<>();
    }

    /**
     * Removing every callback cancels both a queued start and a queued stop, so a new search
     * within 300 ms replaces the earlier query before it is sent.
     */
    private void reset() {
        handler.removeCallbacksAndMessages(null);
        results.clear();
        query = null;
        searchActive = false;
    }

    private final ContactServiceObserver searchStateListener = new ContactServiceObserver() {
        @Override
        public void OnIsSearchingChanged() {
            // Only a search with a stored query turns result handling on; reset turns it off
            // again.
            if (!TextUtils.isEmpty(query) && contactService.getIsSearching()) {
                searchActive = true;
            }
        }
    };

    private final DirectoryGroupSearchCompletionCallback searchResultsCallback = new DirectoryGroupSearchCompletionCallback() {
        @Override
        public void OnDirectoryGroupSearchResultsAdded(DirectoryGroupInfoVector dgiVector) {
            if (searchActive) {
                Logger.log(Logger.LoggerModule.CONTACT, DirectorySearchDelegate.this, "result", "size = %s", dgiVector != null ? dgiVector.size() : 0);
                results.clear();
                limitReached = false;
                if (null != dgiVector && !dgiVector.isEmpty()) {
                    int size = (int) dgiVector.size();
                    for (int i = 0; i < size; ++i) {
                        // With 41 results from the service, 40 are kept and limitReached becomes
                        // true; with 40 or fewer it stays false.
                        if (results.size() == MAX_RESULTS) {
                            limitReached = true;
                            break;
                        }

                        results.add(dgiVector.get(i));
                    }
                }

                // Runs the stop task now instead of waiting for the timeout, which is cancelled
                // first so the results are not reported twice.
                handler.removeCallbacks(stopSearchTask);
                stopSearchTask.run();
            }
        }
    };

    private final Runnable startSearchTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(Logger.LoggerModule.CONTACT, DirectorySearchDelegate.this, "start", "query = %s", query);
            // one extra result tells whether the limit was exceeded
            contactService.SearchForDirectoryGroup(query, MAX_RESULTS + 1);
        }
    };

    private final Runnable stopSearchTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(Logger.LoggerModule.CONTACT, DirectorySearchDelegate.this, "stop", null);
            searchNotifier.notifyResults(results);
            searchNotifier.notifyStopped(limitReached);
            reset();
        }
    };

    private String normalizeQuery(String query) {
        // Empty or null becomes null; input that is only whitespace, such as "  ", trims to an
        // empty string, which search then rejects.
        return TextUtils.isEmpty(query) ? null : query.trim();
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        contactService.UnregisterDirectoryGroupSearchResultsCallback(searchResultsCallback);
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        contactService.RegisterDirectoryGroupSearchResultsCallback(searchResultsCallback);
    }

    public void registerStateObserver() {
        contactService.addObserver(searchStateListener);
    }

    public boolean isPredictiveSearchSupported() {
        return contactService.getDirectoryGroupsPredictiveSearchSupported();
    }

    /**
     * Returns true only when the service supports predictive search and the trimmed query is at
     * least the configured minimum length; with a minimum of 3, "ab" returns false and starts
     * nothing. Every call made while the service supports predictive search cancels any earlier
     * search, even when the new query is rejected, and no stop is reported for the cancelled one.
     */
    public boolean search(String query) {
        boolean result = false;
        if (isPredictiveSearchSupported()) {
            reset();
            query = normalizeQuery(query);
            if (!TextUtils.isEmpty(query)) {
                this.query = query;
                result = query.length() >= JcfServiceManager.getInstance().
                        getConfigManager().getContactConfigDelegate().getMinimumCharacterQuery();
                if (result) {
                    handler.postDelayed(startSearchTask, 300);
                    handler.postDelayed(stopSearchTask, 15000L);
                    searchNotifier.notifyStarted();
                }
            }
        }
        return result;
    }
}
