package app.selection;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.startup.DynamicUIUtil;

import java.util.Objects;

/**
 * Adapter that keeps at most one selected item, shows it with the activated view state, and shows
 * or hides the android.R.id.empty view as the item count changes. Selection only applies while
 * selectionEnabled is true.
 */
public abstract class SingleSelectAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {

    public interface SelectionListener<T> {
        /**
         * Called when an item is clicked
         *
         * @param view The view of the item that was clicked
         * @param item clicked item
         */
        void onItemClicked(View view, T item);

        /**
         * Called when the selection is cleared because the selected item is no longer present.
         */
        void onSelectionCleared();
    }

    private SelectionListener<T> selectionListener;
    /**
     * Boxed so null means not yet decided. setSelectionEnabled must be called, or the adapter
     * attached, before binding or clicking, because those paths unbox it.
     */
    private Boolean selectionEnabled;

    private RecyclerView recyclerView;
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Kept as an item, not a position, and matched back to positions through isSameItem.
     */
    private T selectedItem = null;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;


    /**
     * Attaches necessary listeners to an item.
     */
    @Override
    @CallSuper
    public void onBindViewHolder(VH holder, int position) {
        final View heldView = holder.itemView;
        // All item views share the same listener instances; the position is looked up at click
        // time, so they stay valid across recycling.
        attachClickListener(heldView);
        attachLongClickListener(heldView);

        // Set on every bind so a recycled view does not keep the highlight of the item it showed
        // before.
        if (selectionEnabled) {
            holder.itemView.setActivated(isSameItem(getItem(position), selectedItem));
        }
    }

    /**
     * Returns the item at the given adapter position.
     */
    protected abstract T getItem(int position);

    /**
     * Called when the adapter is attached to a RecyclerView.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // A setSelectionEnabled call made before attaching takes precedence over the tablet-view
        // default.
        if (selectionEnabled == null) {
            setSelectionEnabled(DynamicUIUtil.isTabletView(recyclerView));
        }

        // Put an empty view watcher.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                clearSelectionIfMissing();
                updateEmptyView();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                clearSelectionIfMissing();
                updateEmptyView();
            }

            // An insertion cannot remove the selected item, so only the empty view is updated
            // here.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                clearSelectionIfMissing();
                updateEmptyView();
            }
        };
        // Registered on attach and unregistered on detach, so data changes are only watched while
        // attached.
        registerAdapterDataObserver(dataObserver);

        // Trigger it now to handle the case of attached with empty data.
        updateEmptyView();
    }

    /**
     * Called when the adapter is detached from a RecyclerView.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        unregisterAdapterDataObserver(dataObserver);

    }


    /**
     * Two items are equal iff the underlying data is equal.
     * <p>
     * Index of the item does not matter.
     * @param itemA A non-null item.
     * @param itemB A non-null item.
     * @return Whether the items represent the same item.
     */
    public boolean itemsEqual(@NonNull T itemA, @NonNull T itemB) {
        return Objects.equals(itemA, itemB);
    }


    /**
     * When selection is enabled, clears the selected item and notifies the
     * listener if there is no selected item or it is no longer among the
     * adapter's items.
     */
    void clearSelectionIfMissing() {
        if (this.selectionEnabled) {
            // Also fires when nothing was selected, so onSelectionCleared can arrive without any
            // earlier selection.
            if (selectedItem == null || !containsItem(selectedItem)) {
                selectedItem = null;
                if (selectionListener != null) {
                    selectionListener.onSelectionCleared();
                }
            }
        }
    }

    boolean containsItem(T item) {
        // A linear scan, so each data change costs one isSameItem call per item while selection is
        // enabled.
        final int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (isSameItem(item, getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two items and returns whether they may represent the same data.
     * <p>
     * If both items are null or if they are non-null and the items are equal,
     * they may represent the same item.
     *
     * If one item is null but the other is not, they represent different items.
     *
     * If both items are non-null, we defer to
     * {@link #itemsEqual(Object, Object)} -- meaning the default
     * implementation uses {@link Objects#equals(Object, Object)}.  Override if other
     * comparison logic is desired.
     *
     * @param itemA The first item (may be null).
     * @param itemB The second item (may be null).
     * @return Whether the items may represent the same data.
     */
    boolean isSameItem(final T itemA, final T itemB) {
        if (itemA != null && itemB != null) {
            return this.itemsEqual(itemA, itemB);
        } else {
            // Reached only when at least one item is null: two nulls match, and a single null does
            // not.
            return (itemA == null) == (itemB == null);
        }
    }

    private void attachClickListener(View view) {
        if (this.clickListener == null) {
            // Created once and then reused for every view, as long as createClickListener returns
            // non-null.
            clickListener = this.createClickListener();
        }

        view.setOnClickListener(this.clickListener);
    }

    /**
     * Create a new click listener.  This can be overridden if the item view contains
     * multiple views that require click handling and the view should be handled differently.
     *
     * Stock implementation behavior is to mark the item as selected.
     *
     * @return A new click listener.
     */
    public View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is resolved on click because a position captured at bind time can
                // be stale after inserts or removals.
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(v);
                if (vh == null) {
                    // The view is not associated with a view holder.
                    return;
                }

                final int position = vh.getAdapterPosition();
                // Ignores clicks on views whose item was removed or is not yet laid out, and
                // positions past the current count.
                if (position == RecyclerView.NO_POSITION || position >= getItemCount()) {
                    return;
                }

                final T item = getItem(position);
                // The cast holds because this adapter created the holders of its own item views.
                onItemClick(v, item, (VH) vh);
            }
        };
    }

    void onItemClick(View view, T item, VH holder) {
        if (selectionEnabled) {
            // If the clicked view represents a new kind of item, change
            // the selected item content.
            if (!isSameItem(selectedItem, item)) {
                // The old index is looked up before selectedItem changes, because indexOfItem
                // searches by item.
                final int oldSelectIndex = indexOfItem(selectedItem);
                selectedItem = item;
                // Mark the old item as unselected
                setItemActivated(oldSelectIndex, false);
                // Mark the new item as selected.
                holder.itemView.setActivated(true);
            }
        }

        // The listener hears every click, including repeat clicks on the selected item and clicks
        // while selection is disabled.
        if (selectionListener != null) {
            selectionListener.onItemClicked(view, item);
        }
    }

    private void attachLongClickListener(View view) {
        if (this.longClickListener == null) {
            longClickListener = this.createLongClickListener();
        }

        view.setOnLongClickListener(this.longClickListener);
    }

    /**
     * Create a new long click listener.  This can be overridden if the item view contains
     * multiple views that require click handling and the view should be handled differently.
     *
     * Default implementation does nothing.
     *
     * @return A long click listener, or null.
     */
    public View.OnLongClickListener createLongClickListener() {
        return null;
    }

    /**
     * @param selected the index of the item to show as a selected
     * @param activated whether the item is selected or not.
     */
    private void setItemActivated(int selected, boolean activated) {
        if (selected >= 0 && selected < getItemCount()) {
            // A holder on screen is updated directly. Otherwise notifyItemChanged rebinds the
            // item, and onBindViewHolder sets the state from selectedItem.
            final RecyclerView.ViewHolder vh = findViewHolderAt(selected);
            if (vh != null) {
                vh.itemView.setActivated(activated);
            } else {
                notifyItemChanged(selected);
            }
        }
    }

    private int indexOfItem(T item) {
        for (int index = 0; index < getItemCount(); index++) {
            if (isSameItem(getItem(index), item)) {
                return index;
            }
        }
        // A null item matches the first null entry. When nothing matches, NO_POSITION is returned,
        // and setItemActivated ignores it.
        return RecyclerView.NO_POSITION;
    }


    private RecyclerView.ViewHolder findViewHolderAt(int index) {
        // The adapter must be attached, because recyclerView stays null until the first attach.
        return this.recyclerView.findViewHolderForAdapterPosition(index);
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(T selectedItem) {
        // The listener is not notified and membership is not checked. An absent item highlights
        // nothing and is cleared at the next data change while selection is enabled.
        int oldSelectIndex = indexOfItem(this.selectedItem);
        this.selectedItem = selectedItem;
        setItemActivated(oldSelectIndex, false);
        if (this.selectedItem != null) {
            setItemActivated(indexOfItem(this.selectedItem), true);
        }

    }

    public void setSelectionListener(SelectionListener<T> l) {
        selectionListener = l;
    }

    private void updateEmptyView() {
        // Searches the whole subtree of the RecyclerView's parent, which must be a ViewGroup while
        // attached.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        View emptyView = parent.findViewById(android.R.id.empty);
        if (emptyView == null) {
            return;
        }

        if (getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
