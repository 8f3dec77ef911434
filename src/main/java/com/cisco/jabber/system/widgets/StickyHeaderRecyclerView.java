/*
 * FrameLayout that takes its first child, after inflation, as its EmptyRecycleView;
 * setStickyHeaderAdapter stores a SearchResultsAdapter and hands it to that view.
 */
package com.cisco.jabber.system.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.contact.search.SearchResultsAdapter;

public class StickyHeaderRecyclerView extends FrameLayout {
    private SearchResultsAdapter adapter;
    private EmptyRecycleView recyclerView;

    public StickyHeaderRecyclerView(@NonNull final Context context,
                                    @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecycleView getWrappedRecyclerView() {
        return recyclerView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The first child in XML must be an EmptyRecycleView, or this cast throws; the field stays
        // null until here.
        recyclerView = (EmptyRecycleView) getChildAt(0);
    }

    public void setStickyHeaderAdapter(final SearchResultsAdapter adapter) {
        this.adapter = adapter;

        // Must be called after inflation finishes, since recyclerView is null before then.
        recyclerView.setAdapter(adapter);
    }
}
