/*
 * Builds the row list behind the search results adapter and tells the adapter when it changes. The
 * list is handed to the adapter once in the constructor and then edited in place, so every change
 * must be followed by a notify call. A search normally runs setQuery, then showResults, then
 * updateState, which decides the single status row that sits at the end of the list.
 */
package com.cisco.jabber.contact.search;

import android.util.Pair;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;

import app.search.ui.HeaderItem;
import app.search.ui.RowItem;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

import java.util.ArrayList;
import java.util.List;

class SearchItemsBuilder {
    private final List<RowItem> items = new ArrayList<>();
    private final SearchResultsAdapter adapter;
    /**
     * One status row is reused for every search; showResults adds it at most once after clearing
     * the list, and updateState removes it when there is nothing to report.
     */
    private final StateSearchItem stateItem;
    /**
     * Set by showResults when recents matched but the directory returned nothing, and read by
     * updateState to choose the empty state.
     */
    private boolean noResults;
    private String query;

    private EmptyRecycleView recyclerView;

    SearchItemsBuilder(SearchResultsAdapter adapter, boolean withRecents) {
        this.adapter = adapter;
        this.stateItem = new StateSearchItem();
        if (withRecents) {
            addRecentContacts();
        }
        adapter.setItems(items);
    }

    private void addRecentContacts() {
        List<Contact> recentContacts = JcfServiceManager.getInstance().getContactManager().getRecentContactsManager().getRecentContacts();
        if (recentContacts != null) {
            items.add(new HeaderItem(R.string.start_chat_recent));
            for (Contact contact : recentContacts) {
                // Each row captures the query held at this moment; rows added from the constructor
                // get null because no query is set yet.
                items.add(new ContactSearchItem(contact, query));
            }
        }
    }

    public void setRecyclerView(EmptyRecycleView recyclerView) {
        this.recyclerView = recyclerView;
    }

    void clearItems() {
        items.clear();
        notifyChanged();
    }

    void showResults(Pair<List<Contact>, List<Contact>> pair) {
        items.clear();
        noResults = false;
        if (pair != null) {
            if (!JabberUtils.isListEmpty(pair.first)) {
                items.add(new HeaderItem(R.string.search_item_group_recents));
                for (Contact contact : pair.first) {
                    items.add(new ContactSearchItem(contact, query));
                }
            }
            // Worked example: two recent matches and no directory matches give a recents header,
            // two contacts, a directory header and the status row, five rows, with noResults set;
            // with both lists empty no rows and no status row are added.
            if (!JabberUtils.isListEmpty(pair.first) || !JabberUtils.isListEmpty(pair.second)) {
                items.add(new HeaderItem(R.string.search_item_group_directory));
                for (Contact contact : pair.second) {
                    items.add(new ContactSearchItem(contact, query));
                }
                if (JabberUtils.isListEmpty(pair.second)) {
                    noResults = true;
                }
            }
        }
        if (!items.isEmpty()) {
            stateItem.setState(SearchItemStateView.State.SEARCHING);
            items.add(stateItem);
        }
        adapter.notifyDataSetChanged();
    }

    void updateState(boolean hasServerError, boolean hasUnidirectionalContact) {
        // Priority order: server error, then a unidirectional contact, then no results; with none
        // of these the status row is dropped.
        if (hasServerError) {
            stateItem.setState(SearchItemStateView.State.NEED_NEW_SESSION);
        } else if (hasUnidirectionalContact) {
            stateItem.setState(SearchItemStateView.State.FUZZY);
        } else if (noResults) {
            stateItem.setState(SearchItemStateView.State.EMPTY);
        } else {
            items.remove(stateItem);
        }
        notifyChanged();
    }

    void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    void resetToRecents() {
        items.clear();
        addRecentContacts();
        notifyChanged();
    }

    void setQuery(String query) {
        this.query = query;
        items.clear();
        noResults = false;
        notifyChanged();
    }

    void showSearching() {
        stateItem.setState(SearchItemStateView.State.SEARCHING);
        notifyChanged();
    }

    /**
     * setRecyclerView must be called before this and refreshPresence.
     */
    void refreshPhoto(String contactUri, String photoPath) {
        AdapterPayloadDispatcher.notifyPhoto(recyclerView, adapter, contactUri, photoPath);
    }

    public void refreshPresence(Contact contact) {
        AdapterPayloadDispatcher.notifyPresence(recyclerView, adapter, contact.getUri());
    }
}
