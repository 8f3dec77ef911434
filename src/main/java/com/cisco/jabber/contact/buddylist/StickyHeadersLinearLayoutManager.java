/*
 * Lays out a vertical list and adds one extra child that copies the current group's header at the
 * top. updateStickyHeader runs after each real layout and each scroll. It finds the first row
 * reaching below the top padding, walks back to that row's header, binds a copy through the
 * recycler once the header row has scrolled off, and pushes the copy up as the next header comes
 * near. Every base-class method that scans children is wrapped in detachStickyHeader and
 * attachStickyHeader, so positions and scrollbar values describe only real rows.
 */
package com.cisco.jabber.contact.buddylist;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list whose group header stays at the top while the rows of its group scroll under it;
 * the next header pushes it out. Headers are the rows the adapter reports as expandable. The
 * stuck header is an extra view bound by the adapter; it is taken off the list while the base
 * class lays out, scrolls or counts its children, so the base class sees only the list's rows.
 */
public class StickyHeadersLinearLayoutManager<T extends ExpandableGroupAdapter> extends LinearLayoutManager {
    /**
     * Null unless the RecyclerView's adapter is an ExpandableGroupAdapter; while it is null no
     * header is ever stuck.
     */
    private T adapter;
    private View stickyHeader;
    /**
     * Adapter position bound into stickyHeader, or NO_POSITION when none is shown; compared in
     * updateStickyHeader to decide whether the view can be reused.
     */
    private int stickyHeaderPosition = RecyclerView.NO_POSITION;

    public StickyHeadersLinearLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @SuppressWarnings("unchecked")
    private void setAdapter(RecyclerView.Adapter newAdapter) {
        adapter = newAdapter instanceof ExpandableGroupAdapter ? (T) newAdapter : null;
        stickyHeaderPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Picks up the adapter the RecyclerView already holds on attach, in addition to the
        // changes reported through onAdapterChanged.
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        setAdapter(newAdapter);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The data may have changed, so the stuck header is bound again after the layout.
        if (stickyHeader != null) {
            // Taken out before super, so the base layout neither places nor scraps it as a list
            // row.
            removeAndRecycleView(stickyHeader, recycler);
            stickyHeader = null;
            stickyHeaderPosition = RecyclerView.NO_POSITION;
        }
        super.onLayoutChildren(recycler, state);
        // Pre-layout is the pass for predictive animations; the header is placed only in the real
        // pass.
        if (!state.isPreLayout()) {
            updateStickyHeader(recycler);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Detached during the scroll so the base class neither moves it with the rows nor recycles
        // it as off screen; updateStickyHeader places it again afterwards.
        detachStickyHeader();
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        attachStickyHeader();
        updateStickyHeader(recycler);
        return scrolled;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Here and in the methods below, the header is detached while the base class scans
        // children; left attached, it would be scanned as a row and could report the header's
        // adapter position among the visible items and skew the scrollbar values.
        detachStickyHeader();
        int value = super.computeVerticalScrollOffset(state);
        attachStickyHeader();
        return value;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        detachStickyHeader();
        int value = super.computeVerticalScrollExtent(state);
        attachStickyHeader();
        return value;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        detachStickyHeader();
        int value = super.computeVerticalScrollRange(state);
        attachStickyHeader();
        return value;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        detachStickyHeader();
        int value = super.findFirstVisibleItemPosition();
        attachStickyHeader();
        return value;
    }

    @Override
    public int findFirstCompletelyVisibleItemPosition() {
        detachStickyHeader();
        int value = super.findFirstCompletelyVisibleItemPosition();
        attachStickyHeader();
        return value;
    }

    @Override
    public int findLastVisibleItemPosition() {
        detachStickyHeader();
        int value = super.findLastVisibleItemPosition();
        attachStickyHeader();
        return value;
    }

    @Override
    public int findLastCompletelyVisibleItemPosition() {
        detachStickyHeader();
        int value = super.findLastCompletelyVisibleItemPosition();
        attachStickyHeader();
        return value;
    }

    private void detachStickyHeader() {
        if (stickyHeader != null) {
            detachView(stickyHeader);
        }
    }

    private void attachStickyHeader() {
        if (stickyHeader != null) {
            attachView(stickyHeader);
        }
    }

    private boolean isHeader(int position) {
        // Needs adapter to be non-null; updateStickyHeader calls it only inside its adapter check.
        return position >= 0 && position < adapter.getItemCount() && adapter.isExpandable(position);
    }

    /**
     * Finds the row at the top, the header of its group and the next header below; shows the
     * group's header at the top when its own row has scrolled away.
     */
    private void updateStickyHeader(RecyclerView.Recycler recycler) {
        int headerPosition = RecyclerView.NO_POSITION;
        View nextHeaderView = null;
        View headerView = null;
        int top = getPaddingTop();
        if (adapter != null) {
            int anchorPosition = RecyclerView.NO_POSITION;
            // Walks the children in order; the first one whose decorated bottom is below the top
            // padding is the anchor, the topmost row still showing.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child == stickyHeader) {
                    continue;
                }
                int position = getPosition(child);
                if (anchorPosition == RecyclerView.NO_POSITION) {
                    if (getDecoratedBottom(child) > top) {
                        anchorPosition = position;
                        // Walks back from the anchor to the nearest header, the anchor itself
                        // included; if there is none, headerPosition stays NO_POSITION and no
                        // header is stuck.
                        for (int p = position; p >= 0; p--) {
                            if (isHeader(p)) {
                                headerPosition = p;
                                break;
                            }
                        }
                        if (position == headerPosition) {
                            headerView = child;
                        }
                    }
                } else if (nextHeaderView == null && isHeader(position)) {
                    // The first header after the anchor is the one that pushes the stuck copy out.
                    nextHeaderView = child;
                }
            }
        }
        // A header whose own row is still on screen needs no copy at the top.
        if (headerPosition == RecyclerView.NO_POSITION || headerView != null) {
            if (stickyHeader != null) {
                removeAndRecycleView(stickyHeader, recycler);
                stickyHeader = null;
                stickyHeaderPosition = RecyclerView.NO_POSITION;
            }
            return;
        }
        // A copy already bound to the same position is kept and only laid out again.
        if (stickyHeader == null || stickyHeaderPosition != headerPosition) {
            if (stickyHeader != null) {
                removeAndRecycleView(stickyHeader, recycler);
            }
            // getViewForPosition binds the view through the adapter, so the copy shows current
            // data.
            stickyHeader = recycler.getViewForPosition(headerPosition);
            addView(stickyHeader);
            measureChildWithMargins(stickyHeader, 0, 0);
            stickyHeaderPosition = headerPosition;
        }
        int height = getDecoratedMeasuredHeight(stickyHeader);
        int offset = 0;
        // Push-up example: with top 0, height 48 and the next header's top at 30, offset is 30 -
        // 48 = -18, so the copy spans -18 to 30 and its bottom meets the next header. With that
        // top at 60 the offset stays 0.
        if (nextHeaderView != null && getDecoratedTop(nextHeaderView) < top + height) {
            offset = getDecoratedTop(nextHeaderView) - (top + height);
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        layoutDecoratedWithMargins(stickyHeader, left, top + offset, right, top + offset + height);
    }
}
