/*
 * Mutable status row, type 3, whose state chooses which message the status view shows; it starts
 * with no state.
 */
package com.cisco.jabber.contact.search;

import app.search.ui.RowItem;

public class StateSearchItem implements RowItem {
    private SearchItemStateView.State state;

    public SearchItemStateView.State getState() {
        return state;
    }

    public void setState(SearchItemStateView.State state) {
        this.state = state;
    }

    @Override
    public int getType() {
        return 3;
    }
}
