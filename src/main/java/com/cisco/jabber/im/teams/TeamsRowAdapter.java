/*
 * Generic base for the Teams chat list adapters. It keeps its rows in one list, inflates
 * teams_bookmark_list_item for every row, and leaves holder creation and binding to the two
 * functions a subclass passes in. Subclasses fill the list through replaceItems. As a
 * ContactChangeListener it redraws every row whenever a URI or a contact changes. As a
 * ContactFinder it maps a row position to the contact whose presence that row shows.
 */
package com.cisco.jabber.im.teams;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.teams.mode.ContactChangeListener;
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import app.selection.SingleSelectAdapter;
import com.cisco.jabber.widget.update.ContactFinder;

/**
 * What the Teams chat list's adapters share: their items as teams_bookmark_list_item rows, all redrawn
 * when a contact changes.
 */
class TeamsRowAdapter<VH extends RecyclerView.ViewHolder, T> extends SingleSelectAdapter<VH, T>
        implements ContactChangeListener, ContactFinder {

    /**
     * Backing list for every position-based method. Subclasses may read it, but changes should go
     * through replaceItems so that the view is told.
     */
    protected final List<T> items = new ArrayList<>();
    private final Function<View, VH> holderFactory;
    private final BiConsumer<VH, T> binder;

    protected TeamsRowAdapter(Function<View, VH> holderFactory, BiConsumer<VH, T> binder) {
        this.holderFactory = holderFactory;
        this.binder = binder;
    }

    /**
     * Copies the given items rather than keeping the caller's list, so later changes to that list
     * do not reach the adapter until the next call. notifyDataSetChanged redraws every row, with
     * no per-item animations.
     */
    protected void replaceItems(List<? extends T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /** The peer of a one-to-one chat's row, whose presence the list watches; other rows show no one's. */
    @Override
    public Contact getContact(int position) {
        T item = items.get(position);
        // Only a TeamsBookmarkItem that is a one-to-one chat yields a contact, looked up by its
        // remote contact id. Group chats and every other item type give null.
        return item instanceof TeamsBookmarkItem && ((TeamsBookmarkItem) item).isP2PChat()
                ? ContactUtils.getContactByUri(((TeamsBookmarkItem) item).getRemoteContactId()) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onUriChanged(String uri) {
        // Any change redraws all rows, because the adapter does not track which rows show that URI
        // or contact.
        notifyDataSetChanged();
    }

    @Override
    public void onContactUpdated(Contact contact) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return holderFactory.apply(LayoutInflater.from(parent.getContext()).inflate(R.layout.teams_bookmark_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The subclass binder runs after the superclass's own binding, so whatever the binder sets
        // on the row wins.
        super.onBindViewHolder(holder, position);
        binder.accept(holder, items.get(position));
    }
}
