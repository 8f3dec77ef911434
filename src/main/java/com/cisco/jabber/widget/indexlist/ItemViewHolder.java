package com.cisco.jabber.widget.indexlist;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * bind receives the adapter's current constraint, which is null before any filter runs.
 */
public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {
    public ItemViewHolder(View view) {
        super(view);
    }

    /**
     * Process data item
     *
     * @param item A data item
     * @param constraint filter string
     */
    protected abstract void bind(T item, @Nullable CharSequence constraint);
}
