/*
 * Sorted-list callback that orders rows by title and forwards changes to the adapter with a
 * one-shot payload set just before the change.
 */
package com.cisco.jabber.telephony.call.participants;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import app.contacts.TitledItem;

/**
 * Passes a participant list's changes to its adapter, rows ordered by title. A change carries the
 * payload set just before it, which is then cleared.
 */
public class ParticipantListCallback extends SortedListAdapterCallback<TitledItem> {
    private final RecyclerView.Adapter<?> adapter;
    private Object payload;

    public ParticipantListCallback(RecyclerView.Adapter<?> adapter) {
        super(adapter);
        this.adapter = adapter;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public int compare(TitledItem first, TitledItem second) {
        // A null title sorts as empty, at the front. The comparison is case-sensitive, so "Zoe"
        // comes before "adam".
        String firstTitle = first.getTitle() == null ? "" : first.getTitle();
        String secondTitle = second.getTitle() == null ? "" : second.getTitle();
        return firstTitle.compareTo(secondTitle);
    }

    @Override
    public boolean areContentsTheSame(TitledItem oldItem, TitledItem newItem) {
        return TextUtils.equals(oldItem.getTitle(), newItem.getTitle());
    }

    @Override
    public boolean areItemsTheSame(TitledItem first, TitledItem second) {
        // Rows match by equals. InvitedParticipantData does not override it, so its rows match
        // only the same object.
        return first.equals(second);
    }

    @Override
    public void onChanged(int position, int count) {
        // Only changes use the payload and clear it; inserts and removals leave it for the next
        // change.
        adapter.notifyItemRangeChanged(position, count, payload);
        payload = null;
    }
}
