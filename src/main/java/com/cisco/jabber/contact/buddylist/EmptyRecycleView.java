/*
 * A RecyclerView that swaps itself for an empty view when its adapter has no rows. setAdapter
 * moves a data observer from the old adapter to the new one. Insert, remove and full-change
 * notifications then recompute which of the two views is shown.
 */
package com.cisco.jabber.contact.buddylist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecycleView extends RecyclerView
{
    private View emptyView;
    /**
     * Range-changed events are not handled because they never change the item count.
     */
    RecyclerView.AdapterDataObserver adapterObserver = new AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    public EmptyRecycleView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void updateEmptyState()
    {
        Adapter adapter = getAdapter();
        // Nothing happens until both an adapter and an empty view are set. setEmptyView doesn't
        // recompute, so setting it before setAdapter lets the initial state apply.
        if (adapter == null || emptyView == null) {
            return;
        }

        final boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // super.setVisibility is used because the override below would hide the empty view again
        // when this list goes INVISIBLE.
        super.setVisibility(empty ? INVISIBLE : VISIBLE);
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this.adapterObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this.adapterObserver);
        }

        super.setAdapter(adapter);
        updateEmptyState();
    }

    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Hiding the list from outside also hides the empty view, so neither stays on screen.
        if (this.emptyView != null && (visibility == View.GONE || visibility == View.INVISIBLE)) {
            this.emptyView.setVisibility(View.GONE);
        }
    }
}
