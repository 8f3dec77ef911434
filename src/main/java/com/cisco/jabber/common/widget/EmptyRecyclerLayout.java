/*
 * Wraps a RecyclerView and an optional empty view in a FrameLayout and switches between them from
 * the adapter's item count. findChildren resolves both children once: after inflation, or on the
 * first getter call when the layout is built in code, creating a full-size RecyclerView when none
 * was inflated. setAdapter hands the adapter to that list and registers one shared observer on it.
 * Each insert, remove or full change then calls updateEmptyView, which works out visibility again
 * from getItemCount.
 */
package com.cisco.jabber.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView (child with id android.R.id.list, created when the layout has none) with an
 * optional empty view (child with id android.R.id.empty) that is shown instead of the list while
 * the adapter set through setAdapter has no items.
 */
public class EmptyRecyclerLayout extends FrameLayout {
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * The adapter that currently carries emptyObserver, kept so setAdapter can unregister it
     * before switching.
     */
    private RecyclerView.Adapter<?> observedAdapter;

    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerLayout(@NonNull Context context) {
        this(context, null);
    }

    public EmptyRecyclerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
    }

    private void findChildren() {
        // Runs only once: later calls return here, so an empty view added after the first lookup
        // is never picked up.
        if (recyclerView != null) {
            return;
        }
        View list = findViewById(android.R.id.list);
        if (list instanceof RecyclerView) {
            recyclerView = (RecyclerView) list;
        } else {
            recyclerView = new RecyclerView(getContext());
            recyclerView.setId(android.R.id.list);
            // Index 0 puts the list first in drawing order, so an inflated empty view draws above
            // it.
            addView(recyclerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        emptyView = findViewById(android.R.id.empty);
    }

    @NonNull
    public RecyclerView getRecyclerView() {
        findChildren();
        return recyclerView;
    }

    @Nullable
    public View getEmptyView() {
        findChildren();
        return emptyView;
    }

    /** Sets the list's adapter and follows its item count to show or hide the empty view. */
    public void setAdapter(@Nullable RecyclerView.Adapter<?> adapter) {
        // Unregistering first keeps the observer on one adapter at a time; registering an observer
        // that is already registered throws IllegalStateException, which would otherwise happen
        // when the same adapter is set twice.
        if (observedAdapter != null) {
            observedAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        observedAdapter = adapter;
        getRecyclerView().setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        // A null adapter counts as empty; for example after setAdapter(null) the empty view is
        // VISIBLE and the list INVISIBLE. Moves and in-place changes keep the count, so the
        // observer does not listen for them.
        boolean empty = observedAdapter == null || observedAdapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }
}
