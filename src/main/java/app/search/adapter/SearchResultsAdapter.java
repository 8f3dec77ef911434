/*
 * Concrete adapter that flattens recent and directory search results into one list of Integer
 * header rows, contacts and a trailing state footer. setSearchResults builds the list ending in a
 * SEARCHING footer, and updateFooter later replaces or removes that footer. setSearchQuery empties
 * the list for a new query. While the adapter is attached, a data observer announces the item
 * count for accessibility after each full change.
 */
package app.search.adapter;

import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AccessibilityUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import contacts.ContactList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SearchResultsAdapter extends ContactListAdapter {
    private final List<Object> items = new ArrayList<>();
    /**
     * True only when a directory section was added with no contacts; updateFooter then shows
     * EMPTY.
     */
    private boolean noDirectoryResults;

    public SearchResultsAdapter(ContactList selectionModel) {
        super(selectionModel);
    }

    public SearchResultsAdapter(HashSet<String> excludedUris, ContactList selectionModel) {
        super(excludedUris, selectionModel);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Integers are headers, Contacts are contact rows, and anything else is a state row.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof Integer) {
            return R.layout.list_item_header;
        }
        if (item instanceof Contact) {
            return R.layout.list_item_contact;
        }

        return R.layout.search_item_state;
    }

    private RecyclerView.AdapterDataObserver adapterDataObserver;
    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // A new observer is made per attach. It reacts only to full changes (onChanged), such as
        // notifyDataSetChanged.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        };
        registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        if (adapterDataObserver != null) {
            unregisterAdapterDataObserver(adapterDataObserver);
        }
    }

    /**
     * E.g. recents [A] and directories [] give [recent header, A, directory header, SEARCHING]
     * with noDirectoryResults true. Recents [] and directories [B] give [directory header, B,
     * SEARCHING]. Two empty lists or null leave no rows and no footer.
     */
    public void setSearchResults(Pair<List<Contact>, List<Contact>> results) {
        this.items.clear();
        noDirectoryResults = false;
        if (results != null) {
            // Both lists in the pair are dereferenced, so neither may be null.
            List<Contact> recents = results.first;
            if (!recents.isEmpty()) {
                this.items.add(R.string.start_chat_recent);
                this.items.addAll(recents);
            }
            List<Contact> directories = results.second;
            if (!recents.isEmpty() || !directories.isEmpty()) {
                this.items.add(R.string.search_item_group_directory);
                this.items.addAll(directories);
                noDirectoryResults = directories.isEmpty();
            }
        }
        if (!items.isEmpty()) {
            this.items.add(SearchItemStateView.State.SEARCHING);
        }

        notifyDataSetChanged();
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
        items.clear();
        noDirectoryResults = false;
        notifyDataSetChanged();
    }

    /**
     * Expects the last item to be the footer. An expired session wins over fuzzy, which wins over
     * empty directory results. Otherwise the footer is removed.
     */
    public void updateFooter(boolean isSessionExpired, boolean isFuzzy) {
        if (!items.isEmpty()) {
            int lastIndex = items.size() - 1;
            if (isSessionExpired) {
                items.set(lastIndex, SearchItemStateView.State.NEED_NEW_SESSION);
                notifyItemChanged(lastIndex);
            } else {
                if (isFuzzy) {
                    items.set(lastIndex, SearchItemStateView.State.FUZZY);
                    notifyItemChanged(lastIndex);
                } else if (noDirectoryResults) {
                    items.set(lastIndex, SearchItemStateView.State.EMPTY);
                    notifyItemChanged(lastIndex);
                } else {
                    items.remove(lastIndex);
                    notifyItemRemoved(lastIndex);
                }
            }
        }
    }
}
