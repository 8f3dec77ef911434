/*
 * Limits presence watches to the contacts whose rows are visible in a RecyclerView. A scroll
 * listener cancels any pending refresh and clears the watches while the list moves; when it
 * becomes idle, it schedules a refresh 500 ms later. The refresh reads the visible adapter
 * positions, stops watches for contacts no longer shown and starts watches for the shown ones. The
 * adapter must implement ContactFinder or getContact throws. The watching flag records whether the
 * listener is attached, so setRecyclerView can move it from the old view to the new one, and
 * stopWatchAll detaches it.
 */
package com.cisco.jabber.contact;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.widget.update.ContactFinder;

import app.presence2.ContactPresenceListener;
import app.presence2.PresenceWatchList;
import app.presence3.PresenceContactObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Presence Watcher for recycle view.
 */
public class PresenceWatcher {

    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * True only while scrollListener is registered on the current recyclerView.
     */
    private boolean watching = false;
    private final PresenceWatchList presenceWatch;
    /**
     * Handler() binds to the looper of the constructing thread, so watchRunnable runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private boolean watchEnabled;

    public PresenceWatcher(String tag, boolean watchEnabled, ContactPresenceListener contactPresenceListener) {
        this.presenceWatch = new PresenceWatchList(tag, contactPresenceListener);
        this.watchEnabled = watchEnabled;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // The first call only creates the listener; later calls detach it from the previous view
        // before switching.
        if (scrollListener == null) {
            createScrollListener();
        } else if(watching){
            this.recyclerView.removeOnScrollListener(scrollListener);
            watching = false;
        }
        this.recyclerView = recyclerView;
        tryAddScrollListener();
    }

    private void tryAddScrollListener(){
        if (recyclerView != null && !watching) {
            addScrollListener();
        }
    }

    private void addScrollListener() {
        if (recyclerView != null && scrollListener != null && !watching) {
            watching = true;
            Logger.info(Logger.LoggerModule.CONTACT, PresenceWatcher.this, "addScrollListenerForRecyclerView", null);
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Debounces refreshes: each call cancels the pending run, clears the watches and posts a new
     * run 500 ms later, so repeated calls within that window lead to one refresh.
     */
    public void scheduleWatchRefresh() {
        tryAddScrollListener();
        stopWatchRefresh();
        handler.postDelayed(watchRunnable, 500);
    }

    private void createScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // refresh watchList only when recycleView is idle
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Logger.info(Logger.LoggerModule.CONTACT, this, "onScrollStateChanged", "recycleView idle, refresh watch contacts");
                    scheduleWatchRefresh();
                } else {
                    stopWatchRefresh();
                }
            }
        };
    }

    /**
     * Returns null when there is no adapter and throws when the adapter cannot map positions to
     * contacts.
     */
    protected Contact getContact(int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof ContactFinder) {
            return ((ContactFinder)adapter).getContact(position);
        }
        if (adapter != null) {
            throw new RuntimeException("Adapter should implement ContactFinder for presence watch, current is " + adapter.getClass().getName());
        }
        return null;
    }

    /**
     * Refreshes the watch list from the visible children: stops the watches of contacts
     * that are no longer visible and starts watching the visible ones.
     */
    private final Runnable watchRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (presenceWatch) {
                if (recyclerView == null || recyclerView.getAdapter() == null){
                    return;
                }

                final int childCount = recyclerView.getChildCount();
                // Collects adapter positions of attached rows; rows reporting NO_POSITION are
                // skipped because they map to no adapter item.
                final ArrayList<Integer> children = new ArrayList<>(15);

                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        View child = recyclerView.getChildAt(i);
                        int childPosition = recyclerView.getChildAdapterPosition(child);
                        if (childPosition != RecyclerView.NO_POSITION) {
                            children.add(childPosition);
                        }
                    }
                }

                List<Contact> toBeStopped = new ArrayList<>();

                // for contacts that are not in the children list, stop their watches
                for (Map.Entry<String, PresenceContactObserver> entry : presenceWatch.getWatches().entrySet()) {
                    // Watch keys are matched against visible contacts' URIs, so with 10 watches
                    // and 12 visible rows up to 120 lookups are made.
                    if (!containsContact(entry.getKey(), children)) {
                        PresenceContactObserver pcrPlugin = entry.getValue();
                        if (pcrPlugin != null) {
                            toBeStopped.add(pcrPlugin.getContact());
                        }
                    }
                }
                // Contacts to drop are gathered during the scan and stopped together in one call
                // after it.
                presenceWatch.stopWatchingAll(toBeStopped);

                // Asks to watch every visible contact, including those already watched.
                for (int position : children) {
                    Contact contact = getContact(position);
                    if (contact != null) {
                        presenceWatch.startWatching(contact);
                    }
                }
            }
        }
    };

    private boolean containsContact(String sipAddress, List<Integer> postions) {
        for (int position : postions) {
            Contact contact = getContact(position);
            if (contact != null && contact.getUri().equals(sipAddress)) {
                return true;
            }
        }
        return false;
    }

    private void removeScrollListener() {
        if (recyclerView != null && scrollListener != null && watching) {
            Logger.info(Logger.LoggerModule.CONTACT, this, "removeScrollListener", "RecycleView");
            recyclerView.removeOnScrollListener(scrollListener);
            watching = false;
        }
    }

    private void stopWatchRefresh() {
        // Also clears every watch, so the next refresh rebuilds the watch list from the visible
        // rows alone.
        handler.removeCallbacks(watchRunnable);
        presenceWatch.clearWatches();
    }

    /**
     * Detaches the listener and cancels the refresh; a later setRecyclerView or
     * scheduleWatchRefresh attaches the listener again.
     */
    public void stopWatchAll() {
        Logger.info(Logger.LoggerModule.CONTACT, this, "stopWatchAll", "stop watch all");
        removeScrollListener();
        stopWatchRefresh();
    }
}
