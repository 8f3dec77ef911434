/*
 * Scrolls a RecyclerView to the next row the filter does not accept. It scans forward from the row
 * after the first visible one, wraps round, and asks the filter once per row until one fails.
 */
package app.conversation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves a list to its next unread row: the first row after the top visible one that the filter
 * does not accept (accept means read), starting again from the top after the last row.
 */
public final class UnreadScroller {

    private UnreadScroller() {
    }

    public static void scrollToNextUnread(RecyclerView recyclerView, ItemFilter filter) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        // Stays -1 without a LinearLayoutManager, and findFirstVisibleItemPosition also gives -1
        // when no row is visible; either way the scan begins at row 0.
        int first = -1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        for (int step = 1; step <= count; step++) {
            // With 5 rows and first at 3, the order is 4, 0, 1, 2, 3, so the top visible row is
            // checked last.
            int index = (first + step) % count;
            if (index < 0) {
                index += count;
            }
            if (!Boolean.TRUE.equals(filter.accept(adapter, index))) {
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(index, 0);
                } else {
                    recyclerView.scrollToPosition(index);
                }
                return;
            }
        }
    }
}
