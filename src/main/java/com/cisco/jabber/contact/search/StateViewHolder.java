/*
 * Binds the status row by passing its current state to the SearchItemStateView that must be the
 * row layout's root.
 */
package com.cisco.jabber.contact.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class StateViewHolder extends RecyclerView.ViewHolder {
    private SearchItemStateView stateView;

    public StateViewHolder(View itemView) {
        super(itemView);

        stateView = (SearchItemStateView) itemView;
    }

    public void bind(StateSearchItem stateSearchItem){
        stateView.setState(stateSearchItem.getState());
    }
}
