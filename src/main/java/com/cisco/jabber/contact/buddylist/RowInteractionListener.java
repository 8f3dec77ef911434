/*
 * Row callbacks: whether the row at a position is enabled, and press and release events for a
 * touched view.
 */
package com.cisco.jabber.contact.buddylist;

import android.view.View;

public interface RowInteractionListener
{
    interface ViewTouchListener {
        void onPressed(View targetView);
        void onReleased(View targetView);
    }

    boolean isRowEnabled(int position);
}
