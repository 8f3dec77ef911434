/*
 * Callback for an action on one RecyclerView item, given its view holder.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerItemCallback<T>
{
    void onItemAction(RecyclerView recyclerView, RecyclerView.ViewHolder placeHolder, T item);
}
