/*
 * Tracks a multi-item selection and a single active item, notifying an optional listener on each
 * change. The selection is a plain list, so adding an item twice stores it twice and one removal
 * takes out a single copy. toggleSelection avoids duplicates by checking membership first.
 * clearSelection sends no notification.
 */
package com.cisco.jabber.contact.buddylist;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SelectionModel<T>
{
    private List<T> selectedItems = new ArrayList<T>(0);
    private T activeItem;

    private SelectionListener<T> selectionListener;
    private ActiveChangeListener<T> activeListener;

    private void notifySelectionChanged(T item, boolean selectedState) {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(item, selectedState);
        }
    }

    private void notifyActiveChanged(T oldValue, T newValue) {
        if (activeListener != null) {
            activeListener.onActiveChanged(oldValue, newValue);
        }
    }

    /**
     * Select an item.
     */
    public void addItem(@Nullable T item)
    {
        selectedItems.add(item);
        notifySelectionChanged(item, true);
    }

    /**
     * De-select all items.
     */
    public void clearSelection()
    {
        selectedItems.clear();
    }

    /**
     * Returns the current selection count.
     */
    public int getSelectionCount()
    {
        return selectedItems.size();
    }

    /**
     * Returns the selected items as a list.
     */
    public List<T> getSelectedItems()
    {
        // Returns the live list rather than a copy, so callers see later changes, and edits made
        // through it bypass the listeners.
        return selectedItems;
    }

    public T getActiveItem()
    {
        return activeItem;
    }

    public boolean isSelected(T item)
    {
        return selectedItems.contains(item);
    }

    public boolean isActive(T item) {
        // A null item is never active, even when no item is active.
        return item != null && item.equals(activeItem);
    }

    /**
     * De-select an item.
     */
    public void removeItem(@Nullable T item)
    {
        selectedItems.remove(item);
        // The listener is told false even if the item was not in the list.
        notifySelectionChanged(item, false);
    }

    public void setSelectionListener(SelectionListener<T> listener) {
        this.selectionListener = listener;
    }

    public void setActiveListener(ActiveChangeListener<T> listener) {
        this.activeListener = listener;
    }

    /**
     * Set active item.
     * If the active item does not change, returns it. Otherwise, returns the previous active item.
     */
    public T setActiveItem(@Nullable T item) {
        // Two nulls or equal objects count as no change, and no listener fires. E.g. with A
        // active, setActiveItem(B) notifies (A, B) and returns A; calling setActiveItem(B) again
        // returns B without notifying.
        if (item == activeItem || (item != null && item.equals(activeItem)))
        {
            return activeItem;
        }
        T oldActiveItem = this.activeItem;
        activeItem = item;
        notifyActiveChanged(oldActiveItem, item);
        return oldActiveItem;
    }

    /**
     * Toggle the selection of an item.
     */
    public void toggleSelection(T item)
    {
        if (isSelected(item))
        {
            removeItem(item);
        }
        else
        {
            addItem(item);
        }
    }

    public interface SelectionListener<T> {
        void onSelectionChanged(T item, boolean selectedState);
    }

    public interface ActiveChangeListener<T> {
        void onActiveChanged(T oldActive, T newActive);
    }
}
