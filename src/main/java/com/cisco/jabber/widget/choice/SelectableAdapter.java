package com.cisco.jabber.widget.choice;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import app.startup.DynamicUIUtil;
import app.startup.TapjackProtectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.compat.ActivityFinder;
import app.selection.CheckBoxViewHolder;

/**
 * Base class for RecyclerView adapters with selectable list items.
 *
 * By default, all SelectableAdapters will support long-pressing to enter multi-select mode.
 * The CAB that appears during multi-select mode can have a {@link RepeatSpinner} attached to it.
 *
 * <p>
 * <b>Multiple-selection:</b> Multiple items can be selected by long-pressing and selecting additional items.
 * </p>
 *
 * <p>
 * <b>Single-selection:</b> Only one item can be selected at a time.
 * </p>
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder, T> extends RecyclerView.Adapter<VH> {
    private RecyclerView recyclerView;
    private SelectionListener<T> selectionListener;
    /**
     * True from enterSelectionMode until onDestroyActionMode. It is set before the action mode
     * exists, unlike the check in isInSelectionMode.
     */
    private boolean selectionMode = false;
    /**
     * Holds item objects, not positions, so selections survive reordering. The data observer
     * prunes entries that disappear.
     */
    private List<T> selectedItems = new ArrayList<>(10);
    private ActionMode actionMode;
    private RecyclerView.AdapterDataObserver dataObserver;
    private SelectionModeHelper selectionHelper;
    /**
     * null means not configured yet, and onAttachedToRecyclerView then defaults it from the tablet
     * check. It is unboxed in click, bind and stale-selection code, so it must be resolved before
     * those run.
     */
    private Boolean selectionEnabled;
    private boolean longPressToSelect = true;

    /**
     * Interface that provides callbacks when item selection state changes
     * either in multiple- or single-selection mode.
     * Implementations should use this listener to respond to various selection events
     * in the adapter.
     */
    public interface SelectionListener<T> extends ActionMode.Callback {
        /**
         * Callback that is fired when the item is clicked in whatever list it is represented in.
         * This is not called while in multi-selection mode.
         */
        void onItemClicked(View view, T item);

        /**
         * Callback that is fired when an item is toggled in multi-selection mode.
         *
         * The ActionMode is passed in. The clients may retrieve the selected items through {@link SelectableAdapter#getSelectedItems()}.
         */
        void onSelectionCountChanged(ActionMode actionMode, int selectedCount);

        /**
         * Callback that is fired when the single selected item no longer exists in the adapter and the selection was cleared.
         */
        void onSingleSelectionCleared();
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Multi-select is entered before the click is handled, so the pressed item becomes the
            // first selection. With longPressToSelect off this does nothing, and the long press
            // acts as an ordinary click.
            enterSelectionMode();

            final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder == null) return true; // don't continue if the holder isn't found;

            // NO_POSITION while the adapter has pending updates; such presses are ignored.
            final int position = holder.getAdapterPosition();

            // check for no selection or out-of-bounds
            if (position != RecyclerView.NO_POSITION && position < getItemCount()) {
                final T item = getItem(position);
                handleItemClick(view, item, (VH) holder);

                // Refresh the item's view
                notifyItemChanged(position);
            }

            // Consuming the long press keeps the click listener from firing for the same touch.
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder == null) return; // don't continue if we can't find the selected view

            final int position = holder.getAdapterPosition();

            // check for no selection or out-of-bounds
            if (position != RecyclerView.NO_POSITION && position < getItemCount()) {
                final T item = getItem(position);
                handleItemClick(view, item, (VH) holder);
            }
        }
    };

    /**
     * Removes selected items that are out of bounds/no longer exist in the adapter when the dataset changed
     * in a way that the items are no longer present (such as removal). This will also remove all selections
     * if the adapter's item count is 0.
     */
    private void removeStaleSelections() {
        if (!selectionMode) return;

        // Clear all selections if count is 0
        if (getItemCount() == 0) {
            selectedItems.clear();
            // Finishing the action mode runs onDestroyActionMode, which resets the remaining
            // multi-select state.
            finishSelectionMode();
            return;
        }

        // Clear stale selections
        for (int i = selectedItems.size() - 1; i >= 0; --i) {
            T item = selectedItems.get(i);
            if (!containsItem(item)) {
                selectedItems.remove(i);
            }
        }

        // If stale items were present then we need to notify the selection change
        notifySelectionChanged();
    }

    /**
     * Clears the selected item when it is removed if it is not a null object, if in single-selection
     * mode, if a selection exists, and if the item does not exist in the adapter's dataset.
     */
    private void clearStaleSingleSelection() {

        if (!selectionEnabled) {
            return;
        }

        // Remove selection if the item does not exist
        if (singleSelectedItem != null && !containsItem(singleSelectedItem)) {
            singleSelectedItem = null;

            if (selectionListener != null) {
                selectionListener.onSingleSelectionCleared();
            }
        }
    }

    /**
     * Compares two items safely even if they are null.
     *
     * @param item1 first item
     * @param item2 second item
     * @return true if both objects are null, false if only one of them is null.
     * The result depends on {@link SelectableAdapter#areItemsEqual(T, T)} if both items are not null.
     */
    private boolean itemsMatch(final T item1, final T item2) {
        // (null, null) gives true and (null, x) gives false. Two non-null items are decided by
        // areItemsEqual.
        return (item1 == null || item2 == null) ? ((item1 == null) == (item2 == null)) : areItemsEqual(item1, item2);
    }

    /**
     * Clears the current selected list and notifies the recycler view's items and the selection helper.
     */
    private void clearSelection() {
        // Rebinds every row so their checkboxes clear, then updates the spinner and menu items.
        selectedItems.clear();
        notifyItemRangeChanged(0, getItemCount());
        notifySelectionChanged();
    }

    private int findPosition(T item) {
        for (int i = 0; i < getItemCount(); ++i) {
            T tmpItem = getItem(i);
            if (itemsMatch(tmpItem, item)) {
                return i;
            }
        }
        // -1 when absent, which setItemActivated ignores.
        return -1;
    }

    private RecyclerView.ViewHolder findViewHolder(int position) {
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    private void setupSelectionHelper(ActionMode mode) {
        if (selectionHelper != null) {
            selectionHelper.start(recyclerView.getContext(), mode, new SelectionModeHelper.SelectionModeListener() {
                @Override
                public void selectAll() {
                    SelectableAdapter.this.selectAll();
                }

                @Override
                public void clearAll() {
                    clearSelection();
                }
            });
        }
    }

    /**
     * Determines if the adapter contains item instances that reference the same object or have the same value through {@link SelectableAdapter#areItemsEqual(T, T)}
     *
     * @return true if one of the adapter's items are equivalent to the given item.
     */
    private boolean containsItem(final T item) {
        for (int i = 0, c = getItemCount(); i < c; ++i) {
            if (itemsMatch(item, getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests to see if the item at the provided position matches the selected item.
     *
     * @param position Position of the item to check
     * @return true if the adapter item at the position exists within the set of selected items and
     * false if the item at the position is not currently selected.
     */
    private boolean isItemSelected(final int position) {
        T item = getItem(position);
        for (T obj : selectedItems) {
            if (itemsMatch(obj, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the item at the given position is the single selected item.
     */
    protected boolean isSingleSelected(final int position) {
        return itemsMatch(getItem(position), singleSelectedItem);
    }

    protected abstract T getItem(int position);

    private void setHolderChecked(VH holder, boolean checked) {
        if (holder instanceof CheckBoxViewHolder) {
            ((CheckBoxViewHolder) holder).checkBox.setChecked(checked);
        }
    }

    private void handleItemClick(final View view, T item, final VH holder) {
        // Handle item click depending on which mode we're in
        if (selectionMode) {
            if (holder instanceof CheckBoxViewHolder) {
                // Toggling uses the list's equals()-based contains and remove rather than
                // areItemsEqual. Rows that are not a CheckBoxViewHolder are never selected but
                // still report the count.
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item);
                    setHolderChecked(holder, false);
                } else {
                    selectedItems.add(item);
                    setHolderChecked(holder, true);
                }
            }

            // Notify that the item(s) were selected
            notifySelectionChanged();
            if (selectionListener != null) {
                selectionListener.onSelectionCountChanged(actionMode, selectedItems.size());
            }
        } else {
            if (selectionEnabled) {
                T oldItem = singleSelectedItem;
                // Reference comparison: clicking the same instance leaves activation alone but
                // still reaches onItemClicked. The old position is looked up before
                // singleSelectedItem is replaced.
                if (oldItem != item) {
                    int oldPosition = findPosition(oldItem);
                    singleSelectedItem = item;
                    // The old row may be off screen, so setItemActivated falls back to a rebind.
                    // The new row is activated after it through its own holder, as an equal old
                    // item reloaded into the clicked row is found at the clicked position.
                    setItemActivated(oldPosition, false);
                    holder.itemView.setActivated(true);
                }
            }
            if (selectionListener != null) {
                selectionListener.onItemClicked(view, item);
            }
        }
    }

    /**
     * Select all the items.
     */
    private void selectAll() {
        // Cleared first so a repeated select-all never duplicates entries.
        selectedItems.clear();
        for (int i = 0, c = getItemCount(); i < c; ++i) {
            selectedItems.add(getItem(i));
        }
        notifyItemRangeChanged(0, getItemCount());
        notifySelectionChanged();
    }

    private void updateEmptyView() {
        // The empty view is looked up among the views under the RecyclerView's parent, which must
        // be a ViewGroup.
        View emptyView = ((ViewGroup) recyclerView.getParent()).findViewById(android.R.id.empty);
        if (emptyView == null) {
            return;
        }

        if (getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds all rows afterwards so their checkboxes become visible.
     */
    private void startSelectionMode() {
        // The hosting activity must be a TapjackProtectedActivity or this cast fails.
        actionMode = ((TapjackProtectedActivity) ActivityFinder.findActivity(recyclerView)).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean handled = false;
                if (selectionListener != null) {
                    handled = selectionListener.onActionItemClicked(actionMode, menuItem);
                }
                // Every action item click ends the mode, whether or not the listener handled it.
                actionMode.finish();
                return handled;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // The helper starts before the listener's onCreateActionMode, so the listener can
                // register menu items on it there. reset() drops them on destroy.
                setupSelectionHelper(actionMode);
                // Returning false aborts the action mode, so multi-select needs a listener.
                return selectionListener != null && selectionListener.onCreateActionMode(actionMode, menu);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                SelectableAdapter.this.actionMode = null;
                selectionMode = false;

                // Clear the selected list and notify the items to clear any visual state of selection if any
                selectedItems.clear();
                // selectionMode is already false here, so rebinding hides every checkbox.
                notifyItemRangeChanged(0, getItemCount());
                if (selectionListener != null) {
                    selectionListener.onDestroyActionMode(actionMode);
                }

                if (selectionHelper != null) {
                    selectionHelper.reset();
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return selectionListener != null && selectionListener.onPrepareActionMode(actionMode, menu);
            }
        });

        // Notify the item change
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Notifies the selection helper of the current number of selected items and the total number of
     * items in the adapter.
     */
    private void notifySelectionChanged() {
        if (selectionHelper != null) {
            selectionHelper.onSelectionChanged(recyclerView.getContext(), selectedItems.size(), getItemCount());
        }
    }

    private void setItemActivated(int position, boolean activated) {
        // don't make any changes if the position is out-of-bounds or the item doesn't exist
        if (position >= 0 && position < getItemCount()) {
            // ask the list view if we have a view holder already for the desired position
            final RecyclerView.ViewHolder viewHolder = findViewHolder(position);

            // if there is a view holder, set its activated state directly else notify
            // that the item at the position has changed
            if (viewHolder != null) {
                viewHolder.itemView.setActivated(activated);
            } else {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * RecyclerView adapter subclasses should override this method to signal what makes two list items
     * considered equal in how they are represented in this adapter.
     */
    public boolean areItemsEqual(final T item1, final T item2) {
        return Objects.equals(item1, item2);
    }

    /**
     * Clears without notifying either the rows or the selection helper.
     */
    public void clearSelectedList() {
        this.selectedItems.clear();
    }

    /**
     * Call this method to exit the multiple selection mode.
     */
    public void finishSelectionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public SelectionModeHelper getSelectionHelper() {
        return selectionHelper;
    }

    /**
     * @return a copy of the list containing the selected items, which is useful when determining which
     * items were selected in multi-selection mode.
     */
    public List<T> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    private T singleSelectedItem = null;

    public T getSingleSelectedItem() {
        return singleSelectedItem;
    }

    /**
     * Tracks actionMode, which is null before the mode is created and after it is destroyed.
     */
    public boolean isInSelectionMode() {
        return actionMode != null;
    }

    public boolean isSelectionEnabled() {
        // The reference comparison works because autoboxing yields the cached Boolean.TRUE. null
        // reads as false.
        return selectionEnabled == Boolean.TRUE;
    }

    public void setSelectionHelper(@Nullable SelectionModeHelper selectionHelper) {
        this.selectionHelper = selectionHelper;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setLongPressToSelect(boolean enabled) {
        this.longPressToSelect = enabled;
    }

    public void setSelectionListener(@Nullable SelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Does not check selectionEnabled and never fires onSingleSelectionCleared. The old position
     * is found before the item is replaced.
     */
    public void setSingleSelectedItem(T item) {
        int oldPosition = findPosition(singleSelectedItem);
        singleSelectedItem = item;
        setItemActivated(oldPosition, false);
        if (singleSelectedItem != null) {
            final int newPosition = findPosition(singleSelectedItem);
            setItemActivated(newPosition, true);
        }
    }

    /**
     * Sets the selection mode to true if the long pressing behavior is enabled
     * and if not already in selection mode.
     */
    public void enterSelectionMode() {
        if (longPressToSelect && !selectionMode) {
            selectionMode = true;
            startSelectionMode();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // By default enable if on tablet
        if (selectionEnabled == null) {
            // Only applied when setSelectionEnabled was not called before attaching.
            setSelectionEnabled(DynamicUIUtil.isTabletView(recyclerView));
        }

        // Register a data observer on the adapter so that we can perform various operations
        // as the data changes, which can affect the selections that exists, such as clearing
        // invalid selection or updating the empty view if it exists.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                removeStaleSelections();
                clearStaleSingleSelection();
                updateEmptyView();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                removeStaleSelections();
                clearStaleSingleSelection();
                updateEmptyView();
            }

            // Insertions cannot make a selection stale, so only the empty view is refreshed.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                removeStaleSelections();
                clearStaleSingleSelection();
                updateEmptyView();
            }
        };
        registerAdapterDataObserver(dataObserver);
        updateEmptyView();
    }

    /**
     * Subclasses must call through, since this binds the click listeners and the selection and
     * checkbox state.
     */
    @CallSuper
    @Override
    public void onBindViewHolder(VH holder, int position) {
        final View view = holder.itemView;

        // Bind the onLongClick and onClick listeners
        view.setOnLongClickListener(longClickListener);
        view.setOnClickListener(clickListener);

        // Set the selected state accordingly
        if (selectionMode) {

            if (holder instanceof CheckBoxViewHolder) {
                ((CheckBoxViewHolder) holder).checkBox.setChecked(isItemSelected(position));
            }

        } else if (selectionEnabled) {
            // Reached only outside multi-select. In multi-select the activated state is left as it
            // was, and only checkboxes show selection.
            boolean activated = itemsMatch(getItem(position), singleSelectedItem);

            view.setActivated(activated);

        }

        // Update the visibility of the checkbox
        if (holder instanceof CheckBoxViewHolder) {
            CheckBoxViewHolder h = (CheckBoxViewHolder) holder;
            // Disabled rows in multi-select use INVISIBLE rather than GONE, which keeps the
            // checkbox space. Outside multi-select the checkbox is GONE.
            h.checkBox.setVisibility(selectionMode ? (view.isEnabled() ? View.VISIBLE :
                    View.INVISIBLE) : View.GONE);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Remove the adapter data observer
        unregisterAdapterDataObserver(dataObserver);
    }
}
