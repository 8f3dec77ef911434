/*
 * Decides whether the item at a given position in an adapter is accepted.
 */
package app.conversation;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemFilter {
    public Boolean accept(RecyclerView.Adapter<?> adapter,  int position);
}
