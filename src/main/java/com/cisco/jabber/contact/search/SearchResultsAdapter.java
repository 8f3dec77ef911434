/*
 * Renders a shared list of search rows, headers, contacts and a status row, choosing a view holder
 * by each row's type and passing contact taps to the listener. The list is owned and edited by its
 * builder; setItems must run before the adapter is queried, since getItemCount reads it directly.
 * While attached to a RecyclerView it announces the row count for accessibility after every full
 * data change.
 */
package com.cisco.jabber.contact.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.widget.update.ContactFinder;

import app.compat.AccessibilityUtils;
import app.search.ui.HeaderItem;
import app.search.ui.HeaderViewHolder;
import app.search.ui.RowItem;

import java.util.List;

// View types: 1 = header, 2 = contact, 3 = state view
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactFinder {
    private List<RowItem> items;
    private ContactClickListener listener;
    private RecyclerView.AdapterDataObserver dataObserver;

    public SearchResultsAdapter(ContactClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Contact getContact(int index) {
        // Returns the contact only for contact rows inside the list; header rows, the status row
        // and indices past the end give null.
        if (index < getItemCount()) {
            RowItem item = getItem(index);
            if (item.getType() == 2) {
                return ((ContactSearchItem) item).getContact();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    public void setItems(List<RowItem> items) {
        this.items = items;
    }

    public RowItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The count announced includes header and status rows, so two contacts under one header
        // with a status row announce 4.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
            }
        };
        registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Null only if the adapter is detached without having been attached first.
        if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type picks the cast, so the row at this position must have the
        // same type as when the holder was created.
        switch (holder.getItemViewType()) {
            case 1:
                ((HeaderViewHolder) holder).bind((HeaderItem) items.get(position));
                break;
            case 2:
                ((ContactViewHolder) holder).bind((ContactSearchItem) items.get(position), listener);
                break;
            case 3:
                ((StateViewHolder) holder).bind((StateSearchItem) items.get(position));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater;
        // Each type inflates a different layout whose root view the matching holder casts; other
        // values return no holder.
        switch (viewType) {
            case 1:
                layoutInflater = LayoutInflater.from(parent.getContext());
                View headerItem = layoutInflater.inflate(R.layout.search_item_group, parent, false);
                return new HeaderViewHolder(headerItem);
            case 2:
                layoutInflater = LayoutInflater.from(parent.getContext());
                View contactItem = layoutInflater.inflate(R.layout.search_item_contact, parent, false);
                return new ContactViewHolder(contactItem);
            case 3:
                layoutInflater = LayoutInflater.from(parent.getContext());
                View stateItem = layoutInflater.inflate(R.layout.search_item_state, parent, false);
                return new StateViewHolder(stateItem);
        }
        return null;
    }

    public interface ContactClickListener {
        void onContactClicked(Contact contact);
    }
}
